/*
 * AudioProcessingCore: the app's native audio work, reached through JNI.
 *   ConvertingActivity  MP3 -> 16-bit stereo WAV with the centre (vocals) cancelled (libmpg123),
 *                       recorded ADTS AAC take -> 16-bit WAV (libfaad).
 *   MixerActivity       the playback engine: music + vocal through the mix chain.
 *   SaveActivity        the same chain rendered offline over the whole song, encoded to MP3
 *                       (libmp3lame).
 *   TBDesc              placeholder strings; the app's own strings are hidden on purpose.
 *
 * These machines have no audio device. The engine's playback thread stands in for the device:
 * while playing it mixes one device buffer (framesPerBuffer frames at the device's sampleRate)
 * through the real chain, keeps that buffer's RMS, advances the position and sleeps for the
 * buffer's duration, so the position moves in real time. The mixed samples go nowhere.
 * The chain runs at the music's sample rate; the vocal is read at its own rate (nearest sample).
 *
 * Control mappings (the Java side sends slider/arc progress values; -1 keeps a value):
 *   music/mic gain 0..100 (floor 10): gain dB = (p - 10) * 12 / 90, so 10 = unity, 100 = +12 dB
 *   balance 0..200: music weight min(1, b / 100), vocal weight min(1, (200 - b) / 100)
 *   latency (ms, steps of 10): the vocal is read that far ahead of the music (late take fixed)
 *   compressor 1 threshold 0..300 -> -60..0 dB (p / 5 - 60)
 *   compressor 2 ratio     0..300 -> 1..11 (1 + p / 30)
 *   compressor 3 attack    0..300 -> 0..30 ms (p / 10)
 *   compressor 4 release   0..300 -> 0..600 ms (2 p)
 *   compressor 5 makeup    0..300 -> 0..24 dB (0.08 p)
 *   compressor 6 mix       0..300 -> 0..1 compressed share (p / 300)
 *   EQ 1..3 low (< 250 Hz) / mid / high (> 4 kHz) 0..300 -> band gain 0..3 (p / 100, 100 = flat)
 *   echo 1 delay 0..100 -> 0..1000 ms (10 p, at least one sample)
 *   echo 2 feedback 0..100 -> 0..0.9 (0.009 p);  echo 3 mix 0..100 -> 0..1 (p / 100)
 *   flanger 1 LFO rate 0..100 -> 0..5 Hz (p / 20)
 *   flanger 2 sweep 0..100 -> 0..10 ms over a 1 ms base delay (p / 10);  flanger 3 mix -> p / 100
 *   reverb 1 width, 2 wet, 3 dry 0..100 -> 0..1 (p / 100); Freeverb-style, room and damping fixed
 * The effects work on the vocal; gains and balance then set the two levels of the final mix.
 * WAV samples are written and read in host byte order (little-endian, as on the phones).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <mpg123.h>
#include <neaacdec.h>
#include <lame/lame.h>

#define TWO_PI 6.2831853f
#define SAVE_BLOCK 4096

typedef struct { short *pcm; long frames; int channels, rate; } Track;

typedef struct {
    int music_gain, mic_gain;
    float balance, latency_ms;
    int comp_on, comp[6], eq_on, eq[3], echo_on, echo[3], fl_on, fl[3], rv_on, rv[3];
} Params;

/* A delay line; pos is the next slot written, store is a comb filter's damping memory. */
typedef struct { float *buf; int len, pos; float store; } Line;

/* The running state of one mix chain (the engine has one, each save its own). */
typedef struct {
    float rate, env, eq_low, eq_high, fl_phase;
    Line echo, flanger, comb[2][4], allpass[2][2];
} Chain;

/* Per-block coefficients worked out from Params. */
typedef struct {
    float thr, slope, att, rel, makeup, cmix, lo_k, hi_k, eq_g[3];
    float echo_d, echo_fb, echo_mix, fl_base, fl_depth, fl_step, fl_mix, wet1, wet2, dry;
} Coef;

/* Mixer settings; the defaults are the Java side's defaults, and each new engine starts from them. */
#define DEFAULT_PARAMS { 10, 10, 100, 0, 1, { 173, 164, 240, 212, 205, 247 }, 1, { 44, 45, 80 }, \
                         0, { 91, 59, 34 }, 0, { 63, 75, 51 }, 1, { 80, 30, 90 } }
static const Params defaults = DEFAULT_PARAMS;
static Params P = DEFAULT_PARAMS;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

/* The playback engine; pos, playing, quit and rms are guarded by lock, like P. */
static struct {
    Track music, vocal;
    Chain chain;
    pthread_t thread;
    int exists, playing, quit;
    long pos, block;            /* block: music frames per device buffer */
    struct timespec period;     /* one device buffer's duration */
    double rms;
} E;

static volatile int progress, final_progress, cancel_op, cancel_save, keep_centre;
static int music_rate, vocal_rate;

/* Freeverb's delay tunings at 44.1 kHz; the right channel's lines are 23 samples longer. */
static const int comb_tune[4] = { 1116, 1188, 1277, 1356 }, allpass_tune[2] = { 556, 441 };

/* ---------- helpers ---------- */

static char *cstr(JNIEnv *env, jstring s)
{
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *c = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return c;
}

static void put_le(unsigned char *p, unsigned long v, int n)
{
    for (int i = 0; i < n; i++)
        p[i] = (unsigned char)(v >> (8 * i));
}

static unsigned long get_le(const unsigned char *p, int n)
{
    unsigned long v = 0;
    for (int i = n - 1; i >= 0; i--)
        v = v << 8 | p[i];
    return v;
}

/* Writes the 44-byte RIFF header of a 16-bit PCM WAV at the start of f. */
static void wav_header(FILE *f, long rate, int channels, unsigned long data_bytes)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + data_bytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2);
    put_le(h + 22, channels, 2);
    put_le(h + 24, rate, 4);
    put_le(h + 28, rate * channels * 2, 4);
    put_le(h + 32, channels * 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, data_bytes, 4);
    rewind(f);
    fwrite(h, 1, 44, f);
}

/* Loads a WAV written by this library; a missing or bad file gives an empty track. */
static void load_wav(const char *path, Track *t)
{
    unsigned char h[44];
    FILE *f = fopen(path, "rb");
    memset(t, 0, sizeof *t);
    t->channels = 1;
    t->rate = 44100;
    if (!f)
        return;
    if (fread(h, 1, 44, f) == 44 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        unsigned long bytes = get_le(h + 40, 4);
        t->channels = (int)get_le(h + 22, 2);
        t->rate = (int)get_le(h + 24, 4);
        t->pcm = malloc(bytes);
        t->frames = (long)fread(t->pcm, 2 * t->channels, bytes / (2 * t->channels), f);
    }
    fclose(f);
}

static long to_ms(long frames) { return E.music.rate ? frames * 1000 / E.music.rate : 0; }

static float db(float d) { return powf(10.f, d / 20.f); }

/* One-pole smoothing coefficient for a time constant in ms (0 = instant). */
static float smooth(float ms, float rate) { return ms > 0 ? expf(-1000.f / (ms * rate)) : 0; }

/* ---------- mix chain ---------- */

static void line_init(Line *l, int len)
{
    l->buf = calloc(len, sizeof(float));
    l->len = len;
    l->pos = 0;
    l->store = 0;
}

/* The sample written delay steps ago (1..len), linearly interpolated. */
static float line_tap(const Line *l, float delay)
{
    float r = l->pos - delay;
    if (r < 0)
        r += l->len;
    int i = (int)r;
    float f = r - i;
    return l->buf[i] * (1 - f) + l->buf[(i + 1) % l->len] * f;
}

static void line_push(Line *l, float x)
{
    l->buf[l->pos] = x;
    if (++l->pos == l->len)
        l->pos = 0;
}

static void chain_init(Chain *c, int rate)
{
    memset(c, 0, sizeof *c);
    c->rate = rate;
    line_init(&c->echo, rate + 1);
    line_init(&c->flanger, rate / 50 + 2);
    for (int ch = 0; ch < 2; ch++) {
        for (int i = 0; i < 4; i++)
            line_init(&c->comb[ch][i], (comb_tune[i] + 23 * ch) * rate / 44100);
        for (int i = 0; i < 2; i++)
            line_init(&c->allpass[ch][i], (allpass_tune[i] + 23 * ch) * rate / 44100);
    }
}

static void chain_free(Chain *c)
{
    free(c->echo.buf);
    free(c->flanger.buf);
    for (int ch = 0; ch < 2; ch++) {
        for (int i = 0; i < 4; i++)
            free(c->comb[ch][i].buf);
        for (int i = 0; i < 2; i++)
            free(c->allpass[ch][i].buf);
    }
}

static void coefs(const Params *p, float rate, Coef *k)
{
    k->thr = p->comp[0] / 5.f - 60;
    k->slope = 1 - 1 / (1 + p->comp[1] / 30.f);
    k->att = smooth(p->comp[2] / 10.f, rate);
    k->rel = smooth(2.f * p->comp[3], rate);
    k->makeup = 0.08f * p->comp[4];
    k->cmix = p->comp[5] / 300.f;
    k->lo_k = 1 - expf(-TWO_PI * 250 / rate);
    k->hi_k = 1 - expf(-TWO_PI * 4000 / rate);
    for (int i = 0; i < 3; i++)
        k->eq_g[i] = p->eq[i] / 100.f;
    k->echo_d = fminf(rate, fmaxf(1, floorf(p->echo[0] * rate / 100)));
    k->echo_fb = 0.009f * p->echo[1];
    k->echo_mix = p->echo[2] / 100.f;
    k->fl_base = rate / 1000;
    k->fl_depth = fminf(p->fl[1] / 10.f, 18) * rate / 1000;
    k->fl_step = TWO_PI * p->fl[0] / 20.f / rate;
    k->fl_mix = p->fl[2] / 100.f;
    k->wet1 = p->rv[1] / 100.f * (p->rv[0] / 200.f + 0.5f);
    k->wet2 = p->rv[1] / 100.f * (1 - p->rv[0] / 100.f) / 2;
    k->dry = p->rv[2] / 100.f;
}

/* Vocal sample x through compressor, EQ, echo, flanger and reverb into a stereo pair. */
static void vocal_fx(Chain *c, const Params *p, const Coef *k, float x, float *l, float *r)
{
    if (p->comp_on) {
        float a = fabsf(x);
        c->env = a + (a > c->env ? k->att : k->rel) * (c->env - a);
        float over = 20 * log10f(c->env + 1e-9f) - k->thr;
        float y = x * db((over > 0 ? -over * k->slope : 0) + k->makeup);
        x = k->cmix * y + (1 - k->cmix) * x;
    }
    if (p->eq_on) {
        c->eq_low += k->lo_k * (x - c->eq_low);
        c->eq_high += k->hi_k * (x - c->eq_high);
        x = k->eq_g[0] * c->eq_low + k->eq_g[1] * (c->eq_high - c->eq_low)
            + k->eq_g[2] * (x - c->eq_high);
    }
    if (p->echo_on) {
        float d = line_tap(&c->echo, k->echo_d);
        line_push(&c->echo, x + k->echo_fb * d);
        x += k->echo_mix * d;
    }
    if (p->fl_on) {
        float d = line_tap(&c->flanger, k->fl_base + k->fl_depth * 0.5f * (1 + sinf(c->fl_phase)));
        c->fl_phase = fmodf(c->fl_phase + k->fl_step, TWO_PI);
        line_push(&c->flanger, x);
        x += k->fl_mix * d;
    }
    *l = *r = x;
    if (p->rv_on) {
        /* Four damped combs and two allpasses per side: input gain 0.09, room 0.84, damping 0.2. */
        float o[2];
        for (int ch = 0; ch < 2; ch++) {
            o[ch] = 0;
            for (int i = 0; i < 4; i++) {
                Line *cb = &c->comb[ch][i];
                float y = line_tap(cb, cb->len);
                cb->store = 0.8f * y + 0.2f * cb->store;
                line_push(cb, 0.09f * x + 0.84f * cb->store);
                o[ch] += y;
            }
            for (int i = 0; i < 2; i++) {
                Line *ap = &c->allpass[ch][i];
                float y = line_tap(ap, ap->len);
                line_push(ap, o[ch] + 0.5f * y);
                o[ch] = y - o[ch];
            }
        }
        *l = k->wet1 * o[0] + k->wet2 * o[1] + k->dry * x;
        *r = k->wet1 * o[1] + k->wet2 * o[0] + k->dry * x;
    }
}

static float clip(float x) { return x > 1 ? 1 : x < -1 ? -1 : x; }

/*
 * Mixes n frames (n > 0) from music frame pos: music and the latency-shifted vocal with its
 * effects, each at its gain and balance weight. Writes interleaved stereo to out unless it is
 * NULL and returns the block's RMS (0..1).
 */
static double render(Chain *c, const Params *p, const Track *m, const Track *v, long pos, long n,
                     short *out)
{
    Coef k;
    coefs(p, c->rate, &k);
    float gm = db((p->music_gain - 10) * 12 / 90.f) * fminf(1, p->balance / 100);
    float gv = db((p->mic_gain - 10) * 12 / 90.f) * fminf(1, (200 - p->balance) / 100);
    double vstep = (double)v->rate / m->rate, lat = p->latency_ms * m->rate / 1000, sum = 0;
    for (long i = 0; i < n; i++) {
        long f = pos + i, vf = (long)floor((f + lat) * vstep);
        float ml = 0, mr = 0, x = 0, vl, vr;
        if (f < m->frames) {
            ml = m->pcm[f * m->channels] / 32768.f;
            mr = m->pcm[f * m->channels + m->channels - 1] / 32768.f;
        }
        if (vf >= 0 && vf < v->frames) {
            for (int ch = 0; ch < v->channels; ch++)
                x += v->pcm[vf * v->channels + ch];
            x /= 32768.f * v->channels;
        }
        vocal_fx(c, p, &k, x, &vl, &vr);
        float l = clip(gm * ml + gv * vl), r = clip(gm * mr + gv * vr);
        sum += l * l + r * r;
        if (out) {
            out[2 * i] = (short)(l * 32767);
            out[2 * i + 1] = (short)(r * 32767);
        }
    }
    return sqrt(sum / (2 * n));
}

/* ---------- ConvertingActivity ---------- */

/* Decodes the music MP3 (first argument, as the caller passes it) to the WAV at pcmPath. */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_filterAll(
        JNIEnv *env, jobject obj, jstring musicPath, jstring pcmPath)
{
    char *in = cstr(env, musicPath), *out = cstr(env, pcmPath);
    long rate;
    int channels, encoding;
    cancel_op = 0;
    progress = 0;
    mpg123_init();
    mpg123_handle *mh = mpg123_new(NULL, NULL);
    FILE *f = NULL;
    const long *rates;
    size_t nrates;
    mpg123_rates(&rates, &nrates);
    /* Before the open, or a mono stream keeps its first-decoded mono format. */
    mpg123_format_none(mh);
    for (size_t i = 0; i < nrates; i++)
        mpg123_format(mh, rates[i], MPG123_STEREO, MPG123_ENC_SIGNED_16);
    if (mh && mpg123_open(mh, in) == MPG123_OK
            && mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK
            && (f = fopen(out, "wb"))) {
        short buf[4096];
        size_t done;
        long frames = 0;
        int err = MPG123_OK;
        mpg123_scan(mh);
        off_t total = mpg123_length(mh);
        wav_header(f, rate, 2, 0);
        while (!cancel_op && (err == MPG123_OK || err == MPG123_NEW_FORMAT)) {
            err = mpg123_read(mh, (unsigned char *)buf, sizeof buf, &done);
            for (size_t i = 0; !keep_centre && i < done / 2; i += 2) {
                /* L - R on the left, R - L on the right: what both channels share is gone. */
                int d = buf[i] - buf[i + 1];
                d = d > 32767 ? 32767 : d < -32767 ? -32767 : d;
                buf[i] = (short)d;
                buf[i + 1] = (short)-d;
            }
            fwrite(buf, 1, done, f);
            frames += done / 4;
            if (total > 0) {
                long pct = frames * 100 / total;
                progress = pct > 99 ? 99 : (int)pct;
            }
        }
        wav_header(f, rate, 2, frames * 4);
        music_rate = (int)rate;
    }
    if (f)
        fclose(f);
    mpg123_delete(mh);
    if (!cancel_op)
        progress = 100;
    free(in);
    free(out);
}

/* Decodes the ADTS AAC take to a 16-bit WAV at the rate and channel count libfaad delivers (it may
 * give a mono take as two equal channels; the mixer averages the channels). */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_convertToWave(
        JNIEnv *env, jobject obj, jstring aacPath, jstring wavPath)
{
    char *in = cstr(env, aacPath), *out = cstr(env, wavPath);
    FILE *src = fopen(in, "rb"), *f = NULL;
    unsigned char *data = NULL, channels;
    unsigned long size = 0, rate, pos, bytes = 0;
    cancel_op = 0;
    if (src) {
        fseek(src, 0, SEEK_END);
        size = (unsigned long)ftell(src);
        rewind(src);
        data = malloc(size);
        size = fread(data, 1, size, src);
        fclose(src);
    }
    NeAACDecHandle h = NeAACDecOpen();
    NeAACDecConfigurationPtr cfg = NeAACDecGetCurrentConfiguration(h);
    cfg->outputFormat = FAAD_FMT_16BIT;
    NeAACDecSetConfiguration(h, cfg);
    long used = size ? NeAACDecInit(h, data, size, &rate, &channels) : -1;
    if (used >= 0 && (f = fopen(out, "wb"))) {
        wav_header(f, rate, channels, 0);
        for (pos = used; pos < size && !cancel_op;) {
            NeAACDecFrameInfo info;
            short *s = NeAACDecDecode(h, &info, data + pos, size - pos);
            if (info.error || !info.bytesconsumed)
                break;
            pos += info.bytesconsumed;
            if (info.samples) {
                rate = info.samplerate;
                channels = info.channels;
                bytes += fwrite(s, 2, info.samples, f) * 2;
            }
        }
        wav_header(f, rate, channels, bytes);
        fclose(f);
        vocal_rate = (int)rate;
    }
    NeAACDecClose(h);
    free(data);
    free(in);
    free(out);
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_getMusicSampleRate(
        JNIEnv *env, jobject obj)
{
    return music_rate;
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_getVocalSampleRate(
        JNIEnv *env, jobject obj)
{
    return vocal_rate;
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_cancelOperation(
        JNIEnv *env, jobject obj)
{
    cancel_op = 1;
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_getProgress(
        JNIEnv *env, jobject obj)
{
    return progress;
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_resetProgress(
        JNIEnv *env, jobject obj)
{
    progress = 0;
}

/* true keeps the centre: the extra "dlr" is set when the user turned vocal removal off. */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_ConvertingActivity_setRD(
        JNIEnv *env, jobject obj, jboolean dlr)
{
    keep_centre = dlr;
}

/* ---------- MixerActivity: the engine ---------- */

static void *playback(void *unused)
{
    pthread_mutex_lock(&lock);
    while (!E.quit) {
        if (!E.playing) {
            pthread_cond_wait(&wake, &lock);
            continue;
        }
        if (E.pos >= E.music.frames) {
            E.playing = 0;
            E.pos = 0;
            continue;
        }
        long n = E.music.frames - E.pos < E.block ? E.music.frames - E.pos : E.block;
        E.rms = render(&E.chain, &P, &E.music, &E.vocal, E.pos, n, NULL);
        E.pos += n;
        pthread_mutex_unlock(&lock);
        nanosleep(&E.period, NULL);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    return unused;
}

static void engine_close(void)
{
    if (!E.exists)
        return;
    pthread_mutex_lock(&lock);
    E.quit = 1;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
    pthread_join(E.thread, NULL);
    free(E.music.pcm);
    free(E.vocal.pcm);
    chain_free(&E.chain);
    E.exists = 0;
}

/* audioParams = { device sample rate, frames per device buffer }; latency in ms. A second call
 * replaces the engine, its settings back at the defaults until the Java side sends its own. */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_AudioProcessingCore(
        JNIEnv *env, jobject obj, jstring pcmPath, jstring wavPath, jlongArray audioParams,
        jfloat latency)
{
    char *music = cstr(env, pcmPath), *vocal = cstr(env, wavPath);
    jlong a[2];
    (*env)->GetLongArrayRegion(env, audioParams, 0, 2, a);
    engine_close();
    pthread_mutex_lock(&lock);
    load_wav(music, &E.music);
    load_wav(vocal, &E.vocal);
    chain_init(&E.chain, E.music.rate);
    E.block = (long)(a[1] * E.music.rate / a[0]);
    long ns = (long)(a[1] * 1000000000LL / a[0]);
    E.period.tv_sec = ns / 1000000000L;
    E.period.tv_nsec = ns % 1000000000L;
    E.pos = 0;
    E.playing = E.quit = 0;
    E.rms = 0;
    P = defaults;
    P.latency_ms = latency;
    E.exists = pthread_create(&E.thread, NULL, playback, NULL) == 0;
    pthread_mutex_unlock(&lock);
    free(music);
    free(vocal);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_playPause(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    E.playing = E.exists && !E.playing;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_stop(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    E.playing = 0;
    E.pos = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_seekTo(
        JNIEnv *env, jobject obj, jint ms)
{
    pthread_mutex_lock(&lock);
    E.pos = (long)ms * E.music.rate / 1000;
    E.pos = E.pos < 0 ? 0 : E.pos > E.music.frames ? E.music.frames : E.pos;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_isMusicPlaying(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jboolean playing = (jboolean)E.playing;
    pthread_mutex_unlock(&lock);
    return playing;
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_getDuration(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jint ms = (jint)to_ms(E.music.frames);
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_getPosition(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    jint ms = (jint)to_ms(E.pos);
    pthread_mutex_unlock(&lock);
    return ms;
}

JNIEXPORT jdouble JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_getRMS(
        JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    double rms = E.rms;
    pthread_mutex_unlock(&lock);
    return rms;
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setMusicGain(
        JNIEnv *env, jobject obj, jint gain)
{
    pthread_mutex_lock(&lock);
    P.music_gain = gain;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setMicGain(
        JNIEnv *env, jobject obj, jint gain)
{
    pthread_mutex_lock(&lock);
    P.mic_gain = gain;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setMusicBalance(
        JNIEnv *env, jobject obj, jfloat balance)
{
    pthread_mutex_lock(&lock);
    P.balance = balance;
    pthread_mutex_unlock(&lock);
}

/* Adds a step (+-10 ms from the buttons) to the vocal's offset. */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setLatency(
        JNIEnv *env, jobject obj, jfloat step)
{
    pthread_mutex_lock(&lock);
    P.latency_ms += step;
    pthread_mutex_unlock(&lock);
}

/* Sets an effect's switch and its values; a -1 keeps the current value. */
static void set_fx(int *on, int *values, jboolean flag, const jint *v, int n)
{
    pthread_mutex_lock(&lock);
    *on = flag;
    for (int i = 0; i < n; i++)
        if (v[i] != -1)
            values[i] = v[i];
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setCompressorParams(
        JNIEnv *env, jobject obj, jboolean on, jint p1, jint p2, jint p3, jint p4, jint p5, jint p6)
{
    jint v[6] = { p1, p2, p3, p4, p5, p6 };
    set_fx(&P.comp_on, P.comp, on, v, 6);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setEqParams(
        JNIEnv *env, jobject obj, jboolean on, jint p1, jint p2, jint p3)
{
    jint v[3] = { p1, p2, p3 };
    set_fx(&P.eq_on, P.eq, on, v, 3);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setEchoParams(
        JNIEnv *env, jobject obj, jboolean on, jint p1, jint p2, jint p3)
{
    jint v[3] = { p1, p2, p3 };
    set_fx(&P.echo_on, P.echo, on, v, 3);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setFlangerParams(
        JNIEnv *env, jobject obj, jboolean on, jint p1, jint p2, jint p3)
{
    jint v[3] = { p1, p2, p3 };
    set_fx(&P.fl_on, P.fl, on, v, 3);
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_MixerActivity_setReverbParams(
        JNIEnv *env, jobject obj, jboolean on, jint p1, jint p2, jint p3)
{
    jint v[3] = { p1, p2, p3 };
    set_fx(&P.rv_on, P.rv, on, v, 3);
}

/* ---------- SaveActivity ---------- */

/* Renders the whole song with the mixer's current settings and encodes it to mp3Path. */
JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_SaveActivity_saveFinalMix(
        JNIEnv *env, jobject obj, jstring mp3Path, jstring pcmPath, jstring wavPath,
        jint bitrate, jboolean vbr)
{
    char *out = cstr(env, mp3Path), *music = cstr(env, pcmPath), *vocal = cstr(env, wavPath);
    Track m, v;
    Chain c;
    Params p;
    short pcm[2 * SAVE_BLOCK];
    unsigned char mp3[SAVE_BLOCK * 5 / 4 + 7200];
    FILE *f = fopen(out, "w+b");
    final_progress = 0;
    cancel_save = 0;
    pthread_mutex_lock(&lock);
    p = P;
    pthread_mutex_unlock(&lock);
    load_wav(music, &m);
    load_wav(vocal, &v);
    chain_init(&c, m.rate);
    lame_global_flags *gf = lame_init();
    lame_set_in_samplerate(gf, m.rate);
    lame_set_num_channels(gf, 2);
    if (vbr)
        lame_set_VBR(gf, vbr_default);
    else
        lame_set_brate(gf, bitrate);
    if (f && lame_init_params(gf) >= 0) {
        for (long pos = 0; pos < m.frames && !cancel_save; pos += SAVE_BLOCK) {
            long n = m.frames - pos < SAVE_BLOCK ? m.frames - pos : SAVE_BLOCK;
            render(&c, &p, &m, &v, pos, n, pcm);
            int bytes = lame_encode_buffer_interleaved(gf, pcm, (int)n, mp3, sizeof mp3);
            fwrite(mp3, 1, bytes > 0 ? bytes : 0, f);
            final_progress = (int)((pos + n) * 99 / m.frames);
        }
        if (!cancel_save) {
            int bytes = lame_encode_flush(gf, mp3, sizeof mp3);
            fwrite(mp3, 1, bytes > 0 ? bytes : 0, f);
            lame_mp3_tags_fid(gf, f);
            final_progress = 100;
        }
    }
    lame_close(gf);
    if (f)
        fclose(f);
    chain_free(&c);
    free(m.pcm);
    free(v.pcm);
    free(out);
    free(music);
    free(vocal);
}

JNIEXPORT jint JNICALL Java_com_evtelix_apps_tobejashbekhoun_SaveActivity_getFinalProgress(
        JNIEnv *env, jobject obj)
{
    return final_progress;
}

JNIEXPORT void JNICALL Java_com_evtelix_apps_tobejashbekhoun_SaveActivity_cancelSaving(
        JNIEnv *env, jobject obj)
{
    cancel_save = 1;
}

/* ---------- TBDesc ---------- */

/* The app's own strings are hidden on purpose: a placeholder naming the id stands in. */
JNIEXPORT jstring JNICALL Java_com_evtelix_apps_tobejashbekhoun_TBDesc_getR(
        JNIEnv *env, jobject obj, jint id)
{
    char s[24];
    snprintf(s, sizeof s, "text %d", (int)id);
    return (*env)->NewStringUTF(env, s);
}

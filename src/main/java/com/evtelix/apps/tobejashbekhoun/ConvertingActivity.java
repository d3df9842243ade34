/*
 * Records the microphone while a processed version of a chosen song plays back. Native code first
 * processes the song in a background task. Meanwhile the player already running on the list screen
 * is faded out by polling native progress. When processing ends, a player and a recorder are
 * prepared, and the record button starts them together. Stopping by button, at the end of playback
 * or after an interrupting call hands the AAC recording to a native WAV conversion and opens the
 * mixer screen; coming back prepares a fresh take. Lyrics are looked up online in parallel and
 * cached as JSON in the app's files directory.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The take's player and recorder live in fields that the tasks, listeners and handler loops below
 * all read, so prepareRecorder must have run before record, stop or the call listener touch them.
 */
public class ConvertingActivity extends AppCompatActivity {
    static {
        // The native methods declared below resolve against this library, which is loaded once
        // when the class is initialised.
        System.loadLibrary("AudioProcessingCore");
    }

    /**
     * Static, so it outlives this instance. It is set true only after StartRecordingTask has
     * started both player and recorder, and cleared on stop, reset, call or back. The meter and
     * time loops stop reposting once it is false.
     */
    public static boolean isRecording = false;
    /**
     * operationCancelled ends the volume-fade loop. lyricsAvailable is cleared in onCreate and set
     * once lyrics come from the cache or the network.
     */
    public static boolean operationCancelled = false, lyricsAvailable = false;
    private ImageView levelImageView, artworkImageView, headphoneImageView;
    private TextView timeTextView, titleTextView, artistTextView, headphoneTextView, lyricsTitleView, lyricsArtistView, lyricsView;
    private CircleProgressBar progressBar;
    private ImageButton recordButton, stopButton, resetButton, lyricsButton, lyricsCloseButton;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private HeadsetPlugReceiver headsetReceiver;
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneStateListener;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * headphonesConnected follows HeadsetPlugReceiver; interruptedByCall links a ring during a
     * take to the later idle state; returnedFromMixer drives onRestart; resetPending picks the
     * outcome of the dialog.
     */
    private boolean headphonesConnected = false, interruptedByCall = false, returnedFromMixer = false, resetPending = false, hasEarpiece = false;
    private SeekBar progressSeekBar, mirrorSeekBar;
    /**
     * musicSampleRate is read from native code after the player is prepared and is then used as
     * the recorder's sampling rate; wakeLockType starts at the proximity screen-off level.
     */
    private int musicSampleRate, wakeLockType = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

    /**
     * These start empty, so the lyrics views and the analytics text never get null from them; the
     * three music fields come from the launching intent.
     */
    private String artistName = "", songTitle = "", lyrics = "", musicFilePath, musicTitle, musicArtist;

    /**
     * filterTask runs once per screen. convertTask is replaced for each conversion, because an
     * AsyncTask can execute only once.
     */
    private FilterAudioTask filterTask;
    private ConvertToWaveTask convertTask;

    /**
     * A blocking native call, run off the UI thread by FilterAudioTask; fadeMusicVolume polls
     * getProgress while it runs.
     */
    private native void filterAll(String recordFilePath, String musicFilePath);

    private native void convertToWave(String path, String recordWavFile);

    /**
     * Read right after the player is prepared; the value becomes the recorder's sampling rate.
     */
    private native int getMusicSampleRate();

    /**
     * Compared with musicSampleRate after conversion; a mismatch is only reported to analytics.
     */
    private native int getVocalSampleRate();

    private native void cancelOperation();

    /**
     * Treated as a percentage by fadeMusicVolume, which calls resetProgress before its loop
     * starts.
     */
    private native int getProgress();

    private native void resetProgress();

    private native void setRD(boolean dlrEnabled);

    private Tracker tracker;
    private ToBejashBekhounApplication app;
    private ViewGroup lyricsContainer;
    private ScrollView lyricsScrollView;
    private AlertDialog.Builder dialogBuilder;
    private boolean earpieceActive = false;
    private ViewGroup soundSourceView;

    /**
     * Used only by onCreateView, for menu item views; it is built in onCreate.
     */
    private LayoutInflater.Factory factory;

    /**
     * Builds a search slug from artist and title. A cached result is read synchronously on the
     * calling thread; otherwise the first matching search result is scraped through a web cache
     * copy on a new thread. The views are filled and the lyrics button shown only when lyrics were
     * found; any failure just leaves the button hidden.
     */
    private void loadLyrics() {
        StringBuilder builder = new StringBuilder();
        // Both parts are lowercased. Bracketed and parenthesised spans, from the first opening to
        // the last closing mark, are stripped, along with hyphens and domain-like words, and
        // spaces become "+". On the artist side every "ft." and "ft", even inside a word, and
        // every "&" are removed too. Example: artist "Artist & Co" and title "Song - Remix (Live)"
        // give "artist++co" and "song++remix+", joined as "artist++co+song++remix+".
        builder.append(musicArtist.toLowerCase().replaceAll("(\\[.*\\])|(\\(.*\\))|(-*)", "").replaceAll("(?:www\\.)?([a-z0-9\\-]+)(?:\\.[a-z\\.]+[\\/]?)", "").replace(' ', '+').replace("ft.", "").replace("ft", "").replace("&", ""))
                .append('+').append(musicTitle.toLowerCase().replaceAll("(\\[.*\\])|(\\(.*\\))|(-*)", "").replaceAll("(?:www\\.)?([a-z0-9\\-]+)(?:\\.[a-z\\.]+[\\/]?)", "").replace(' ', '+'));
        // A slash in the slug would point into a missing subfolder, so the file name has "_".
        String filePath = getFilesDir().getAbsolutePath() + "/" + builder.toString().replace('/', '_') + ".json";
        // Only the file's existence chooses between the two branches. The file is written only
        // when lyrics were found, so a failed lookup is tried again on the next visit.
        final File file = new File(filePath);
        if (!file.exists()) {
            // Network access cannot run on the UI thread, so the lookup runs on a plain thread and
            // hands its results back through lyricsButton.post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Searches with the slug, asking for up to 20 results. It keeps the
                        // elements with class r, each expected to wrap one result link.
                        Elements searchResults = Jsoup.connect("https://www.google.com/search?q=radiojavan+" + builder + "&num=20")
                                .userAgent("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)").get().select(".r");
                        StringBuilder lyricsBuilder = new StringBuilder();
                        // Only the first result whose inner HTML contains the fixed song-page
                        // prefix is used; the break ends the loop after it.
                        for (Element link : searchResults) {
                            String url = link.html();
                            if (url.contains("https://www.radiojavan.com/mp3s/mp3")) {
                                // Removes the redirect prefix of the anchor, so the string starts
                                // with the target address.
                                url = url.replace("<a href=\"/url?q=", "");
                                // Keeps the link up to the first "&amp;". If none follows, indexOf
                                // returns -1, substring throws, and the outer catch leaves the
                                // lyrics empty.
                                url = url.substring(0, url.indexOf("&amp;", 0));
                                // Loads the cached copy of the song page with the same crawler
                                // user agent.
                                Document doc = Jsoup
                                        .connect("https://webcache.googleusercontent.com/search?q=cache:" + url)
                                        .userAgent("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)").get();
                                // If any of these selections finds nothing, first() yields null,
                                // and the NullPointerException ends up in the catch below with the
                                // lyrics still empty.
                                Element lyricElement = doc.select("#lyricsContainer").first().child(0);
                                artistName = doc.select("#song_info_panel").select(".artist_name").first().text();
                                songTitle = doc.select("#song_info_panel").select(".song_name").first().text();
                                // Line breaks in the markup become newlines; the rest of the inner
                                // HTML is kept as it is.
                                lyricsBuilder.append(lyricElement.html().replace("<br>", "\n"));
                                break;
                            }
                        }
                        // Assigned even when empty; the check below then skips both caching and
                        // display.
                        lyrics = lyricsBuilder.toString();
                        if (!lyrics.isEmpty()) {
                            // Writes one JSON object with the keys artist, title and lyrics, which
                            // the cached branch reads back.
                            FileOutputStream outputStream = new FileOutputStream(file);
                            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                            jsonWriter.beginObject();
                            jsonWriter.name("artist").value(artistName);
                            jsonWriter.name("title").value(songTitle);
                            jsonWriter.name("lyrics").value(lyrics);
                            jsonWriter.endObject();
                            jsonWriter.close();
                            // Set before the post below, so the UI runnable sees it.
                            lyricsAvailable = true;
                            // Reports at most 100 characters of the lyrics; a 250-character text,
                            // for example, is cut to 100 followed by "...".
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Lyrics").setAction(artistName + " - " + songTitle + ": " + lyrics.substring(0, Math.min(100, lyrics.length())) + "...").setLabel(ToBejashBekhounApplication.sharedTitle).build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs on the UI thread whether the lookup succeeded or not; the views change
                    // only when lyricsAvailable is true.
                    lyricsButton.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lyricsAvailable) {
                                lyricsArtistView.setText(artistName);
                                lyricsTitleView.setText(songTitle);
                                lyricsView.setText(lyrics);
                                lyricsButton.setVisibility(View.VISIBLE);
                                lyricsButton.animate().alpha(1f);
                            }
                        }
                    });
                }
            }).start();
        } else {
            try {
                FileInputStream in = new FileInputStream(file);
                JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Keys are matched ignoring case, and any key other than artist and title is
                    // read as the lyrics text.
                    if (name.equalsIgnoreCase("artist")) {
                        artistName = reader.nextString();
                    } else if (name.equalsIgnoreCase("title")) {
                        songTitle = reader.nextString();
                    } else {
                        lyrics = reader.nextString();
                    }
                }
                reader.endObject();
                reader.close();
                // Any cache file that parses counts as available.
                lyricsAvailable = true;
                lyricsArtistView.setText(artistName);
                lyricsTitleView.setText(songTitle);
                lyricsView.setText(lyrics);
                lyricsButton.setVisibility(View.VISIBLE);
                lyricsButton.animate().alpha(1f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onResume and removed on back and after conversion. A ring during a take stops
     * it, and the idle state that follows sends the partial take to conversion as if stop had been
     * pressed.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Pauses the list screen's player on any ring, even when no take is recording.
                    if (MusicListActivity.mediaPlayer.isPlaying()) {
                        MusicListActivity.mediaPlayer.pause();
                    }
                    if (isRecording) {
                        // The stop button goes too, as both are stopped already.
                        stopButton.setEnabled(false);
                        // Player and recorder are stopped directly in the callback, not through
                        // StopRecordingTask; conversion waits for the idle state.
                        mediaPlayer.stop();
                        mediaRecorder.stop();
                        isRecording = false;
                        interruptedByCall = true;
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // Only a ring that interrupted a take leads to conversion; a call outside a
                    // take changes nothing when it ends.
                    if (interruptedByCall) {
                        stopButton.setEnabled(false);
                        beginConverting();
                        interruptedByCall = false;
                    }
                    break;
            }
        }
    }

    /**
     * Builds a fresh player for the file at recordPcmPath, the path FilterAudioTask passes to
     * native code. It also builds a fresh microphone recorder writing to recordAacPath, and
     * prepares both so StartRecordingTask can start them back to back. Called after processing and
     * from resetUi; the record button stays enabled only if every step succeeds.
     */
    public void prepareRecorder() {
        // The earlier take's AAC file is removed before a new recorder writes to the same path.
        File file = new File(MainActivity.recordAacPath);
        file.delete();
        // The player and recorder of an earlier take are released before they are replaced.
        releaseTake();
        mediaPlayer = new MediaPlayer();
        mediaRecorder = new MediaRecorder();
        recordButton.setEnabled(true);
        // When playback ends the song is over, so the take stops itself through the same task the
        // stop button uses.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                new StopRecordingTask().execute();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Auto Stop").setCategory("Stop Recording on Completion").build());
            }
        });
        try {
            mediaPlayer.setDataSource(MainActivity.recordPcmPath);
            // The voice-call stream routes playback to the earpiece. It is chosen only on devices
            // with an earpiece, when the user picked it and no headphones are plugged in; the
            // volume keys then control the same stream.
            if (hasEarpiece && earpieceActive && !headphonesConnected) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            // getDuration below needs a prepared player.
            mediaPlayer.prepare();
            // The recorder is set to the music's rate, and ConvertToWaveTask later compares the
            // vocal rate against it.
            musicSampleRate = getMusicSampleRate();

            try {
                // MediaRecorder takes its source, then its output format, then its encoder
                // settings, in this order, before prepare.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mediaRecorder.setOutputFile(MainActivity.recordAacPath);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(musicSampleRate);
                mediaRecorder.setAudioEncodingBitRate(320000);
            } catch (Exception e) {
                // If any setter above throws, a new recorder is configured instead, with the
                // default output format and no explicit bitrate but the same sampling rate.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mediaRecorder.setOutputFile(MainActivity.recordAacPath);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(musicSampleRate);
            }

            mediaRecorder.prepare();

            // Playback is turned down when no headphones are plugged in.
            if (!headphonesConnected) {
                float volume = volumeWithoutHeadphones();
                mediaPlayer.setVolume(volume, volume);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Headphone").setAction("Not Connected").build());
            }

            // Both bars count in milliseconds, matching getCurrentPosition in updateTimeDisplay; a
            // song of 3:30 gives a maximum of 210000.
            progressSeekBar.setMax(mediaPlayer.getDuration());
            mirrorSeekBar.setMax(mediaPlayer.getDuration());
        } catch (Exception e) {
            // Nothing may start on a player or recorder that is not prepared.
            e.printStackTrace();
            recordButton.setEnabled(false);
        }
    }

    /**
     * Fades the list screen's player while native processing runs. Every 500 ms it reads the
     * progress and sets the volume to 1 − progress/100, so 40 gives 0.6. The first check runs on
     * the new thread; later ones run on the caller's thread, because the runnable reposts itself
     * through a Handler created here. The loop ends at 100 or once operationCancelled is set.
     */
    public void fadeMusicVolume() {
        resetProgress();
        // Needs a Looper on the calling thread; onCreate calls this method on the UI thread.
        final Handler volumeHandler = new Handler();
        Thread volumeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int progress = getProgress();

                if (progress < 100 && !operationCancelled) {
                    float volume = 1f - progress / 100f;
                    MusicListActivity.mediaPlayer.setVolume(volume, volume);
                    volumeHandler.postDelayed(this, 500);
                }
            }
        });

        volumeThread.start();
    }

    /**
     * While isRecording holds, this maps the recorder's peak amplitude since the last poll to the
     * alpha of the level image every 500 ms. 16384 gives about 0.5, and the full scale of 32767
     * gives 1. Once the flag is false, the runnable stops reposting.
     */
    public void updateAmplitudeMeter() {
        final Handler amplitudeHandler = new Handler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    int amplitude = mediaRecorder.getMaxAmplitude();
                    float volume = amplitude / 32767f;
                    levelImageView.animate().alpha(volume);
                    amplitudeHandler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * During a take, this copies the playback position into both bars and into an mm:ss label
     * every 500 ms.
     */
    public void updateTimeDisplay() {
        final Handler timeHandler = new Handler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    progressSeekBar.setProgress(currentPosition);
                    mirrorSeekBar.setProgress(currentPosition);
                    // Example: 125000 ms gives s = 125, then m = 2 and s = 5, shown as "02:05".
                    int s = mediaPlayer.getCurrentPosition() / 1000;
                    int m = s / 60;
                    s = s % 60;
                    String minutes = String.format(Locale.US, "%02d", m);
                    String seconds = String.format(Locale.US, "%02d", s);
                    timeTextView.setText(minutes + ":" + seconds);
                    timeHandler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Returns the screen to the ready-to-record state and prepares a new take. The sound-source
     * toggle comes back only when lyrics are hidden, the device has an earpiece and no headphones
     * are in.
     */
    public void resetUi() {
        prepareRecorder();
        recordButton.setVisibility(View.VISIBLE);
        recordButton.setAlpha(1f);
        stopButton.setAlpha(0f);
        stopButton.setVisibility(View.INVISIBLE);
        timeTextView.setText("00:00");
        progressSeekBar.setProgress(0);
        mirrorSeekBar.setProgress(0);
        levelImageView.setAlpha(0.1f);
        lyricsScrollView.scrollTo(0, 0);
        if (lyricsContainer.getVisibility() == View.INVISIBLE) {
            progressSeekBar.setAlpha(1f);
            timeTextView.setAlpha(1f);
            if (hasEarpiece && !headphonesConnected) {
                soundSourceView.animate().alpha(1f);
                soundSourceView.setEnabled(true);
            }
        }
        headphoneTextView.setAlpha(0f);
        headphoneImageView.setAlpha(0f);
    }

    /**
     * The check runs one second later, so a headset state delivered in the meantime counts. The
     * hint shows only if playback would use the speaker, no headphones are in and processing is
     * still running.
     */
    public void showHeadphoneHint() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!earpieceActive && !headphonesConnected && filterTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if (hasEarpiece) {
                        headphoneTextView.setText(R.string.headphone_notconnected_alt);
                    }
                    headphoneTextView.animate().alpha(0.8f);
                    headphoneImageView.animate().alpha(0.8f);
                }
            }
        }, 1000L);
    }

    /**
     * Leaves the screen and shuts everything down. Clearing the static flags ends the fade and
     * polling loops. Whichever task is running is cancelled and the processed PCM file deleted,
     * the native operation is cancelled, the list player gets full volume back and call listening
     * stops.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        operationCancelled = true;
        isRecording = false;
        // convertTask is never null here, because onCreate creates it unstarted; a pending or
        // finished task is left alone.
        if (filterTask.getStatus() == AsyncTask.Status.RUNNING) {
            filterTask.cancel(true);
            new File(MainActivity.recordPcmPath).delete();
        }
        if (convertTask.getStatus() == AsyncTask.Status.RUNNING) {
            convertTask.cancel(true);
            new File(MainActivity.recordPcmPath).delete();
        }
        cancelOperation();
        // Undoes any lower level that fadeMusicVolume left behind.
        MusicListActivity.mediaPlayer.setVolume(1, 1);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The take's player and recorder, recorded or not, leave with the screen.
        releaseTake();
    }

    /** Releases the take's player and recorder, where there are any. */
    private void releaseTake() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (mediaRecorder != null)
            mediaRecorder.release();
    }

    /** The playback level without headphones: 0.1 for the earpiece, 0.3 for the speaker. */
    private float volumeWithoutHeadphones() {
        return hasEarpiece && earpieceActive ? 0.1f : 0.3f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Creates the view by class name. On a later turn of the message loop it then sets the
        // shared typeface on its child with id title; the post defers that lookup until the
        // current inflation has returned.
        factory = new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                View view = null;

                try {
                    LayoutInflater li = LayoutInflater.from(context);
                    view = li.createView(name, null, attrs);
                    final View finalView = view;

                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            TextView titleView = (TextView) finalView.findViewById(R.id.title);
                            titleView.setTypeface(MainActivity.yekanTypeface, Typeface.NORMAL);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return view;
            }
        };

        // Static, so it is cleared here to drop any earlier song's state before loadLyrics runs.
        lyricsAvailable = false;

        SharedPreferences preferences = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        // This is the earpiece choice saved by onStop.
        earpieceActive = preferences.getBoolean("isEarpieceActive", false);

        app = (ToBejashBekhounApplication) getApplication();
        tracker = app.getTracker();
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneCallListener();

        PackageManager packageManager = getPackageManager();
        boolean hasProximitySensor = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        boolean isPhone = getResources().getBoolean(R.bool.isPhone);
        boolean hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        // An earpiece is assumed when the device has telephony and is either a phone by resource
        // flag or has a proximity sensor.
        if ((isPhone && hasTelephony) || (hasTelephony && hasProximitySensor)) {
            hasEarpiece = true;
        }

        soundSourceView = (ViewGroup) findViewById(R.id.soundSourceInterface);
        // Switches between earpiece and speaker, locks the controls and runs ResetPlaybackTask.
        // That task's delayed resetUi prepares a new player on the newly chosen stream; a running
        // take is stopped and its recording discarded.
        soundSourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                earpieceActive = !earpieceActive;
                updateSoundSourceView();
                soundSourceView.setEnabled(false);
                soundSourceView.animate().alpha(0.5f);
                progressBar.setVisibility(View.VISIBLE);
                recordButton.animate().alpha(0f);
                recordButton.setVisibility(View.INVISIBLE);
                progressSeekBar.animate().alpha(0f);
                timeTextView.animate().alpha(0f);
                new ResetPlaybackTask().execute();
            }
        });
        // Hidden and disabled until FilterAudioTask finishes processing.
        soundSourceView.setAlpha(0f);
        soundSourceView.setEnabled(false);
        // The toggle's offset depends on a measured width, which is zero before layout. So the
        // first update waits for the first layout pass, and the listener then removes itself.
        soundSourceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateSoundSourceView();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    soundSourceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    soundSourceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        try {
            // Reads the proximity wake lock level by reflection; the default stays if that fails.
            Field field = PowerManager.class
                    .getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockType = field.getInt(null);
        } catch (Throwable ignored) {
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired only for earpiece takes, so the screen turns off near the face; it is released
        // on conversion and when the dialog is confirmed.
        wakeLock = powerManager.newWakeLock(wakeLockType, getLocalClassName());

        progressSeekBar = (SeekBar) findViewById(R.id.seekBar);
        progressSeekBar.setAlpha(0f);
        // Consuming every touch keeps this bar display-only; its progress comes from
        // updateTimeDisplay.
        progressSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mirrorSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        // The second bar gets the same values and the same touch blocking.
        mirrorSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dialogBuilder = new AlertDialog.Builder(this,
                R.style.MyAlertDialogStyle);

        dialogBuilder.setMessage("صدای ضبط شده پاک خواهد شد آیا مطمئنید؟");
        // resetPending picks the outcome. When false (the back key during a take), the screen
        // closes; when true (the reset button), the take is discarded and a new one prepared.
        // Either way the wake lock is dropped and the converted WAV file deleted.
        dialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (!resetPending) {
                    // onBackPressed releases the player and recorder.
                    onBackPressed();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Unrecorded Music").setAction(ToBejashBekhounApplication.sharedTitle).setLabel("isLyricsAvailable: " + lyricsAvailable).build());
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    resetButton.animate().alpha(0f);
                    resetButton.setVisibility(View.INVISIBLE);
                    stopButton.animate().alpha(0f);
                    progressSeekBar.animate().alpha(0f);
                    timeTextView.animate().alpha(0f);
                    levelImageView.animate().alpha(0.1f);
                    resetPending = false;
                    new ResetPlaybackTask().execute();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Reset Recording").build());
                }
                File file = new File(MainActivity.recordWavPath);
                file.delete();
            }
        });

        dialogBuilder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
            // Clearing resetPending here means a later back-key dialog is not taken for a reset.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                resetPending = false;
            }
        });
        headphoneTextView = (TextView) findViewById(R.id.headphoneTextView);
        headphoneTextView.setTypeface(MainActivity.yekanTypeface);
        headphoneTextView.setAlpha(0f);
        headphoneImageView = (ImageView) findViewById(R.id.headphoneImageView);
        headphoneImageView.setAlpha(0f);
        Intent intent = getIntent();
        levelImageView = (ImageView) findViewById(R.id.imageView);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        timeTextView.setTypeface(MainActivity.robotoRegularTypeface);
        timeTextView.setAlpha(0f);
        musicFilePath = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_FILE_PATH");
        musicTitle = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_TITLE");
        musicArtist = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_ARTIST");
        progressBar = (CircleProgressBar) findViewById(R.id.mProgressBar);
        artworkImageView = (ImageView) findViewById(R.id.artworkImageView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("");
        titleTextView.setTypeface(MainActivity.robotoBoldTypeface);
        artistTextView = (TextView) findViewById(R.id.artistTextView);
        artistTextView.setText("");
        artistTextView.setTypeface(MainActivity.robotoRegularTypeface);
        recordButton = (ImageButton) findViewById(R.id.rButton);
        recordButton.setAlpha(0f);
        recordButton.setVisibility(View.INVISIBLE);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap cannot start another task. The screen is kept
                // on for the take, and the source toggle is locked while recording.
                recordButton.setEnabled(false);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (hasEarpiece && lyricsContainer.getVisibility() == View.INVISIBLE && !headphonesConnected) {
                    soundSourceView.setEnabled(false);
                    soundSourceView.animate().alpha(0.5f);
                }
                new StartRecordingTask().execute();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Start Recording").build());
            }
        });
        stopButton = (ImageButton) findViewById(R.id.sButton);
        stopButton.setAlpha(0f);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap cannot stop twice.
                stopButton.setEnabled(false);
                new StopRecordingTask().execute();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Stop Recording").build());
            }
        });
        // Both stay disabled until prepareRecorder and StartRecordingTask enable them.
        recordButton.setEnabled(false);
        stopButton.setEnabled(false);
        resetButton = (ImageButton) findViewById(R.id.resetImageButton);
        resetButton.setAlpha(0f);
        resetButton.setVisibility(View.INVISIBLE);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the dialog's confirmation as a reset rather than leaving.
                resetPending = true;
                dialogBuilder.show();
            }
        });
        lyricsContainer = (ViewGroup) findViewById(R.id.lyricsContainer);
        lyricsContainer.setVisibility(View.INVISIBLE);

        lyricsView = (TextView) findViewById(R.id.lyricsTextView);

        lyricsArtistView = (TextView) findViewById(R.id.lyricsArtist);
        lyricsArtistView.setTypeface(MainActivity.robotoRegularTypeface);

        lyricsTitleView = (TextView) findViewById(R.id.lyricsTitle);
        lyricsTitleView.setTypeface(MainActivity.robotoBoldTypeface);

        lyricsCloseButton = (ImageButton) findViewById(R.id.lyricsClose);

        lyricsButton = (ImageButton) findViewById(R.id.lyricsImageButton);

        lyricsScrollView = (ScrollView) findViewById(R.id.lyricsScrollView);
        lyricsButton.setAlpha(0f);
        lyricsButton.setVisibility(View.INVISIBLE);

        lyricsView.setTypeface(MainActivity.yekanTypeface);

        lyricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the lyrics overlay and fades everything behind it, including the source
                // toggle, which the close handler restores according to state.
                lyricsButton.animate().alpha(0.4f);
                lyricsButton.setEnabled(false);
                artworkImageView.animate().alpha(0f);
                artistTextView.animate().alpha(0f);
                titleTextView.animate().alpha(0f);
                timeTextView.animate().alpha(0f);
                progressSeekBar.animate().alpha(0f);
                soundSourceView.animate().alpha(0f);
                soundSourceView.setEnabled(false);
                lyricsContainer.setVisibility(View.VISIBLE);
                lyricsContainer.animate().alpha(0.95f);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Lyrics").build());
            }
        });

        lyricsCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lyricsContainer.animate().alpha(0f);
                lyricsContainer.setVisibility(View.INVISIBLE);
                lyricsButton.animate().alpha(1f);
                lyricsButton.setEnabled(true);
                artworkImageView.animate().alpha(1f);
                artistTextView.animate().alpha(1f);
                titleTextView.animate().alpha(1f);
                // Time and bar come back only while no spinner is shown, that is, outside
                // processing and conversion; during a take the toggle is shown half-faded and
                // stays disabled.
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    timeTextView.animate().alpha(1f);
                    progressSeekBar.animate().alpha(1f);
                    if (hasEarpiece && !headphonesConnected) {
                        if (isRecording) {
                            soundSourceView.animate().alpha(0.5f);
                        } else {
                            soundSourceView.animate().alpha(1f);
                            soundSourceView.setEnabled(true);
                        }
                    }
                }
            }
        });

        // When only one of title and artist is set, it goes into the title view and the artist
        // view is hidden; with neither, both views are hidden.
        if (!musicTitle.isEmpty() && !musicArtist.isEmpty()) {
            titleTextView.setText(musicTitle);
            artistTextView.setText(musicArtist);
        } else if (!musicTitle.isEmpty() && musicArtist.isEmpty()) {
            titleTextView.setText(musicTitle);
            artistTextView.setVisibility(View.GONE);
        } else if (musicTitle.isEmpty() && !musicArtist.isEmpty()) {
            titleTextView.setText(musicArtist);
            artistTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setVisibility(View.GONE);
            artistTextView.setVisibility(View.GONE);
        }

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(musicFilePath);
            // A song without embedded art returns null here, so artworkByte.length throws and the
            // catch shows the default art.
            byte[] artworkByte = mediaMetadataRetriever.getEmbeddedPicture();
            mediaMetadataRetriever.release();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are decoded.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(artworkByte, 0, artworkByte.length, opt);

            opt.inSampleSize = MusicListAdapter.calculateInSampleSize(opt, 512, 512);
            opt.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(artworkByte, 0, artworkByte.length, opt);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                artworkImageView.setBackgroundDrawable(drawable);
            } else {
                artworkImageView.setBackground(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            artworkImageView.setImageResource(R.drawable.def_art_xlarge);
        }

        loadLyrics();
        setRD(getIntent().getBooleanExtra("dlr", false));

        // Processing starts here, and the fade runs in parallel until its progress reaches 100.
        filterTask = new FilterAudioTask();
        filterTask.execute();
        // Created but not started, so onBackPressed can check its status before any conversion
        // exists.
        convertTask = new ConvertToWaveTask();
        fadeMusicVolume();
    }

    /**
     * Intercepts only support-library menu item views. A first view is created to confirm the
     * class loads; the factory then builds the view that is returned, with its title typeface
     * applied. Every other name takes the default path.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View result = null;
        if (name.contains("android.support.v7.view.menu.ListMenuItemView")) {
            LayoutInflater li = LayoutInflater.from(context);

            try {
                result = li.createView(name, null, attrs);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (result != null) {
                if (factory != null) {
                    result = factory.onCreateView(name, context, attrs);
                }

                return result;
            }
        }

        result = super.onCreateView(name, context, attrs);
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It closes the lyrics first; during a take it asks through the
        // dialog with resetPending false, so confirming leaves; otherwise it leaves at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lyricsContainer.isShown()) {
                lyricsCloseButton.callOnClick();
            } else if (ConvertingActivity.isRecording) {
                resetPending = false;
                dialogBuilder.show();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which makes a new receiver each time.
        unregisterReceiver(headsetReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Set by ConvertToWaveTask, so only a return from the mixer prepares a new take.
        if (returnedFromMixer) {
            resetUi();
            returnedFromMixer = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetPlugReceiver();
        // Headset plug is a sticky broadcast, so registering delivers the current plug state right
        // away and updates headphonesConnected.
        registerReceiver(headsetReceiver, headsetFilter);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        showHeadphoneHint();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences preferences = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Read back in the next onCreate.
        editor.putBoolean("isEarpieceActive", earpieceActive);
        editor.apply();
    }

    /**
     * Stops player and recorder off the UI thread, then begins conversion on the UI thread; the
     * stop button and the end of playback both use it.
     */
    class StopRecordingTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            mediaPlayer.stop();
            mediaRecorder.stop();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            beginConverting();
        }
    }

    /**
     * Starts playback and then recording back to back off the UI thread. isRecording is set only
     * afterwards, so the polling loops started below find it true.
     */
    class StartRecordingTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            mediaPlayer.start();
            mediaRecorder.start();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            isRecording = true;
            stopButton.setVisibility(View.VISIBLE);
            stopButton.animate().alpha(1f);
            recordButton.animate().alpha(0f);
            recordButton.setVisibility(View.INVISIBLE);
            updateAmplitudeMeter();
            updateTimeDisplay();
            resetButton.setVisibility(View.VISIBLE);
            resetButton.animate().alpha(1f);
            stopButton.setEnabled(true);
            // Keeps the proximity lock only for takes that play through the earpiece.
            if (hasEarpiece && earpieceActive && !headphonesConnected) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Stops a running take off the UI thread. After two seconds it calls resetUi, which releases
     * the stopped objects and prepares new ones, and hides the spinner the caller showed.
     */
    class ResetPlaybackTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            if (isRecording) {
                isRecording = false;
                mediaPlayer.stop();
                mediaRecorder.stop();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetUi();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 2000L);
        }
    }

    /**
     * Runs the native processing of the song; when it returns, the take is set up for recording.
     */
    class FilterAudioTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            filterAll(musicFilePath, MainActivity.recordPcmPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Processing is done, so the list player is paused after its fade.
            MusicListActivity.mediaPlayer.pause();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Two seconds later the take is prepared and the controls appear; time and bar
                    // appear only if the lyrics are not covering them.
                    prepareRecorder();
                    progressBar.setVisibility(View.INVISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                    recordButton.animate().alpha(1f);
                    if (!lyricsContainer.isShown()) {
                        progressSeekBar.animate().alpha(1f);
                        timeTextView.animate().alpha(1f);
                        if (hasEarpiece && !headphonesConnected) {
                            soundSourceView.animate().alpha(1f);
                            soundSourceView.setEnabled(true);
                        }
                    }
                    headphoneTextView.animate().alpha(0f);
                    headphoneImageView.animate().alpha(0f);
                    // A WAV file left from an earlier take is removed.
                    File file = new File(MainActivity.recordWavPath);
                    file.delete();
                }
            }, 2000L);
        }
    }

    /**
     * Converts the AAC recording to WAV in native code, then opens the mixer.
     */
    public class ConvertToWaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            convertToWave(MainActivity.recordAacPath, MainActivity.recordWavPath);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only reported; the mixer opens whatever the two rates are.
            int vocalSampleRate = getVocalSampleRate();
            if (vocalSampleRate != musicSampleRate) {
                tracker.send(new HitBuilders.ExceptionBuilder().setDescription("Samplerate Inequality: m=" + musicSampleRate + " v=" + vocalSampleRate).build());
            }
            if (!headphonesConnected) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                tracker.send(new HitBuilders.EventBuilder().setCategory("Speaker Volume").setAction("" + volume).build());
            }
            Intent intent = new Intent(ConvertingActivity.this.getApplicationContext(), MixerActivity.class);
            startActivity(intent);
            progressBar.setVisibility(View.INVISIBLE);
            // Call listening stops while the mixer is in front; onResume registers it again on
            // return.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            returnedFromMixer = true;
        }
    }

    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // 1 means plugged. 0, a missing extra (-1) or any other value falls into the
                // unplugged branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    default:    //Headset is not plugged
                        // The hint shows again if processing is still running.
                        if (ConvertingActivity.this.filterTask.getStatus() == AsyncTask.Status.RUNNING) {
                            ConvertingActivity.this.showHeadphoneHint();
                        }
                        headphonesConnected = false;
                        // The player exists only after prepareRecorder. Before that only the flag
                        // changes, and prepareRecorder reads it later.
                        if (mediaPlayer != null) {
                            float volume = volumeWithoutHeadphones();
                            mediaPlayer.setVolume(volume, volume);
                        }
                        // The toggle changes only when neither the spinner nor the lyrics cover
                        // it; during a take it stays visible but disabled.
                        if (hasEarpiece && !progressBar.isShown() && !lyricsContainer.isShown()) {
                            if (ConvertingActivity.isRecording) {
                                soundSourceView.setEnabled(false);
                                soundSourceView.animate().alpha(0.5f);
                            } else {
                                soundSourceView.setEnabled(true);
                                soundSourceView.animate().alpha(1f);
                            }
                        }
                        break;
                    case 1:    //Headset is plugged
                        // During a take the hint views are left as they are.
                        if (!isRecording) {
                            headphoneTextView.animate().alpha(0f);
                            headphoneImageView.animate().alpha(0f);
                        }
                        headphonesConnected = true;
                        soundSourceView.setEnabled(false);
                        soundSourceView.animate().alpha(0f);
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(1f, 1f);
                        }
                        tracker.send(new HitBuilders.EventBuilder().setCategory("Headphone").setAction("Connected").build());
                        break;
                }
            }
        }
    }

    /**
     * Shared end of every take: the stop button, the end of playback and the call. It closes the
     * lyrics overlay so the close handler's restore runs first, then hides the take controls.
     * Clearing isRecording ends the polling loops, and a new ConvertToWaveTask starts.
     */
    private void beginConverting() {
        if (lyricsContainer.isShown()) {
            lyricsCloseButton.callOnClick();
        }
        progressBar.setVisibility(View.VISIBLE);
        stopButton.animate().alpha(0f);
        progressSeekBar.animate().alpha(0f);
        timeTextView.animate().alpha(0f);
        levelImageView.animate().alpha(0.1f);
        resetButton.animate().alpha(0.0f);
        resetButton.setVisibility(View.INVISIBLE);
        isRecording = false;
        convertTask = new ConvertToWaveTask();
        convertTask.execute();
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void updateSoundSourceView() {
        View view = findViewById(R.id.transientRectView);
        // The highlight slides by its width plus a sixth-sized margin: a width of 100 gives 100 +
        // 100/6.25 = 116 pixels, and the speaker side returns it to 0.
        float translationX = (view.getWidth() + view.getWidth() / 6.25f);
        if (earpieceActive) {
            view.animate().translationX(translationX);
            findViewById(R.id.phoneHandleImageView).animate().alpha(1f);
            findViewById(R.id.speakerImageView).animate().alpha(0f);
        } else {
            view.animate().translationX(0);
            findViewById(R.id.phoneHandleImageView).animate().alpha(0f);
            findViewById(R.id.speakerImageView).animate().alpha(1f);
        }
    }
}

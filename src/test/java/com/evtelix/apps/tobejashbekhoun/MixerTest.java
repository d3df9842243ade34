/*
 * Tests the mixer screen and the native audio routines reached through MixerActivity, SaveActivity
 * and ConvertingActivity. Before each test, AppFixtures.makeVocalPair writes the recordings the
 * mixer reads from MainActivity.recordPcmPath and recordWavPath. The mixer is opened either
 * through the main screen's button or directly. Tests drive its views with clicks, synthetic
 * touches and key events, and call its native methods by name through AppFixtures.callNative.
 * Effect settings are judged by rendering the whole song to MainActivity.mixPath and comparing
 * bytes, and levels by the RMS of a short played span. The main looper is idled after UI actions
 * so posted work runs, while playback advances in real time and has to be polled with sleeps.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    /**
     * The extra keys the mixer puts on the intent that starts SaveActivity.
     */
    private static final String BITRATE = "com.evtelix.apps.tobejashbekhoun.EXTRA_BITRATE";
    private static final String VBR = "com.evtelix.apps.tobejashbekhoun.EXTRA_VBR";
    /**
     * Kept after open() so that restart() relaunches with exactly the same intent and extras.
     */
    private Intent intent;
    private ActivityController<MixerActivity> controller;
    private MixerActivity mixer;

    @Before
    public void makeVocalPair() throws Exception {
        AppFixtures.makeVocalPair(false);
    }

    /** Opens the mixer as the main screen's mixer button does (edit mode), or as the recorder does. */
    private void open(boolean fromMainButton) {
        // Without the main screen this is a bare explicit intent. With it, the intent is replaced
        // by the one the button really starts, including any extras it adds.
        intent = new Intent(RuntimeEnvironment.getApplication(), MixerActivity.class);
        if (fromMainButton) {
            MainActivity main = AppFixtures.launchMain(true).get();
            main.findViewById(R.id.settingButton).performClick();
            intent = shadowOf(main).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(MixerActivity.class, intent).setup();
        mixer = controller.get();
        // Runs the tasks posted during setup before the test reads or touches any view.
        idle(0);
    }

    /**
     * Destroys the instance completely before building a new one, so any setting seen afterwards
     * must have been persisted rather than kept in memory.
     */
    private void restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MixerActivity.class, intent).setup();
        mixer = controller.get();
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due. 0 runs
     * only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return mixer.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /**
     * Results come back boxed as Object, so callers cast them to int, boolean or double.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        return AppFixtures.callNative(target, name, args);
    }

    private int position() throws Exception {
        // The engine's position, compared in these tests with millisecond values such as the 3000
        // maximum of the seek bar for the three-second pair.
        return (int) call(mixer, "getPosition");
    }

    private static void touch(View v, float x, int... actions) {
        // Every event in one call shares a single timestamp and the view's vertical middle, and
        // each action is dispatched at x.
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
        }
    }

    /** A finger put down at x, moved to toX and lifted. */
    private static void drag(View v, float x, float toX) {
        // Passing the same x twice gives a tap at that point, as the knob tests do with (5, 5).
        touch(v, x, MotionEvent.ACTION_DOWN);
        touch(v, toX, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    private void back() {
        // Only a key-down event is sent. The tests expect the screen to react to it.
        mixer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** The whole song as SaveActivity's native mix renders it with the engine's settings. */
    private static byte[] render() throws Exception {
        // The SaveActivity is only built, not set up, because only its native mix routine is
        // needed. The paths, 320 and false stay fixed, so two renders can differ only through
        // engine settings.
        call(Robolectric.buildActivity(SaveActivity.class).get(), "saveFinalMix", MainActivity.mixPath,
                MainActivity.recordPcmPath, MainActivity.recordWavPath, 320, false);
        return Files.readAllBytes(Paths.get(MainActivity.mixPath));
    }

    private static byte[] assertChanged(byte[] before) throws Exception {
        // Returning the new render lets a chain of changes each be compared against the state just
        // before it.
        byte[] after = render();
        assertFalse(Arrays.equals(before, after));
        return after;
    }

    /** RMS of the first buffer the paused engine mixes from ms. */
    private double rmsAt(int ms) throws Exception {
        // Seeks while paused, then plays until the position passes ms, giving up after about a
        // thousand 1 ms sleeps. It pauses again before reading the RMS, so the value belongs to
        // the span just after ms.
        call(mixer, "seekTo", ms);
        call(mixer, "playPause");
        for (int i = 0; i < 1000 && position() <= ms; i++) {
            Thread.sleep(1);
        }
        call(mixer, "playPause");
        return (double) call(mixer, "getRMS");
    }

    private Intent saveIntent() {
        click(R.id.saveBtn);
        // The save button must start SaveActivity. The intent is returned so its extras can be
        // checked.
        Intent save = shadowOf(mixer).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        return save;
    }

    private int latencyText() {
        // The text is shown zero-padded, for example "01", and parseInt reads that as 1.
        return Integer.parseInt(((TextView) view(R.id.latencyTextView)).getText().toString());
    }

    private static ByteBuffer assertWav(String path) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(path));
        // Checks the canonical 44-byte header in little-endian order. The RIFF size is the file
        // length minus 8, the fmt chunk is 16 bytes with format 1, and the rate is 44100 Hz at 16
        // bits. The byte rate is 44100 × channels × 2, for example 176400 for stereo, the block
        // align is channels × 2, and the data size is the file length minus 44.
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = h.getShort(22);
        assertEquals("RIFF", new String(b, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(44100, h.getInt(24));
        assertEquals(44100 * channels * 2, h.getInt(28));
        assertEquals(channels * 2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(b, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(b.length - 44, h.getInt(40));
        return h;
    }

    private static double seconds(ByteBuffer wav) {
        // Data bytes divided by 2 bytes × channels × rate. For example, three seconds of stereo is
        // 529200 bytes, and 529200 / (2 × 2 × 44100) = 3.0.
        return (wav.limit() - 44) / (2.0 * wav.getShort(22) * wav.getInt(24));
    }

    /** Sum of |left + right| over the stereo WAV: 0 when each side is the other's negative. */
    private static long centre(ByteBuffer wav) {
        long sum = 0;
        // Steps one stereo frame (4 bytes) at a time, with the left sample at i and the right at i
        // + 2. The two shorts are added as ints, so the sum cannot overflow.
        for (int i = 44; i < wav.limit(); i += 4) {
            sum += Math.abs(wav.getShort(i) + wav.getShort(i + 2));
        }
        return sum;
    }

    private static Thread inBackground(Callable<Object> work) {
        // A failure is wrapped and thrown only on the worker thread. The test notices it through
        // join() and its later assertions, not through the exception.
        Thread t = new Thread(() -> {
            try {
                work.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void playPauseStopAndSeekDriveThePosition() throws Exception {
        open(true);
        SeekBar bar = (SeekBar) view(R.id.seekBar);
        click(R.id.playButton);
        // Playback runs off the main thread, so this waits in real time for 300 ms of progress.
        // Then 500 ms of looper time lets the posted updates move the bar.
        for (int i = 0; i < 1000 && position() < 300; i++) {
            Thread.sleep(1);
        }
        idle(500);
        assertEquals(3000, bar.getMax());
        assertTrue(bar.getProgress() >= 300);

        click(R.id.pauseButton);
        int held = position();
        // While paused, the position must not move over 100 ms of real time.
        Thread.sleep(100);
        assertEquals(held, position());
        assertEquals(View.VISIBLE, view(R.id.playButton).getVisibility());

        click(R.id.stopButton);
        assertEquals(0, position());
        assertEquals(0, bar.getProgress());

        // Two thirds of the track inside the padding, about 2000 of the 3000 maximum. The
        // 1900–2500 window leaves room for playback continuing after the seek.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
        drag(bar, x, x);
        assertTrue(position() >= 1900 && position() < 2500);
        // A seek made while stopped starts playback, so the test stops again to leave the engine
        // idle.
        assertTrue((boolean) call(mixer, "isMusicPlaying"));
        click(R.id.stopButton);
    }

    @Test
    public void effectControlsChangeTheMixResetAndPersist() throws Exception {
        open(true);
        byte[] defaults = render();
        // Each knob must change the render, and its reset button must restore the default bytes
        // exactly.
        for (int[] knob : new int[][]{{R.id.compressorSeekArc1, R.id.compressorResetImageButton},
                {R.id.eqSeekArc2, R.id.eqResetImageButton}}) {
            drag(view(knob[0]), 5, 5);
            assertChanged(defaults);
            click(knob[1]);
            assertArrayEquals(defaults, render());
        }
        byte[] mix = defaults;
        // Turning on echo, then flanger, changes the mix. Dragging a bar from the middle to an
        // eighth of its width changes it again, and that effect's reset restores the bytes with
        // the switch still on.
        for (int[] fx : new int[][]{{R.id.echoSwitch, R.id.echoSeekBar1, R.id.echoResetImageButton},
                {R.id.flangerSwitch, R.id.flangerSeekBar2, R.id.flangerResetImageButton}}) {
            click(fx[0]);
            mix = assertChanged(mix);
            View bar = view(fx[1]);
            drag(bar, bar.getWidth() / 2f, bar.getWidth() / 8f);
            assertChanged(mix);
            click(fx[2]);
            assertArrayEquals(mix, render());
        }
        click(R.id.reverbSwitch);
        mix = assertChanged(mix);

        SeekBar mic = (SeekBar) view(R.id.micLevelSeekBar);
        // Dragging to the far end changes the mix. Dragging back ends at progress 10 and
        // reproduces the earlier bytes, so 10 is the level that render used.
        drag(mic, mic.getWidth() / 2f, mic.getWidth());
        assertChanged(mix);
        drag(mic, mic.getWidth() / 2f, 0);
        assertEquals(10, mic.getProgress());
        assertArrayEquals(mix, render());

        drag(view(R.id.compressorSeekArc3), 5, 5);
        mix = assertChanged(mix);
        int arc = ((SeekArc) view(R.id.compressorSeekArc3)).getProgress();
        // After a full relaunch the echo switch is still on, the reverb switch reads off, and the
        // compressor arc keeps its value. The rendered bytes stay the same.
        restart();
        assertTrue(((CompoundButton) view(R.id.echoSwitch)).isChecked());
        assertFalse(((CompoundButton) view(R.id.reverbSwitch)).isChecked());
        assertEquals(arc, ((SeekArc) view(R.id.compressorSeekArc3)).getProgress());
        assertArrayEquals(mix, render());

        // Reset-all asks for confirmation first. Its positive button brings the render back to the
        // very first defaults.
        click(R.id.resetImageButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertArrayEquals(defaults, render());
    }

    @Test
    public void latencyButtonsStepTheTextAndShiftTheVocal() throws Exception {
        open(true);
        View forward = view(R.id.goForwardButton);
        View back = view(R.id.goBackButton);
        // A tap on either latency button steps the displayed value by one: "00" to "01" and back.
        touch(forward, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("01", ((TextView) view(R.id.latencyTextView)).getText().toString());
        touch(back, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals("00", ((TextView) view(R.id.latencyTextView)).getText().toString());

        click(R.id.micImageButton);
        // Vocal-only RMS just before the end of the three-second pair, taken before any latency is
        // added.
        double vocal = rmsAt(2850);
        // Holding the button repeats the step on the main looper. The loop advances 10 ms at a
        // time for up to two seconds until the value reaches 30, and lifting the finger stops the
        // repeats.
        forward.performLongClick();
        for (int i = 0; i < 200 && latencyText() < 30; i++) {
            idle(10);
        }
        touch(forward, 1, MotionEvent.ACTION_UP);
        assertTrue(latencyText() > 30);
        // With the vocal shifted by more than 30, the buffer at 2850 ms holds less than a quarter
        // of its earlier RMS.
        assertTrue(rmsAt(2850) < vocal / 4);
    }

    @Test
    public void chosenBitrateIsPersistedAndSentToSave() throws Exception {
        open(true);
        Spinner spinner = (Spinner) view(R.id.spinner);
        // Spinner position 0 sends VBR with 320. Position 2 sends constant 128 and is still
        // selected after a relaunch.
        spinner.setSelection(0);
        idle(0);
        Intent save = saveIntent();
        assertTrue(save.getBooleanExtra(VBR, false));
        assertEquals(320, save.getIntExtra(BITRATE, 0));

        spinner.setSelection(2);
        idle(0);
        restart();
        assertEquals(2, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
        save = saveIntent();
        assertFalse(save.getBooleanExtra(VBR, true));
        assertEquals(128, save.getIntExtra(BITRATE, 0));
    }

    @Test
    public void backClosesTheFxPanelThenAsksUnlessInEditMode() throws Exception {
        // Opened directly, without the main-button intent. The first back slides the effects panel
        // up out of view without finishing or asking anything. The second back brings up a
        // confirmation whose positive button finishes the screen.
        open(false);
        View panel = view(R.id.fxPanel);
        click(R.id.fxImageButton);
        idle(1000);
        assertEquals(0f, panel.getTranslationY(), 0f);
        back();
        idle(1000);
        assertTrue(panel.getTranslationY() < 0);
        assertFalse(mixer.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(mixer.isFinishing());

        // Opened from the main button, back finishes at once. The latest dialog is still the
        // earlier one, so no new dialog was created.
        open(true);
        back();
        assertTrue(mixer.isFinishing());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destroyedWithoutBackItStopsPlayingAndWatchingCalls() throws Exception {
        open(true);
        click(R.id.playButton);
        // Destroying the screen stops playback. The test then restarts playback by hand: a ringing
        // call afterwards no longer pauses it, so the call listener went away with the screen.
        controller.pause().stop().destroy();
        assertFalse((boolean) call(mixer, "isMusicPlaying"));
        call(mixer, "playPause");
        shadowOf((TelephonyManager) mixer.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertTrue((boolean) call(mixer, "isMusicPlaying"));
        call(mixer, "stop");
    }

    @Test
    public void balanceAndGainMapsSetTheTwoLevels() throws Exception {
        open(true);
        // Toggles the compressor, EQ and reverb switches before any levels are measured.
        click(R.id.compressorSwitch);
        click(R.id.eqSwitch);
        click(R.id.reverbSwitch);
        click(R.id.micImageButton);
        // The mic button plays the vocal alone and the note button the music alone. The dot button
        // plays both, expected at hypot(vocal, music), as the RMS of two unrelated signals adds in
        // power.
        double vocal = rmsAt(1000);
        click(R.id.noteTouchImageButton);
        double music = rmsAt(1000);
        click(R.id.dotImageButton);
        assertEquals(Math.hypot(vocal, music), rmsAt(1000), 0.05 * music);

        ((SeekBar) view(R.id.micLevelSeekBar)).setProgress(55);
        click(R.id.micImageButton);
        // After the mic level is set to 55, the vocal alone measures twice its earlier RMS while
        // the music alone is unchanged, each within 5%.
        assertEquals(2 * vocal, rmsAt(1000), 0.05 * vocal);
        click(R.id.noteTouchImageButton);
        assertEquals(music, rmsAt(1000), 0.05 * music);
    }

    @Test
    public void minusOneKeepsTheOtherValues() throws Exception {
        open(true);
        click(R.id.echoSwitch);
        byte[] echoOn = render();
        // Passing these values to the native setter leaves the rendered mix byte-identical to the
        // state set through the screen.
        call(mixer, "setEchoParams", true, 91, 59, 34);
        assertArrayEquals(echoOn, render());

        SeekArc arc = (SeekArc) view(R.id.compressorSeekArc1);
        drag(arc, 5, 5);
        byte[] dragged = render();
        // Same check for the compressor: the arc's own progress plus the other values give the
        // same bytes as the dragged state.
        call(mixer, "setCompressorParams", true, arc.getProgress(), 164, 240, 212, 205, 247);
        assertArrayEquals(dragged, render());
    }

    @Test
    public void filterAllAndConvertToWaveWriteTrueWavs() throws Exception {
        ConvertingActivity converter = Robolectric.buildActivity(ConvertingActivity.class).get();
        assertEquals(44100, call(converter, "getMusicSampleRate"));
        assertEquals(44100, call(converter, "getVocalSampleRate"));
        // The vocal WAV and the stereo music WAV written by the fixture each last about three
        // seconds at 44100 Hz.
        assertEquals(3.0, seconds(assertWav(MainActivity.recordWavPath)), 0.1);
        ByteBuffer music = assertWav(MainActivity.recordPcmPath);
        assertEquals(2, music.getShort(22));
        assertEquals(3.0, seconds(music), 0.1);
        // 0 means every right sample is the negative of its left one in the fixture's music.
        assertEquals(0, centre(music));

        call(converter, "setRD", true);
        // After setRD(true), filtering song.mp3 rewrites the music file as a valid WAV whose two
        // sides no longer cancel.
        call(converter, "filterAll", MainActivity.filesDirPath + "/song.mp3", MainActivity.recordPcmPath);
        assertTrue(centre(assertWav(MainActivity.recordPcmPath)) > 0);
    }

    @Test
    public void cancelStopsFilteringAndSaving() throws Exception {
        byte[] song = Files.readAllBytes(Paths.get(MainActivity.filesDirPath, "song.mp3"));
        File longSong = new File(MainActivity.filesDirPath, "long.mp3");
        // Forty back-to-back copies of song.mp3 make the input long enough to cancel partway
        // through.
        try (OutputStream out = new FileOutputStream(longSong)) {
            for (int i = 0; i < 40; i++) {
                out.write(song);
            }
        }
        ConvertingActivity converter = Robolectric.buildActivity(ConvertingActivity.class).get();
        // Clears any earlier value, so the wait loop below stops only on progress from this run.
        call(converter, "resetProgress");
        Thread filter = inBackground(() -> call(converter, "filterAll", longSong.getPath(), MainActivity.recordPcmPath));
        while (filter.isAlive() && (int) call(converter, "getProgress") == 0) {
            Thread.onSpinWait();
        }
        call(converter, "cancelOperation");
        filter.join();
        // A cancelled run stops short of 100 but still leaves a valid WAV header. An uncancelled
        // second run reaches 100 and writes a longer file.
        assertTrue((int) call(converter, "getProgress") < 100);
        long cut = assertWav(MainActivity.recordPcmPath).limit();

        call(converter, "filterAll", longSong.getPath(), MainActivity.recordPcmPath);
        assertEquals(100, call(converter, "getProgress"));
        assertTrue(assertWav(MainActivity.recordPcmPath).limit() > cut);

        SaveActivity saver = Robolectric.buildActivity(SaveActivity.class).get();
        Thread save = inBackground(() -> call(saver, "saveFinalMix", MainActivity.mixPath,
                MainActivity.recordPcmPath, MainActivity.recordWavPath, 128, false));
        int progress;
        // Waits for progress strictly between 0 and 100, so the cancel lands in the middle of
        // saving.
        while (save.isAlive() && ((progress = (int) call(saver, "getFinalProgress")) == 0 || progress == 100)) {
            Thread.onSpinWait();
        }
        call(saver, "cancelSaving");
        save.join();
        assertTrue((int) call(saver, "getFinalProgress") < 100);
        // 16000 × 60 = 960,000 bytes, one minute at 128 kbit/s (16,000 bytes per second).
        assertTrue(new File(MainActivity.mixPath).length() < 16000 * 60);
    }
}

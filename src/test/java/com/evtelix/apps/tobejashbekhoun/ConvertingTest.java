/*
 * Runs ConvertingActivity end to end on the song fixture. pick lists the song, taps it in
 * MusicListActivity and builds the activity from the intent that screen starts. The held
 * AsyncTasks, led by the native filterAll, run only when a test releases them. recording then
 * presses record and puts the AAC fixture at the recording path. The tests check the filtered
 * file's WAV header and samples, the preview fade, artwork, lyrics, the back, reset and call
 * paths, and the earpiece choice, and that stopping hands a valid WAV to MixerActivity.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConvertingTest {
    private List<Runnable> tasks;
    /**
     * Colour of the cover that pick embeds. JUnit makes a new instance per test, so each test
     * starts at 0, meaning no cover.
     */
    private int cover;

    @Before
    public void queueAsyncTasks() {
        tasks = AppFixtures.holdTasks();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Picks the song fixture in the music list (the vocal-removal toggle clicked first if asked),
     * with a cover of the colour in cover unless it is 0.
     */
    private ActivityController<ConvertingActivity> pick(String artist, boolean toggle, int vocalMs) throws Exception {
        MusicListTest.song("Alpha", artist, "Music/", "song.mp3", 10);
        MusicListActivity list = MusicListTest.open().get();
        TrackInfo track = (TrackInfo) ((ListView) list.findViewById(R.id.musicListView)).getAdapter().getItem(0);
        // Copies the real song to the path the list reported, so filterAll has audio to read.
        new File(track.getFilePath()).getParentFile().mkdirs();
        AppFixtures.copyFixture("song.mp3", new File(track.getFilePath()));
        if (cover != 0) {
            AppFixtures.addCover(new File(track.getFilePath()), cover);
        }
        MusicListTest.tap(list, 0);
        if (toggle) {
            // Clicked before select so the choice travels in the started intent, where the first
            // test reads it as the dlr extra.
            list.findViewById(R.id.rmvEnable).performClick();
        }
        list.findViewById(R.id.selectButton).performClick();
        // The player opening the filtered file reports vocalMs, which sets how long playback and
        // the recording can run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.recordPcmPath), new ShadowMediaPlayer.MediaInfo(vocalMs, 0));
        // visible() attaches the activity's window so its views are laid out and shown.
        return Robolectric.buildActivity(ConvertingActivity.class, shadowOf(list).getNextStartedActivity()).setup().visible();
    }

    /** Runs filterAll and waits the 2 s the code waits before it prepares the recorder. */
    private void ready() {
        AppFixtures.runHeldTasks();
        idle(2000);
    }

    private ConvertingActivity recording(int vocalMs) throws Exception {
        ConvertingActivity activity = pick("Zed", false, vocalMs).get();
        ready();
        // The record click; the tasks it starts are run at once.
        activity.findViewById(R.id.rButton).performClick();
        AppFixtures.runHeldTasks();
        // Puts the AAC fixture at the recording path, so a later stop has a take to convert.
        AppFixtures.copyFixture("take.aac", new File(MainActivity.recordAacPath));
        assertTrue(ConvertingActivity.isRecording);
        return activity;
    }

    private static ByteBuffer wav(String path) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets follow the canonical 44-byte WAV header: the fixed tags at 0 and 8, bits per
        // sample at 34, and the data length at 40.
        assertEquals(0x46464952, b.getInt(0));
        assertEquals(0x45564157, b.getInt(8));
        assertEquals(16, b.getShort(34));
        // The data length must cover exactly the bytes after the header and be more than zero.
        assertEquals(b.capacity() - 44, b.getInt(40));
        assertTrue(b.getInt(40) > 0);
        return b;
    }

    private static boolean centreCancelled() throws Exception {
        ByteBuffer b = wav(MainActivity.recordPcmPath);
        // Stereo, at 44100 samples per second.
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // Each 16-bit stereo frame is 4 bytes, left at i and right at i + 2. The check is true
        // only when every right sample negates its left one, for example 1200 and -1200.
        for (int i = 44; i < b.capacity(); i += 4) {
            if (b.getShort(i) != -b.getShort(i + 2)) {
                return false;
            }
        }
        return true;
    }

    private static String text(ConvertingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MediaPlayer player(ConvertingActivity activity) {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static void assertMixerOpened(ConvertingActivity activity) throws Exception {
        assertFalse(ConvertingActivity.isRecording);
        wav(MainActivity.recordWavPath);
        assertEquals(MixerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
    }

    private static void call(Context context, int state) {
        // The call state is set on the shadow TelephonyManager, and idle(0) runs the main-looper
        // work that follows.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle(0);
    }

    @Test
    public void centreIsCancelledUnlessTheToggleSendsDlr() throws Exception {
        ActivityController<ConvertingActivity> plain = pick("Zed", false, 3000);
        ready();
        assertTrue(centreCancelled());
        // Tears the first activity down before a second pick rebuilds the same screens.
        plain.pause().stop().destroy();
        ActivityController<ConvertingActivity> controller = pick("Zed", true, 3000);
        // The toggle becomes the dlr extra, and with it the left and right channels no longer
        // cancel.
        assertTrue(controller.getIntent().getBooleanExtra("dlr", false));
        ready();
        assertFalse(centreCancelled());
    }

    @Test
    public void convertsTheSongWhileFadingThePreviewThenShowsRecord() throws Exception {
        ConvertingActivity activity = pick("Zed", false, 3000).get();
        assertEquals("Alpha", text(activity, R.id.titleTextView));
        assertEquals("Zed", text(activity, R.id.artistTextView));
        ShadowMediaPlayer preview = shadowOf(MusicListActivity.mediaPlayer);
        // Waits in real time, at most 200 × 5 ms, for the preview to reach full volume.
        for (int i = 0; i < 200 && preview.getLeftVolume() != 1f; i++) {
            Thread.sleep(5);
        }
        assertEquals(1f, preview.getLeftVolume(), 0f);
        // Record stays hidden until the conversion is done.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rButton).getVisibility());
        ImageView art = activity.findViewById(R.id.artworkImageView);
        // No cover was embedded, so the default artwork resource is shown.
        assertEquals(R.drawable.def_art_xlarge, shadowOf(art.getDrawable()).getCreatedFromResId());
        // filterAll runs on its own thread, as on the phone. Its output is a pipe that the test
        // holds, so it stops part-way until the pipe is read, and the fade polls that progress.
        File pcm = new File(MainActivity.recordPcmPath);
        new ProcessBuilder("mkfifo", pcm.getPath()).start().waitFor();
        Thread filter = new Thread(tasks.remove(0));
        filter.start();
        // Opening the read end lets the writer's open of the pipe complete.
        try (InputStream pipe = new FileInputStream(pcm)) {
            // Waits up to 1000 × 5 ms for filterAll to report any progress.
            for (int i = 0; i < 1000 && (int) AppFixtures.callNative(activity, "getProgress") == 0; i++) {
                Thread.sleep(5);
            }
            // Half a second of looper time lets the fade step, and with the filter stalled the
            // volume must sit strictly between silent and full.
            idle(500);
            assertTrue(preview.getLeftVolume() > 0f && preview.getLeftVolume() < 1f);
            // Draining the pipe lets filterAll write the rest and end, so join returns.
            pipe.transferTo(OutputStream.nullOutputStream());
        }
        filter.join();
        pcm.delete();
        ready();
        // After ready, the preview is stopped and record is offered.
        assertFalse(MusicListActivity.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rButton).getVisibility());
    }

    @Test
    public void unknownArtistShowsTheTitleAloneAndTheSongsCover() throws Exception {
        // Set before pick, which then embeds a red cover in the copied song.
        cover = Color.RED;
        ConvertingActivity activity = pick("<unknown>", false, 3000).get();
        assertEquals("Alpha", text(activity, R.id.titleTextView));
        // The <unknown> artist hides its text view entirely: GONE, not INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.artistTextView).getVisibility());
        // The song's cover is drawn as the image view's background, so the background is what gets
        // sampled.
        Bitmap art = ((BitmapDrawable) activity.findViewById(R.id.artworkImageView).getBackground()).getBitmap();
        assertEquals(Color.RED, art.getPixel(0, 0));
    }

    @Test
    public void backWhileConvertingCancelsTheFilter() throws Exception {
        ConvertingActivity activity = pick("Zed", false, 3000).get();
        // Back during conversion finishes the screen and flags the cancel before filterAll has
        // run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(ConvertingActivity.operationCancelled);
        AppFixtures.runHeldTasks();
        // When it runs after the cancel, the held filter leaves no filtered file behind.
        assertFalse(new File(MainActivity.recordPcmPath).exists());
    }

    @Test
    public void cachedLyricsShowInThePanel() throws Exception {
        // A cached lyrics file in the app's files directory, named from the lower-cased artist and
        // title joined by +.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "zed+alpha.json").toPath(),
                "{\"artist\":\"Zed\",\"title\":\"Alpha\",\"lyrics\":\"la la\"}".getBytes("UTF-8"));
        ConvertingActivity activity = pick("Zed", false, 3000).get();
        ready();
        View button = activity.findViewById(R.id.lyricsImageButton);
        View panel = activity.findViewById(R.id.lyricsContainer);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("la la", text(activity, R.id.lyricsTextView));
        assertEquals("Zed", text(activity, R.id.lyricsArtist));
        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back while the panel is open closes only the panel.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        button.performClick();
        activity.findViewById(R.id.lyricsClose).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void lyricsLookUpFailsQuietlyWithoutNetwork() throws Exception {
        // Threads that already exist are remembered, so only those started by this test are waited
        // on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ConvertingActivity activity = pick("Zed", false, 3000).get();
        ready();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Default-named threads that are new since the snapshot must each end within 5 s.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
        idle(0);
        // With no lyrics found, the lyrics button stays hidden.
        assertFalse(ConvertingActivity.lyricsAvailable);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lyricsImageButton).getVisibility());
    }

    @Test
    public void stopConvertsTheTakeAndOpensTheMixer() throws Exception {
        ConvertingActivity activity = recording(70000);
        // At 65.2 s the timer shows whole seconds as mm:ss, so 65 s reads 01:05.
        idle(65200);
        assertEquals("01:05", text(activity, R.id.timeTextView));
        // Stop; the held tasks then turn the AAC take into the WAV the mixer opens.
        activity.findViewById(R.id.sButton).performClick();
        AppFixtures.runHeldTasks();
        assertMixerOpened(activity);
    }

    @Test
    public void playbackEndStopsAndOpensTheMixer() throws Exception {
        ConvertingActivity activity = recording(3000);
        // Half a second past the 3000 ms the player reports, playback has ended and recording has
        // stopped.
        idle(3500);
        AppFixtures.runHeldTasks();
        assertMixerOpened(activity);
    }

    @Test
    public void callWhileRecordingStopsAndConverts() throws Exception {
        ConvertingActivity activity = recording(70000);
        // A ringing call stops the take, pauses playback and disables stop.
        call(activity, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(ConvertingActivity.isRecording);
        assertFalse(player(activity).isPlaying());
        assertFalse(activity.findViewById(R.id.sButton).isEnabled());
        // Once the call is idle again, the held conversion runs and the mixer opens as it does
        // after a normal stop.
        call(activity, TelephonyManager.CALL_STATE_IDLE);
        AppFixtures.runHeldTasks();
        assertMixerOpened(activity);
    }

    @Test
    public void aFilteredSongThePlayerCannotOpenLeavesRecordOff() throws Exception {
        ConvertingActivity activity = pick("Zed", false, 3000).get();
        // Opening the filtered file now throws, so preparation fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainActivity.recordPcmPath), new IOException("unreadable"));
        ready();
        assertFalse(activity.findViewById(R.id.rButton).isEnabled());
    }

    @Test
    public void resetDialogDiscardsTheTakeAndPreparesAgain() throws Exception {
        ConvertingActivity activity = recording(70000);
        idle(2000);
        activity.findViewById(R.id.resetImageButton).performClick();
        // Declining the reset keeps recording.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ConvertingActivity.isRecording);
        activity.findViewById(R.id.resetImageButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        AppFixtures.runHeldTasks();
        // Accepting discards the take, and the held tasks plus 2 s let the recorder be prepared
        // again.
        idle(2000);
        assertFalse(ConvertingActivity.isRecording);
        assertFalse(new File(MainActivity.recordAacPath).exists());
        assertEquals("00:00", text(activity, R.id.timeTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rButton).getVisibility());
        assertTrue(activity.findViewById(R.id.rButton).isEnabled());
    }

    @Test
    public void backWhileRecordingAsksFirst() throws Exception {
        ConvertingActivity activity = recording(70000);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(ConvertingActivity.isRecording);
        // A reset dialog dismissed without an answer leaves the next back a back.
        activity.findViewById(R.id.resetImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Confirming leaves the screen and cancels the operation.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(ConvertingActivity.isRecording);
        assertTrue(ConvertingActivity.operationCancelled);
    }

    @Test
    public void earpieceChoicePersistsAndHeadsetSetsVolumes() throws Exception {
        // Declares the telephony feature before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ActivityController<ConvertingActivity> controller = pick("Zed", false, 3000);
        ConvertingActivity activity = controller.get();
        ready();
        // Default output is the music stream at 0.3 volume. A plugged headset (state 1) raises it
        // to 1, and unplugging restores 0.3.
        assertEquals(0.3f, shadowOf(player(activity)).getLeftVolume(), 0f);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
        activity.sendBroadcast(plug);
        idle(0);
        assertEquals(1f, shadowOf(player(activity)).getLeftVolume(), 0f);
        activity.sendBroadcast(plug.putExtra("state", 0));
        idle(0);
        assertEquals(0.3f, shadowOf(player(activity)).getLeftVolume(), 0f);

        // Switching to the earpiece prepares again, and afterwards the voice-call stream and 0.1
        // volume are used.
        activity.findViewById(R.id.soundSourceInterface).performClick();
        AppFixtures.runHeldTasks();
        idle(2000);
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertEquals(0.1f, shadowOf(player(activity)).getLeftVolume(), 0f);
        // A new activity built after this one is destroyed still uses the voice-call stream, so
        // the choice outlives the activity.
        controller.pause().stop().destroy();
        ConvertingActivity again = pick("Zed", false, 3000).get();
        ready();
        assertEquals(AudioManager.STREAM_VOICE_CALL, again.getVolumeControlStream());
    }
}

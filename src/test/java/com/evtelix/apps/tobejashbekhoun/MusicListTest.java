/*
 * Tests the song picker reached through the main screen's record button. It checks which
 * MediaStore audio rows it lists, its cover art, search bar, sort menu, and the preview player
 * with its info panel, call handling and back-key steps. Songs are inserted into Robolectric's
 * MediaStore provider with song() before the screen opens, and the list is read back through the
 * adapter's TrackInfo items. The static MusicListActivity.mediaPlayer is the shared state checked
 * across steps. tap() registers fake media info so the shadow player can prepare, and the main
 * looper is idled for a second to finish animations and progress updates.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
    /**
     * Inserts one row into the external audio table. The DATE_MODIFIED value is the only input to
     * the date sort.
     */
    static void song(String title, String artist, String dir, String name, long date) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, dir);
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.DATE_MODIFIED, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Opens the list from the main screen's record button, as the user does. */
    static ActivityController<MusicListActivity> open() {
        MainActivity main = AppFixtures.launchMain(true).get();
        main.findViewById(R.id.recordButton).performClick();
        // visible() attaches the window so the list lays out its rows and getChildAt returns real
        // row views.
        return Robolectric.buildActivity(MusicListActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
    }

    private static void threeSongs() {
        // The values make every sort order distinct. By title the order is Alpha Beta Gamma. By
        // artist it is Beta ("<unknown>", since '<' sorts before letters), Gamma (Abe), Alpha
        // (Zed). By date, newest first, it is Alpha (30), Gamma (20), Beta (10).
        song("Alpha", "Zed", "Music/", "a.mp3", 30);
        song("Beta", "<unknown>", "Music/", "b.mp3", 10);
        song("Gamma", "Abe", "Music/", "g.mp3", 20);
    }

    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((TrackInfo) list.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        return s.toString().trim();
    }

    static void tap(MusicListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.musicListView);
        TrackInfo track = (TrackInfo) list.getAdapter().getItem(position);
        // Without registered info, ShadowMediaPlayer cannot prepare the source. The info is a
        // 60000 ms duration with no preparation delay, and one idle second then moves the preview
        // to 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getFilePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(MusicListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMp3sOutsideTheAppFolderWithUnknownArtistBlankAndCovers() throws Exception {
        song("Beta", "<unknown>", "Music/", "b.mp3", 20);
        song("Alpha", "Zed", "Music/", "a.mp3", 10);
        song("Mine", "Me", "Music/ToBejashBekhoun/", "me.mp3", 30);
        song("Ogg", "Ann", "Music/", "o.ogg", 40);
        MusicListActivity activity = open().get();
        ListView list = activity.findViewById(R.id.musicListView);
        // Only the two .mp3 rows outside the app's own folder are listed, in artist order. The
        // "<unknown>" artist shows as blank text.
        assertEquals("Beta Alpha", rows(list));
        View row = list.getChildAt(0);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listEmptyTextView).getVisibility());

        // With the files there, Alpha's embedded picture replaces the default art; Beta has none.
        File beta = new File(((TrackInfo) list.getAdapter().getItem(0)).getFilePath());
        // Both tracks share the Music/ directory, so creating it once covers the second copy.
        beta.getParentFile().mkdirs();
        AppFixtures.copyFixture("song.mp3", beta);
        File alpha = AppFixtures.copyFixture("song.mp3", new File(((TrackInfo) list.getAdapter().getItem(1)).getFilePath()));
        AppFixtures.addCover(alpha, Color.RED);
        list = open().get().findViewById(R.id.musicListView);
        ImageView alphaArt = list.getChildAt(1).findViewById(R.id.imageView);
        // Cover art loads off the main thread. This polls for up to about five seconds, idling the
        // looper so the result can reach the view.
        for (int i = 0; i < 500 && shadowOf(alphaArt.getDrawable()).getCreatedFromResId() == R.drawable.def_art_xlarge; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Color.RED, ((BitmapDrawable) alphaArt.getDrawable()).getBitmap().getPixel(0, 0));
        ImageView betaArt = list.getChildAt(0).findViewById(R.id.imageView);
        assertEquals(R.drawable.def_art_xlarge, shadowOf(betaArt.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showsTheEmptyTextWithoutSongs() {
        song("Ogg", "Ann", "Music/", "o.ogg", 40);
        MusicListActivity activity = open().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.musicListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listEmptyTextView).getVisibility());
        // With no rows, the empty text shows and the search button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchButton).getVisibility());
    }

    @Test
    public void searchFiltersAndClosesOnEmptySubmitOrClose() {
        threeSongs();
        MusicListActivity activity = open().get();
        ListView list = activity.findViewById(R.id.musicListView);
        View bar = activity.findViewById(R.id.searchInterface);
        EditText box = activity.findViewById(R.id.editText);
        activity.findViewById(R.id.searchButton).performClick();
        // Matching ignores case and checks the title here and the artist with "zed" below.
        box.setText("GAM");
        assertEquals("Gamma", rows(list));
        // Row 0 of the filtered adapter is Gamma, so the tap plays the filtered row and not the
        // first row of the full list.
        tap(activity, 0);
        assertEquals("Gamma", text(activity, R.id.musicTitleInfo));
        // Submitting with text leaves the bar in place. Submitting while empty slides it off to
        // the left.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, bar.getTranslationX(), 0f);
        box.setText("");
        assertEquals("Beta Gamma Alpha", rows(list));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getTranslationX() < 0);
        activity.findViewById(R.id.searchButton).performClick();
        box.setText("zed");
        assertEquals("Alpha", rows(list));
        box.setText("xyz");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listEmptyTextView).getVisibility());
        // The close button hides the bar, clears the text and restores all three rows along with
        // the hidden empty text.
        activity.findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.getTranslationX() < 0);
        assertEquals("", box.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.listEmptyTextView).getVisibility());
    }

    @Test
    public void sortsByArtistTitleAndDateAndKeepsTheChoice() {
        threeSongs();
        ActivityController<MusicListActivity> controller = open();
        MusicListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.musicListView);
        assertEquals("Beta Gamma Alpha", rows(list));
        shadowOf(activity).clickMenuItem(R.id.sort_by_title);
        assertEquals("Alpha Beta Gamma", rows(list));
        shadowOf(activity).clickMenuItem(R.id.sort_by_artist);
        assertEquals("Beta Gamma Alpha", rows(list));
        shadowOf(activity).clickMenuItem(R.id.sort_by_date);
        assertEquals("Alpha Gamma Beta", rows(list));
        // The chosen order is kept across a full destroy and applies to the next screen opened.
        controller.pause().stop().destroy();
        assertEquals("Alpha Gamma Beta", rows((ListView) open().get().findViewById(R.id.musicListView)));
    }

    @Test
    public void tapPlaysWithInfoPanelCallPausesAndBackStepsOut() {
        threeSongs();
        MusicListActivity activity = open().get();
        // In the default artist order, position 1 is Gamma.
        tap(activity, 1);
        assertTrue(MusicListActivity.mediaPlayer.isPlaying());
        assertEquals("Gamma", text(activity, R.id.musicTitleInfo));
        assertEquals("Abe", text(activity, R.id.musicArtistInfo));
        assertEquals(0f, activity.findViewById(R.id.musicInfoView).getTranslationY(), 0f);
        SeekBar seek = activity.findViewById(R.id.seekBar);
        assertEquals(60000, seek.getMax());
        assertEquals(1000, seek.getProgress());
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the preview and the return to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicListActivity.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicListActivity.mediaPlayer.isPlaying());

        activity.findViewById(R.id.searchButton).performClick();
        // The first back only closes the search bar and keeps playing. The second stops the
        // preview and slides the info panel down, after which a call no longer resumes it. The
        // third finishes the screen and clears the static player.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.searchInterface).getTranslationX() < 0);
        assertTrue(MusicListActivity.mediaPlayer.isPlaying());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MusicListActivity.mediaPlayer.isPlaying());
        assertTrue(activity.findViewById(R.id.musicInfoView).getTranslationY() > 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MusicListActivity.mediaPlayer.isPlaying());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(MusicListActivity.mediaPlayer);
    }

    @Test
    public void recreatingTheScreenReleasesThePlayingPreview() {
        threeSongs();
        ActivityController<MusicListActivity> controller = open();
        tap(controller.get(), 0);
        MediaPlayer playing = MusicListActivity.mediaPlayer;
        // Recreating tears down the old instance, and the player it was using must reach the END
        // state, meaning it was released.
        controller.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }
}

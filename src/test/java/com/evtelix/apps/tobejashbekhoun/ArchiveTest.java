/*
 * Drives ArchiveActivity over real MP3 copies in the external ToBejashBekhoun folder, registered
 * through ShadowMediaScanner with fixed dates. Setup launches MainActivity with permissions, holds
 * background tasks and gives every media source a 3000 ms duration before opening the archive. One
 * test covers order, sorting, search, playback and seeking. The other follows a track through
 * sharing, a failed edit, a renaming edit, reopening in edit mode, and deletion.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    private List<Runnable> jobs;
    private final File dir = new File(Environment.getExternalStorageDirectory(), "ToBejashBekhoun");
    private ArchiveActivity archive;
    private ListView list;

    @Before
    public void savedTracks() throws Exception {
        AppFixtures.launchMain(true);
        ShadowMediaScanner.MediaHost.install();
        // Held so the save started from SaveActivity runs only when the test calls runHeldTask.
        jobs = AppFixtures.holdTasks();
        // Any data source a MediaPlayer opens reports 3000 ms, which the seek bar later takes as
        // its maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The dates give the newest-first order Alpha (1700000300), Gamma (1700000200), Beta
        // (1700000100).
        track(dir, "Alpha", "Zed", 1700000300);
        track(dir, "Beta", "Amy", 1700000100);
        track(dir, "Gamma", "Kim", 1700000200);
        // The newest file, but it sits in Music rather than the archive folder, so it must never
        // appear in the list.
        track(new File(Environment.getExternalStorageDirectory(), "Music"), "Other", "Bob", 1700000400);
        open(null);
    }

    private static void track(File folder, String title, String artist, long date) throws Exception {
        folder.mkdirs();
        // Named "artist - title.mp3", the same pattern the edit test expects for the renamed file.
        File file = AppFixtures.copyFixture("song.mp3", new File(folder, artist + " - " + title + ".mp3"));
        ShadowMediaScanner.addTrack(file.getPath(), title, artist, date);
    }

    private void open(Intent intent) {
        archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        list = archive.findViewById(R.id.musicListView);
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((TrackInfo) list.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        return titles.toString().trim();
    }

    private String rowTitle(File file) {
        try (Cursor row = archive.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title"}, "_data=?", new String[]{file.getPath()}, null)) {
            // null when the media store has no row for the path, as after a rename or delete.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void listsSavedTracksNewestFirstSortsSearchesPlaysAndSeeks() {
        assertEquals("Alpha Gamma Beta", titles());
        shadowOf(archive).clickMenuItem(R.id.sort_by_title);
        assertEquals("Alpha Beta Gamma", titles());
        shadowOf(archive).clickMenuItem(R.id.sort_by_artist);
        // By artist: Amy (Beta), Kim (Gamma), Zed (Alpha).
        assertEquals("Beta Gamma Alpha", titles());
        shadowOf(archive).clickMenuItem(R.id.sort_by_date);
        assertEquals("Alpha Gamma Beta", titles());

        archive.findViewById(R.id.searchButton).performClick();
        EditText search = archive.findViewById(R.id.editText);
        // The upper-case query still finds artist Kim, so the search ignores case.
        search.setText("KI");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Gamma", titles());
        archive.findViewById(R.id.closeButton).performClick();
        assertEquals("Alpha Gamma Beta", titles());

        // Position 1 in date order is Gamma by Kim.
        list.performItemClick(null, 1, 1);
        assertEquals("Gamma", ((TextView) archive.findViewById(R.id.musicTitleInfo)).getText().toString());
        assertEquals("Kim", ((TextView) archive.findViewById(R.id.musicArtistInfo)).getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(archive, "mediaPlayer");
        SeekBar seekBar = archive.findViewById(R.id.seekBar);
        assertTrue(player.isPlaying());
        assertEquals(3000, seekBar.getMax());
        // Back while a track plays stops playback, and the seek below starts it again.
        archive.onBackPressed();
        assertFalse(player.isPlaying());
        // A user seek to 1500 ms resumes playback from there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(player.isPlaying());
        // One second of looper time lets posted progress updates run, moving the bar on from 1500
        // to the player's current position.
        shadowOf(archive.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 1500);
        assertEquals(player.getCurrentPosition(), seekBar.getProgress());
    }

    @Test
    public void sharesEditsWithoutMixingAndDeletes() throws Exception {
        File alpha = new File(dir, "Zed - Alpha.mp3");
        list.performItemClick(null, 0, 0);
        archive.findViewById(R.id.shareImageButton).performClick();
        Intent chooser = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream points at the track's own file.
        assertEquals(alpha, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

        archive.findViewById(R.id.editImageButton).performClick();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shadowOf(archive).getNextStartedActivity())
                .setup().get();
        EditText title = save.findViewById(R.id.titleEditText);
        assertEquals("Alpha", title.getText().toString());
        assertEquals("Zed", ((EditText) save.findViewById(R.id.artistEditText)).getText().toString());
        // A name too long for the file system leaves the track as it was and says so.
        title.setText("x".repeat(300));
        save.findViewById(R.id.saveFinaleButton).performClick();
        // Runs the queued save, which fails on the overlong name.
        AppFixtures.runHeldTask();
        assertEquals(SaveTest.SAVE_FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(alpha.exists());
        // Both the file and its media store title are unchanged.
        assertEquals("Alpha", rowTitle(alpha));

        // The slash is kept in the tag but becomes an underscore in the file name, as omega below
        // shows.
        title.setText("Omega/Live");
        save.findViewById(R.id.saveFinaleButton).performClick();
        // Exactly one job is queued, so the failed attempt left nothing behind.
        assertEquals(1, jobs.size());
        AppFixtures.runHeldTask();

        File omega = new File(dir, "Zed - Omega_Live.mp3");
        assertFalse(alpha.exists());
        // No mix file is written, so editing tags does not mix again.
        assertFalse(new File(MainActivity.mixPath).exists());
        MP3File mp3 = (MP3File) AudioFileIO.read(omega);
        Tag tag = mp3.getTag();
        assertEquals("Omega/Live", tag.getFirst(FieldKey.TITLE));
        assertEquals("Zed", tag.getFirst(FieldKey.ARTIST));
        // Same frame count as Gamma, an untouched copy of the same song fixture, so the audio
        // frames survive the tag rewrite.
        assertEquals(((MP3File) AudioFileIO.read(new File(dir, "Kim - Gamma.mp3"))).getMP3AudioHeader().getNumberOfFrames(),
                mp3.getMP3AudioHeader().getNumberOfFrames());
        // The media store row moved from the old path to the new one.
        assertNull(rowTitle(alpha));
        assertEquals("Omega/Live", rowTitle(omega));

        // SaveActivity returns to the archive with the edit-mode flag set.
        Intent back = shadowOf(save).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_EDIT_MODE", false));
        open(back);
        // The renamed track leads, ahead of Gamma and Beta.
        assertEquals("Omega/Live Gamma Beta", titles());
        list.performItemClick(null, 0, 0);
        archive.findViewById(R.id.deleteImageButton).performClick();
        // Confirms the delete dialog, and idling the looper lets its posted work finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(omega.exists());
        assertNull(rowTitle(omega));
        assertEquals("Gamma Beta", titles());
        // Back in edit mode opens the main screen and closes this one, whose player is gone.
        archive.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(archive).getNextStartedActivity().getComponent().getClassName());
        assertTrue(archive.isFinishing());
    }
}

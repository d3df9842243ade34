/*
 * Drives SaveActivity through Robolectric. AppFixtures holds background jobs in the jobs list, and
 * each job runs only when a test calls runHeldTask, so the assertions can check state between
 * steps. open builds the activity from an Intent that carries a bitrate of 128 and a VBR flag.
 * shown reads back the Bitmap that an ImageView displays. The first test runs the save path from
 * the prefilled fields through a refused save, a successful save, the archive screen and a reopen;
 * the second feeds three tilted photos through the picker and the crop screen.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.soundcloud.android.crop.CropImageActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    static final String SAVE_FAILED = "ذخیره آهنگ انجام نشد.";
    private List<Runnable> jobs;

    @Before
    public void holdBackgroundWork() {
        // Runs before each test, so no background job runs unless a test pulls it with
        // AppFixtures.runHeldTask.
        jobs = AppFixtures.holdTasks();
    }

    private ActivityController<SaveActivity> open(boolean vbr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveActivity.class)
                .putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_BITRATE", 128)
                .putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_VBR", vbr);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void savesTaggedMp3AtChosenQualityThenOpensArchive() throws Exception {
        // The stored title must come out as 'My Song ' with its trailing space kept, with the
        // bracketed part and the ' - site.com' tail gone and each word capitalized; the artist
        // stays empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferenceFile", Context.MODE_PRIVATE).edit()
                .putString("originalMusicTitle", "my song (remix) - site.com").commit();
        AppFixtures.makeVocalPair(false);
        ActivityController<SaveActivity> controller = open(false);
        SaveActivity save = controller.get();
        EditText title = save.findViewById(R.id.titleEditText);
        EditText artist = save.findViewById(R.id.artistEditText);
        ImageView art = save.findViewById(R.id.mainArtWorkImageView);
        assertEquals("My Song ", title.getText().toString());
        assertEquals("", artist.getText().toString());

        List<Bitmap> covers = new ArrayList<>();
        // The buttons pattern1ImageButton to pattern10ImageButton are found by name. Each must set
        // a 450 by 450 cover that differs from every earlier one, so pattern 10 is the cover left
        // showing.
        for (int i = 1; i <= 10; i++) {
            save.findViewById(save.getResources().getIdentifier("pattern" + i + "ImageButton", "id",
                    save.getPackageName())).performClick();
            Bitmap cover = shown(art);
            assertEquals(450, cover.getWidth());
            assertEquals(450, cover.getHeight());
            for (Bitmap other : covers) {
                assertFalse("pattern " + i, cover.sameAs(other));
            }
            covers.add(cover);
        }

        // With an empty title the save must stop at a dialog before any work starts: the output
        // folder is never created and the held queue still has a single job.
        title.setText("");
        save.findViewById(R.id.saveFinaleButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        File dir = new File(Environment.getExternalStorageDirectory(), "ToBejashBekhoun");
        assertFalse(dir.exists());
        assertEquals(1, jobs.size());

        title.setText("Title");
        artist.setText("Artist");
        // With both names taken, the next free name is '02 Artist - Title.mp3', which is the file
        // read back below.
        dir.mkdirs();
        assertTrue(new File(dir, "Artist - Title.mp3").createNewFile());
        assertTrue(new File(dir, "01 Artist - Title.mp3").createNewFile());
        save.findViewById(R.id.saveFinaleButton).performClick();
        // Runs one held job, then idles the main looper in 500 ms steps, at most ten times (5 s),
        // until the bar's private progress field, read by reflection, reaches 100. A second held
        // job then runs before any checks.
        AppFixtures.runHeldTask();
        View bar = save.findViewById(R.id.savingProgressBar);
        for (int i = 0; i < 10 && (int) ReflectionHelpers.getField(bar, "progress") < 100; i++) {
            shadowOf(save.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(100, (int) ReflectionHelpers.getField(bar, "progress"));
        AppFixtures.runHeldTask();

        MP3File mp3 = (MP3File) AudioFileIO.read(new File(dir, "02 Artist - Title.mp3"));
        // The activity was opened with 128 and VBR off, so the file must be constant bitrate at
        // exactly 128 kbps.
        assertEquals(128, mp3.getMP3AudioHeader().getBitRateAsNumber());
        assertFalse(mp3.getMP3AudioHeader().isVariableBitRate());
        Tag tag = mp3.getTag();
        assertEquals("Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Title", tag.getFirst(FieldKey.ALBUM));
        byte[] png = tag.getFirstArtwork().getBinaryData();
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).sameAs(shown(art)));

        // Saving ends by starting ArchiveActivity with EXTRA_SAVE_NEW set. Its list built from
        // that Intent holds only the new track, not the two empty files made above.
        Intent next = shadowOf(save).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_SAVE_NEW", false));
        ListView list = Robolectric.buildActivity(ArchiveActivity.class, next).setup().get()
                .findViewById(R.id.musicListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Title", ((TrackInfo) list.getAdapter().getItem(0)).getTitle());

        // A second activity opened after the first stops must bring back 'Artist', remembered from
        // the save.
        controller.pause().stop();
        SaveActivity again = open(true).get();
        assertEquals("Artist", ((EditText) again.findViewById(R.id.artistEditText)).getText().toString());
        // The next held job must leave MainActivity.mixPath variable-bitrate, which matches this
        // opening's VBR extra.
        AppFixtures.runHeldTask();
        assertTrue(((MP3File) AudioFileIO.read(new File(MainActivity.mixPath))).getMP3AudioHeader().isVariableBitRate());

        // A name too long for the file system writes nothing, says so and gives the button back.
        ((EditText) again.findViewById(R.id.titleEditText)).setText("x".repeat(300));
        again.findViewById(R.id.saveFinaleButton).performClick();
        AppFixtures.runHeldTask();
        assertEquals(SAVE_FAILED, ShadowToast.getTextOfLatestToast());
        assertTrue(again.findViewById(R.id.saveFinaleButton).isEnabled());
        // The two placeholders plus the 02 file, so the failed save left no partial file behind.
        assertEquals(3, dir.list().length);
    }

    /**
     * Three rounds pick a photo whose EXIF asks for a turn of 90, 180 and 270 degrees. Round 1
     * shoots with the camera and the others use the gallery, and each picture passes through the
     * crop screen.
     */
    @Test
    public void pickedPictureIsCroppedAndTurnedByItsExifOrientation() throws Exception {
        AppFixtures.launchMain(true);
        // MediaHost lets the EXTRA_OUTPUT Uri resolve to a file path, and the fake camera makes
        // the chooser offer a capture Intent.
        ShadowMediaScanner.MediaHost.install();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        SaveActivity save = open(false).get();
        int[] orientations = {ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_ROTATE_270};
        int[] topLeft = {Color.BLUE, Color.WHITE, Color.GREEN};
        for (int round = 0; round < 3; round++) {
            save.findViewById(R.id.pickImageButton).performClick();
            Intent chooser = shadowOf(save).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
            assertEquals("image/*", gallery.getType());
            Intent shoot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals("camera.app", shoot.getPackage());
            boolean fromCamera = round == 1;
            File photo = new File(save.getCacheDir(), "picked.jpg");
            if (fromCamera) {
                // A camera writes to the EXTRA_OUTPUT Uri, whose _data column names the file. The
                // photo goes there, and the result carries no data Intent.
                Uri shot = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (Cursor row = save.getContentResolver().query(shot, new String[]{"_data"}, null, null, null)) {
                    row.moveToFirst();
                    photo = new File(row.getString(0));
                }
            }
            writePhoto(photo, orientations[round]);
            shadowOf(save).receiveResult(chooser, Activity.RESULT_OK,
                    fromCamera ? null : new Intent().setData(Uri.fromFile(photo)));
            Intent cropRequest = shadowOf(save).getNextStartedActivityForResult().intent;
            // Only create runs. The result code and Intent it set are handed back to SaveActivity
            // as the crop result.
            Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).create().get();
            shadowOf(save).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
            int pixel = shown((ImageView) save.findViewById(R.id.mainArtWorkImageView)).getPixel(40, 40);
            // Turning the writePhoto square 90 degrees clockwise brings blue (bottom left) to the
            // top left, 180 brings white, and 270 brings green. The mask keeps only the top bit of
            // each channel, so JPEG and scaling noise pass: 0xFF0A05F0 & 0x808080 is 0x000080, the
            // same as pure blue.
            assertEquals("round " + round, topLeft[round] & 0x808080, pixel & 0x808080);
        }
    }

    /** 300x200, black side strips around a square of red, green / blue, white quarters. */
    private static void writePhoto(File file, int orientation) throws Exception {
        // The square spans x 50..250 over the full height. q % 2 picks the 100 px column and q / 2
        // the row, so q = 3 (white) fills x 150..250, y 100..200.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        int[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int q = 0; q < 4; q++) {
            paint.setColor(quarters[q]);
            canvas.drawRect(50 + q % 2 * 100, q / 2 * 100, 150 + q % 2 * 100, 100 + q / 2 * 100, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Bitmap.compress writes no EXIF, so the orientation tag is added afterwards; the pixels
        // themselves stay unturned.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }
}

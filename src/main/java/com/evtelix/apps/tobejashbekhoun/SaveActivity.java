/*
 * Lets the user name, tag and pick cover art for a mix, then writes it as an MP3 into the
 * ToBejashBekhoun folder on external storage. For a new save, onCreate starts MixTask, which runs
 * the native saveFinalMix on MainActivity's paths. If save is pressed while that still runs,
 * savePending is set and getFinalProgress is polled, and MixTask's onPostExecute then starts
 * SaveTask. In edit mode no mix runs, and SaveTask renames the existing file instead of copying
 * the mix. SaveTask picks a free file name, writes the tags and the rendered cover, waits for the
 * media scan and opens ArchiveActivity. The chosen pattern is stored in shared preferences in both
 * modes; the artist and the cropped photo are stored only outside edit mode.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SaveActivity extends AppCompatActivity {

    /**
     * Request code for the image picker chooser. Crop results come back under Crop.REQUEST_CROP,
     * so this value must stay different from it.
     */
    public final int pickImageRequestCode = 44;
    /**
     * Kept in step with the artist field by its text watcher; it feeds the file name, the tags and
     * the cover text.
     */
    private String artist = "";
    /**
     * Like artist, it follows its edit field; a save starts only if at least one of the two is
     * non-empty.
     */
    private String title = "";
    /**
     * Path of the file being edited, set only in edit mode from the intent. SaveTask uses it to
     * move that file aside and to find its media store row.
     */
    private String musicFilePath;
    /**
     * Set when save is pressed while MixTask is still running, so that MixTask's onPostExecute
     * starts SaveTask once the mix exists.
     */
    private boolean savePending = false;
    /**
     * The rendered cover shown in the preview and written into the MP3 tags; updatePreview
     * rebuilds it on every pattern, text or image change.
     */
    private Bitmap outputBitmap;
    /**
     * The picked photo, or the bundled default art, before any pattern is drawn over it.
     */
    private Bitmap artwork;
    private AlertDialog.Builder dialogBuilder;
    /**
     * File URI the camera apps are told to write to; it becomes the crop source when the pick
     * result counts as a camera result.
     */
    private Uri captureUri;
    /**
     * URI of the cropped image. Only this URI is written to preferences in onStop, so a crop that
     * never finished leaves the old saved photo in place.
     */
    private Uri photoUri = null;
    private Uri outputUri;
    private ToBejashBekhounApplication app;
    /**
     * Selected cover layout, 1 to 10; updatePreview maps each value to a renderer style and
     * decides whether text is drawn.
     */
    private int pattern = 1;
    /**
     * The media scanner callback sets scanCompleted, and the polling runnable in
     * SaveTask.onPostExecute reads it. needsButtonReset makes onResume re-enable the save button
     * after the user comes back from the archive.
     */
    private boolean editMode = false, scanCompleted = false, needsButtonReset = false;

    private ImageView artworkView;
    private AppCompatEditText artistEdit;
    private AppCompatEditText titleEdit;
    private ImageButton pickImageButton;
    private Button saveButton;
    private CircleProgressBar progressBar;
    private ImageButton
            pattern1Button,
            pattern2Button,
            pattern3Button,
            pattern4Button,
            pattern5Button,
            pattern6Button,
            pattern7Button,
            pattern8Button,
            pattern9Button,
            pattern10Button;

    /**
     * Created once in onCreate and executed only for a new save, so its status stays PENDING in
     * edit mode.
     */
    private MixTask mixTask;
    /**
     * Replaced by a fresh instance for every save attempt.
     */
    private SaveTask saveTask;
    /**
     * Encoder settings taken from the launching intent, defaulting to 320 and false, and passed
     * straight to the native mix call.
     */
    private int bitrate;
    private boolean vbr;
    // For GA
    private Tracker tracker;

    static {
        // Loads the native library that backs the three native methods below, once, when the class
        // is first loaded.
        System.loadLibrary("AudioProcessingCore");
    }

    // Native Methods
    private native void saveFinalMix(String pureMusic, String backMusic, String frontMusic, int bitrate, boolean vbr);
    /**
     * Polled every 500 ms by startProgressPolling; a value of 100 or more ends the polling.
     */
    private native int getFinalProgress();
    /**
     * Called from onBackPressed as well as cancelling MixTask, so the native side receives its own
     * stop request.
     */
    private native void cancelSaving();

    // the task to mix music in background
    public class MixTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Blocks this worker thread until the native call returns; in a new save, SaveTask
            // later copies the result found at MainActivity.mixPath.
            saveFinalMix(MainActivity.mixPath, MainActivity.recordPcmPath, MainActivity.recordWavPath, bitrate, vbr);
            return null;
        }

        @Override
        protected void onPostExecute(Void dummyData) {
            // The save is chained here only if the user already pressed save. Otherwise the save
            // button's handler finds the task no longer running and starts SaveTask itself.
            if (savePending) {
                saveTask = new SaveTask();
                saveTask.execute();
            }
        }
    }

    /**
     * Writes the file on a worker thread, then, back on the main thread, waits for the media scan
     * before opening the archive.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        /** Set when the file could not be written or moved. onPostExecute then says so. */
        private boolean failed = false;

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: artist "A" with title "B" gives "A - B", artist "A" alone gives "A", and
            // title "B" alone gives "B". Both empty cannot reach here, because the save button
            // shows a dialog instead.
            String newMusicTitle;
            if (!artist.isEmpty() && !title.isEmpty())
                newMusicTitle = artist + " - " + title;
            else if (title.isEmpty())
                newMusicTitle = artist;
            else
                newMusicTitle = title;
            // A slash would point into a subfolder, so the file name gets "_" in its place. The tags
            // keep the slash.
            newMusicTitle = newMusicTitle.replace('/', '_');
            String newFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/ToBejashBekhoun/";
            File dir = new File(newFilePath);
            // Created on the first save; its parent is the storage root, so a single mkdir level
            // is enough.
            if (!dir.exists())
                dir.mkdir();
            // The old file is moved to a fixed temporary name first. That way, keeping the same
            // name is not seen as a collision below and bumped to "01 ...". A file that cannot be
            // moved stays where it is, and nothing is saved.
            if (editMode) { // if we were in edit mode, move the main file aside
                File fileInEditMode = new File(musicFilePath);
                File temp = new File(newFilePath + "fileIsInEditMode.mp3");
                failed = !fileInEditMode.renameTo(temp);
                if (failed)
                    return null;
                fileInEditMode.delete();
            }
            newFilePath = newFilePath + newMusicTitle + ".mp3";
            File newFile = new File(newFilePath);
            int appendix = 1;
            while (newFile.exists()) { // avoid overwrite
                // Example: if "A - B.mp3" exists, the loop tries "01 A - B.mp3", then "02 A -
                // B.mp3" and so on, with no padding from 10 up, as in "10 A - B.mp3".
                String appendixString = (appendix < 10) ? "0" + appendix : appendix + "";
                newFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/ToBejashBekhoun/" + appendixString + " " + newMusicTitle + ".mp3";
                newFile = new File(newFilePath);
                appendix++;
            }
            // A new save copies rather than moves the mix, so the file at MainActivity.mixPath
            // stays in place; copyFile removes a partial output on failure.
            if (!editMode) // if we were NOT in edit mode
                failed = !copyFile(MainActivity.mixPath, newFilePath);
            else {
                File source = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/ToBejashBekhoun/" + "fileIsInEditMode.mp3");
                // Moves the temporary file to its final name, so the old audio is kept but
                // renamed. If that fails, it goes back under its old name and keeps its media
                // store row; otherwise the row is removed so the scan creates a fresh one.
                failed = !source.renameTo(new File(newFilePath)); // rename in edit mode
                if (failed)
                    source.renameTo(new File(musicFilePath));
                else {
                    source.delete();
                    // delete the old media store entry
                    getContentResolver().delete(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media.DATA + "=?", new String[]{musicFilePath});
                }
            }
            if (failed)
                return null;
            // Tags go into the file at its final path before the scan starts, so the scanner reads
            // the new title, artist and cover.
            Mp3TagWriter.writeTags(getApplicationContext(), newFilePath, outputBitmap, title, artist);
            // The scan is asynchronous. Its callback only sets scanCompleted, which onPostExecute
            // polls, so the archive opens only after the scanner has reported back.
            MediaScannerConnection.scanFile(
                    SaveActivity.this.getApplicationContext(),
                    new String[]{newFile.getPath()},
                    null,
                    new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            scanCompleted = true;
                        }
                    });
            return null;
        }

        @Override
        protected void onPostExecute(Void dummyData) {
            if (failed) { // nothing was saved: say so and let the user try again
                Toast.makeText(SaveActivity.this, "\u0630\u062e\u06cc\u0631\u0647 \u0622\u0647\u0646\u06af \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f.", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                saveButton.setAlpha(1);
                saveButton.setEnabled(true);
                return;
            }
            // The handler is created here on the main thread, so each delayed retry below also
            // runs there and may touch the views.
            final Handler handler = new Handler();
            // onPostExecute already runs on the main thread, so runOnUiThread runs this at once.
            // The runnable then re-posts itself every 500 ms until the scan callback has fired.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanCompleted) {
                        scanCompleted = false;
                        Intent archiveIntent = new Intent(getApplicationContext(), ArchiveActivity.class);
                        // onResume restores the save button when the user returns from the
                        // archive.
                        needsButtonReset = true;
                        // The extra tells ArchiveActivity whether this was an edit or a new save.
                        if (editMode)
                            archiveIntent.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_EDIT_MODE", true);
                        else
                            archiveIntent.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_SAVE_NEW", true);
                        startActivity(archiveIntent);
                        progressBar.setVisibility(View.INVISIBLE);
                    } else
                        handler.postDelayed(this, 500);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The default handler finishes the activity; the cleanup below still runs in this same
        // call.
        super.onBackPressed();
        artwork.recycle();
        // Cancelling MixTask means its onPostExecute does not run, so a pending save is not
        // chained. cancelSaving is the native side's own stop call.
        if (mixTask.getStatus() == AsyncTask.Status.RUNNING) { // if mix task is still running, cancel it!
            mixTask.cancel(true);
            cancelSaving(); // and cancel saving too
        }
        // A save in edit mode is not cancelled here and carries on in the background.
        if (saveTask.getStatus() == AsyncTask.Status.RUNNING && !editMode) // if save task is still running (not edit mode), cancel it too
            saveTask.cancel(true);
    }

    /**
     * Copies in 1 KB chunks and returns whether the copy worked. A failure is printed, and what
     * was written is removed.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        // Both streams are closed by try-with-resources, also when reading or writing throws.
        try (InputStream in = new FileInputStream(new File(inputPath));
             OutputStream out = new FileOutputStream(new File(outputPath))) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the input, which ends the loop; each pass writes only
            // the len bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // This also runs when the input could not be opened; the output may then not exist,
            // and delete just returns false.
            new File(outputPath).delete();
            return false;
        }
    }

    /**
     * Handles both outcomes of a crop. On success the cropped file replaces artwork, is turned
     * upright from its EXIF data and is re-rendered. A result code other than the error one, such
     * as a cancel, changes nothing.
     */
    private void handleCropResult(int resultCode, Intent data) {
        // RESULT_ERROR carries an error whose message is shown as a toast.
        if (resultCode == RESULT_OK) {
            // photoUri must be set before fixOrientation runs, because fixOrientation reads the
            // EXIF tags from this URI's path.
            photoUri = Crop.getOutput(data);
            artwork = loadBitmap(photoUri);
            fixOrientation();
            updatePreview();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Crops into one fixed file in the app cache, so each crop overwrites the previous one.
     * asSquare forces a 1:1 crop, and the result arrives in onActivityResult under
     * Crop.REQUEST_CROP.
     */
    private void startCrop(Uri uri) {
        Crop.of(uri, Uri.fromFile(new File(getCacheDir(), "cropped")))
                .asSquare().start(this);
    }

    // pick Image!
    private void pickImage() {
        // Builds one chooser holding the gallery picker and each camera app that answers
        // ACTION_IMAGE_CAPTURE. Every camera intent is told to write to a new file in this folder.
        File imageFile = new File(
                Environment.getExternalStorageDirectory()
                        + File.separator
                        + "MyDir"
                        + File.separator);

        imageFile.mkdirs();

        // The current time in milliseconds keeps each capture file name distinct from earlier
        // ones.
        String fileName = "img_"+ System.currentTimeMillis()+".jpg";
        captureUri = Uri.fromFile(new File(imageFile, fileName));

        List<Intent> cameraIntents = new ArrayList<Intent>();

        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own explicit intent, so it shows as a separate entry in
        // the chooser with EXTRA_OUTPUT pointing at captureUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The gallery intent is the chooser's main target; the camera intents are added as extra
        // initial entries.
        final Intent chooserIntent = Intent.createChooser(galleryIntent,
                "\u0645\u0646\u0628\u0639 \u0639\u06a9\u0633 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                           cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, pickImageRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                final boolean isCamera;
                // A camera app that wrote to EXTRA_OUTPUT may return no data at all, and some
                // return an intent whose action is ACTION_IMAGE_CAPTURE; both count as camera. A
                // gallery result has a null action and carries its image in getData.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if (isCamera) {
                    outputUri = captureUri;
                } else {
                    outputUri = data == null ? null : data.getData();
                }
                // Every picked image goes through the crop step; the artwork changes only when the
                // crop result comes back.
                startCrop(outputUri);
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCropResult(resultCode, data);
            }
        } else if (requestCode == Crop.REQUEST_CROP) { // a crop error comes back with its own result code
            handleCropResult(resultCode, data);
        }
    }

    private void updatePreview() {
        // Patterns 1 and 2 draw styles 1 and 2 with text, and 3 and 4 draw the same two styles
        // without text. From 5 on, each odd pattern n draws style (n+1)/2 with text and the next
        // even one draws that style without, so 7 and 8 both use style 4. A stored value outside 1
        // to 10 keeps the previous outputBitmap.
        switch (pattern) {
            case 1:
                outputBitmap = CoverArtRenderer.render(1, this, artwork, artist, title);
                break;
            case 2:
                outputBitmap = CoverArtRenderer.render(2, this, artwork, artist, title);
                break;
            case 3:
                outputBitmap = CoverArtRenderer.render(1, this, artwork, "", "");
                break;
            case 4:
                outputBitmap = CoverArtRenderer.render(2, this, artwork, "", "");
                break;
            case 5:
                outputBitmap = CoverArtRenderer.render(3, this, artwork, artist, title);
                break;
            case 6:
                outputBitmap = CoverArtRenderer.render(3, this, artwork, "", "");
                break;
            case 7:
                outputBitmap = CoverArtRenderer.render(4, this, artwork, artist, title);
                break;
            case 8:
                outputBitmap = CoverArtRenderer.render(4, this, artwork, "", "");
                break;
            case 9:
                outputBitmap = CoverArtRenderer.render(5, this, artwork, artist, title);
                break;
            case 10:
                outputBitmap = CoverArtRenderer.render(5, this, artwork, "", "");
                break;
        }
        // This runs on every keystroke in either field, so each edit re-renders the whole cover.
        artworkView.setImageBitmap(outputBitmap);
    }

    private String buildTitleFromMusic() {
        String musicTitle = "";
        try {
            StringBuilder builder = new StringBuilder();
            musicTitle = MainActivity.originalMusicTitle.toLowerCase();
            // The .* is greedy, so "a (x) b (y)" loses everything from the first "(" to the last
            // ")", giving "a ".
            musicTitle = musicTitle.replaceAll("(\\[.*\\])|(\\(.*\\))|(-*)", ""); // remove anything specified with () and [] and -
            //removes www.website.com from song names
            musicTitle = musicTitle.replaceAll("(?:www\\.)?([a-z0-9\\-]+)" +
                            "(?:\\.[a-z\\.]+[\\/]?)", "");
            String words[] = musicTitle.split(" ");
            for (String word : words) {
                if (word.isEmpty())
                    continue; // skip gaps left by removed parts
                String first = word.substring(0, 1);
                first = first.toUpperCase();
                String rest = word.substring(1);
                builder.append(first + rest + " ");
            }
            musicTitle = builder.toString(); // convert StringBuilder to String
        } catch (Exception e) {
            e.printStackTrace();
            musicTitle = "";
        }
        return musicTitle;
    }

    /**
     * Reads the mode and encoder settings from the intent and the last artist, photo and pattern
     * from preferences. It then wires up the views, renders the first preview, and either starts
     * the mix for a new save or loads the edited file's tags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        app = (ToBejashBekhounApplication) getApplication();
        tracker = app.getTracker(); // GA tracker
        try {
            // getSupportActionBar can return null; the catch keeps that from stopping the screen
            // from opening.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent intent = getIntent();
        editMode = intent.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_EDIT_MODE", false); // determines whether we were in edit mode

        artworkView = (ImageView) findViewById(R.id.mainArtWorkImageView);
        artworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Button")
                                .setAction("PickPhoto" + "[resultView]")
                                .build()
                );
            }
        });

        bitrate = intent.getIntExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_BITRATE", 320);
        vbr = intent.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_VBR", false);
        SharedPreferences settings = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        artist = settings.getString("artist", "");
        // In edit mode, this suggestion and the saved artist are replaced from the intent further
        // down.
        title = buildTitleFromMusic();
        // Empty when no photo has ever been cropped, which makes the default art load below.
        String savedUri = settings.getString("userPhotoUri", "");
        pattern = settings.getInt("whatPatternUserPrefer", 1);

        // Text inputs
        titleEdit = (AppCompatEditText) findViewById(R.id.titleEditText);
        titleEdit.setTypeface(MainActivity.yekanTypeface);
        artistEdit = (AppCompatEditText) findViewById(R.id.artistEditText);
        artistEdit.setTypeface(MainActivity.yekanTypeface);
        // The watchers are not attached yet, so these setText calls do not re-render; the first
        // preview is drawn once all inputs are ready.
        artistEdit.setText(artist);
        titleEdit.setText(title);

        pickImageButton = (ImageButton) findViewById(R.id.pickImageButton);

        saveButton = (Button) findViewById(R.id.saveFinaleButton);
        saveButton.setTypeface(MainActivity.yekanTypeface);

        progressBar = (CircleProgressBar) findViewById(R.id.savingProgressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Dialog
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dialogBuilder.setMessage("\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0622\u0647\u0646\u06af \u0628\u0627\u06cc\u062f \u062d\u062f\u0627\u0642\u0644 \u06cc\u06a9\u06cc \u0627\u0632 \u0641\u06cc\u0644\u062f\u0647\u0627\u06cc \u0646\u0627\u0645 \u062e\u0648\u0627\u0646\u0646\u062f\u0647 \u06cc\u0627 \u0639\u0646\u0648\u0627\u0646 \u0622\u0647\u0646\u06af \u0648\u0627\u0631\u062f \u0634\u0648\u062f.");
        dialogBuilder.setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the dialog, focus moves to the artist field and the soft keyboard is
                // requested, so the missing name can be typed at once.
                artistEdit.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(artistEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Implement text field listeners
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                title = titleEdit.getText().toString();
                updatePreview();
            }
        });
        artistEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                artist = artistEdit.getText().toString();
                updatePreview();
            }
        });

        // Implement button listeners
        pickImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickImage();

                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Button")
                                    .setAction("PickPhoto" + "[cam icon]")
                                    .build()
                    );
                }
            });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both fields empty, only the dialog is shown and no save starts.
                if (artist.isEmpty() && title.isEmpty()) {
                    dialogBuilder.show();
                } else {
                    // save new image and new title
                    saveButton.animate().alpha(0);
                    // Disabled so a second tap cannot start another SaveTask; it is re-enabled
                    // when a save fails, or by onResume after the archive.
                    saveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // Keeps the screen on while a save may still be running.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // In edit mode mixTask was never executed, so its status is PENDING and this
                    // goes straight to the save. The bar shows percentage text only while waiting
                    // for the mix.
                    if (mixTask.getStatus() == AsyncTask.Status.RUNNING) {
                        savePending = true;
                        startProgressPolling();
                    } else {
                        progressBar.setShowProgressText(false);
                        // A fresh task each time, because an AsyncTask instance can be executed
                        // only once.
                        saveTask = new SaveTask();
                        saveTask.execute();
                    }
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Selected Pattern")
                                    .setAction("" + pattern)
                                    .build()
                    );
                }
            }
        });

        //Setting listeners on pattern buttons
        pattern1Button = (ImageButton) findViewById(R.id.pattern1ImageButton);
        pattern2Button = (ImageButton) findViewById(R.id.pattern2ImageButton);
        pattern3Button = (ImageButton) findViewById(R.id.pattern3ImageButton);
        pattern4Button = (ImageButton) findViewById(R.id.pattern4ImageButton);
        pattern5Button = (ImageButton) findViewById(R.id.pattern5ImageButton);
        pattern6Button = (ImageButton) findViewById(R.id.pattern6ImageButton);
        pattern7Button = (ImageButton) findViewById(R.id.pattern7ImageButton);
        pattern8Button = (ImageButton) findViewById(R.id.pattern8ImageButton);
        pattern9Button = (ImageButton) findViewById(R.id.pattern9ImageButton);
        pattern10Button = (ImageButton) findViewById(R.id.pattern10ImageButton);
        // Setting Listeners
        pattern1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each pattern button only sets pattern and re-renders; onStop stores the choice
                // as the next default.
                pattern = 1;
                updatePreview();
            }
        });
        pattern2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 2;
                updatePreview();
            }
        });
        pattern3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 3;
                updatePreview();
            }
        });
        pattern4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 4;
                updatePreview();
            }
        });
        pattern5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 5;
                updatePreview();
            }
        });
        pattern6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 6;
                updatePreview();
            }
        });
        pattern7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 7;
                updatePreview();
            }
        });
        pattern8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 8;
                updatePreview();
            }
        });
        pattern9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 9;
                updatePreview();
            }
        });
        pattern10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pattern = 10;
                updatePreview();
            }
        });

        // Bitmap! Art work pic
        if (savedUri.isEmpty() || editMode) {
            // In edit mode the saved photo is ignored and the default art is shown until the user
            // picks an image.
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.art_output);
        } else {
            try {
                photoUri = Uri.parse(savedUri);
                // loadBitmap already falls back to the default art when the read fails.
                artwork = loadBitmap(photoUri);
                fixOrientation();
            } catch (Exception e) {
                artwork = BitmapFactory.decodeResource(getResources(), R.drawable.art_output);
            }
        }
        // Draws the first preview, which needs artwork and pattern, both set above.
        updatePreview();

        // the mix task
        mixTask = new MixTask();
        if (!editMode)
            mixTask.execute();
        else { // if we were in edit mode, load the metadata and file path
            // The watchers are attached by now, so these setText calls reassign title and artist
            // and re-render the preview with the edited file's own tags.
            title = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_TITLE");
            titleEdit.setText(title);
            artist = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_ARTIST");
            artistEdit.setText(artist);
            musicFilePath = intent.getStringExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_FILE_PATH");
        }
        // Created but not executed, so onBackPressed can query its status before any save starts;
        // the save handler replaces it.
        saveTask = new SaveTask();
    }

    /**
     * Returns a new bitmap rotated by angle degrees. createBitmap with the matrix sizes the result
     * to the rotated bounds, so 90 or 270 degrees turn a 400x300 image into a 300x400 one.
     */
    public Bitmap rotateBitmap(Bitmap source, int angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Reads the full-size image through the content resolver. Any failure, such as a missing file,
     * gives the bundled default art instead of an exception.
     */
    public Bitmap loadBitmap(Uri uri) {
        Bitmap picture;
        try {
            picture = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            picture = BitmapFactory.decodeResource(getResources(), R.drawable.art_output);
        }
        return picture;
    }

    /**
     * Every tick, the first too, is posted to the handler created on the calling (main) thread,
     * the only one that may touch the bar. Polling stops at 100 or once the mix task is no longer
     * running.
     */
    public void startProgressPolling() {
        // Starts from 0, so the bar shows no value from an earlier run.
        progressBar.setProgress(0);
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // The mix task finishing also stops the polling; its onPostExecute then starts the
                // save.
                int progress = getFinalProgress();
                progressBar.setProgress(progress);
                if (progress < 100 && mixTask.getStatus() == AsyncTask.Status.RUNNING)
                    handler.postDelayed(this, 500);
            }
        });
    }

    /**
     * Reads the EXIF orientation from the file at photoUri's path and rotates artwork by 90, 180
     * or 270 degrees to match. Mirrored orientations and the normal one leave it unchanged. Any
     * failure, such as a path that is not a readable file, leaves artwork as loaded.
     */
    public void fixOrientation() {
        try {
            ExifInterface ei = new ExifInterface(photoUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    artwork = rotateBitmap(artwork, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    artwork = rotateBitmap(artwork, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    artwork = rotateBitmap(artwork, 270);
                    break;

            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needsButtonReset) {
            saveButton.setAlpha(1);
            saveButton.setEnabled(true);
            needsButtonReset = false;
        }
    }

    /**
     * Runs on every stop, including when the chooser, the cropper or the archive covers this
     * screen. In edit mode the artist and photo are left alone, so editing a file does not change
     * the defaults for new saves, but the pattern is stored in both modes.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences settings = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (!editMode) {
            editor.putString("artist", artist);
            if (photoUri != null)
                editor.putString("userPhotoUri", photoUri.toString());
        }
        editor.putInt("whatPatternUserPrefer", pattern);
        // Commit Changes! Save!
        editor.apply();
    }
}

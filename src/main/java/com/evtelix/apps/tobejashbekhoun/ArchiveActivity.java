/*
 * Lists the audio files in the device's media store whose paths contain the app's folder name, and
 * plays a tapped one in a panel that slides up from the bottom. From that panel the user can
 * share, edit or delete the track, and the list can also be searched and sorted. onCreate wires
 * every view and listener and loads the list once through loadMusicFiles into musicList, which
 * MusicListAdapter shows and filters. A tap sets currentMusic, which the share, edit, delete and
 * completion handlers all read, and calls playMusic, which starts a seek-bar update loop. One
 * MediaPlayer made in onCreate serves every handler until back at the top level releases it, and a
 * call-state listener, registered in onResume, pauses it while the phone rings.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.animation.Animator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Most fields are assigned in onCreate and read by the anonymous listeners set up there. The
 * boolean flags carry state between those listeners and the lifecycle callbacks.
 */
public class ArchiveActivity extends AppCompatActivity {
    /**
     * Lower-case text that each media path, also lowercased, must contain to be listed.
     */
    private String appFolderName;
    private SeekBar seekBar;
    private TelephonyManager telephonyManager;
    private ArchiveActivity.CallStateListener callStateListener;
    private MusicListAdapter musicAdapter;
    private ImageButton shareButton;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private AlertDialog.Builder dialogBuilder;
    private RelativeLayout.LayoutParams listLayoutParams;
    /**
     * Pixel height from the theme's actionBarSize, used as the list's top margin so rows start
     * below the toolbar.
     */
    private int actionBarHeight;
    private ListView musicListView;
    private Tracker analyticsTracker;
    private ToBejashBekhounApplication app;
    private LayoutInflater.Factory viewFactory;
    private MediaPlayer mediaPlayer;
    private ArrayList<TrackInfo> musicList;
    private EditText searchEditText;
    private LinearLayout searchInterface;
    private ImageButton searchButton;
    private ImageButton closeButton;
    private InputMethodManager inputMethodManager;
    /**
     * Track most recently tapped in the list. It stays null until the first tap, and the panel's
     * buttons only become reachable after that tap.
     */
    private TrackInfo currentMusic;
    private TextView titleView;
    private TextView artistView;
    private ViewGroup musicInfoView;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    /**
     * Set only when ringing paused a playing track, so the idle state resumes only that playback.
     */
    private boolean pausedByCall = false;
    private boolean musicInfoVisible = false;
    private boolean editMode = false;
    /**
     * Read from the launching intent; it only decides which analytics events onCreate sends.
     */
    private boolean saveNew = false;
    private boolean searchVisible = false;
    /**
     * Set by share when a track is playing. onPause then pauses, and the next onResume starts
     * playback again and clears it.
     */
    private boolean resumeOnResume = false;

    /**
     * Maps the media store's "<unknown>" artist, in any letter case, to an empty string, so
     * "<Unknown>" shows as blank. The artist must not be null, since equalsIgnoreCase is called on
     * it.
     */
    private String normalizeArtist(String artist) {
        return artist.equalsIgnoreCase("<unknown>") ? "" : artist;
    }

    /**
     * reset returns the shared player to the idle state, so a new source can be set whatever track
     * was loaded before. prepare blocks until the file is ready, and its IOException goes to the
     * caller. The completion listener is set again on each call.
     */
    private void playMusic(String musicFile) throws IOException {
        this.mediaPlayer.reset();
        this.mediaPlayer.setDataSource(musicFile);
        this.mediaPlayer.prepare();
        this.mediaPlayer.start();
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Rewind to the start so the track can be played again
                try {
                    ArchiveActivity.this.mediaPlayer.reset();
                    ArchiveActivity.this.mediaPlayer.setDataSource(ArchiveActivity.this.currentMusic.getFilePath());
                    ArchiveActivity.this.mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Duration is in milliseconds, so seek-bar progress equals playback position: a 3-minute
        // track gives a max of 180000.
        this.seekBar.setMax(this.mediaPlayer.getDuration());
        this.startProgressUpdates();
    }

    /**
     * Returns a new list each call; onCreate calls it once, so files added later only appear when
     * the screen is created again.
     */
    private ArrayList<TrackInfo> loadMusicFiles() {
        ContentResolver cr = this.getContentResolver();
        // The projection order fixes the indices read below: 0 title, 1 artist, 2 file path
        // (_data), 3 date_modified.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "artist", "_data", "date_modified"}, null, null, "LOWER(date_modified) DESC");
        ArrayList<TrackInfo> musicList = new ArrayList<>();
        // An empty result makes moveToFirst false, so the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                // Only files whose path contains the app's folder name are listed
                if (cursor.getString(2).toLowerCase().contains(this.appFolderName)) {
                    TrackInfo t = new TrackInfo(cursor.getString(0), this.normalizeArtist(cursor.getString(1)), cursor.getString(2));
                    t.setDateModified(cursor.getString(3));
                    musicList.add(t);
                }
            } while (cursor.moveToNext());
        }

        // Closed only after all rows are copied into TrackInfo objects, since the cursor cannot be
        // read once closed.
        cursor.close();
        return musicList;
    }

    /**
     * Clearing the text fires the TextWatcher in onCreate, which passes an empty query to the
     * adapter's filter.
     */
    private void hideSearch() {
        this.searchVisible = false;
        this.searchEditText.setText("");
        this.searchEditText.clearFocus();
        // A keyboard the user opened explicitly stays open.
        this.inputMethodManager.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Moves the bar left by the full screen width, the same offset onCreate uses for its
        // starting hidden position.
        this.searchInterface.animate().translationX(-this.screenWidth);
        // Brings back the search button that the search click faded to zero alpha.
        this.searchButton.animate().alpha(1.0F);
    }

    /**
     * The runnable runs once through runOnUiThread and then reposts itself every 1000 ms on the
     * handler while the player is playing. It stops as soon as the player is paused or null. Each
     * restart of playback therefore calls this method again: playMusic, the seek bar, onResume and
     * the idle call state all do.
     */
    public void startProgressUpdates() {
        final Handler handler = new Handler();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ArchiveActivity.this.mediaPlayer != null && ArchiveActivity.this.mediaPlayer.isPlaying()) {
                    ArchiveActivity.this.seekBar.setProgress(ArchiveActivity.this.mediaPlayer.getCurrentPosition());
                    handler.postDelayed(this, 1000L);
                }
            }
        });
    }

    /**
     * Drops the bottom margin that the show animation added, slides the panel down by its own
     * height, and pauses playback. Swipe, back, edit and delete all call it.
     */
    public void hideMusicInfo() {
        this.listLayoutParams.setMargins(0, this.actionBarHeight, 0, 0);
        this.musicListView.setLayoutParams(this.listLayoutParams);
        this.musicInfoView.animate().translationY(this.musicInfoView.getHeight());
        this.mediaPlayer.pause();
        this.musicInfoVisible = false;
    }

    /**
     * Back closes things in order: first the search bar, then the panel, and only then the screen
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (this.searchVisible) {
            this.hideSearch();
        } else if (this.musicInfoVisible) {
            this.hideMusicInfo();
        } else {
            if (!this.editMode) {
                super.onBackPressed();
            } else {
                // In edit mode back opens MainActivity rather than returning to the previous
                // screen, and this screen closes too, as its player is released below.
                Intent i = new Intent(this.getApplicationContext(), com.evtelix.apps.tobejashbekhoun.MainActivity.class);
                this.startActivity(i);
                this.finish();
            }

            // Runs after both ways of leaving. The call listener is removed as well, so call-state
            // callbacks no longer reach a player that is now null.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    /**
     * The player is created further down, before any listener that uses it can fire, and the list
     * is loaded only after the search views exist, because an empty list hides the search button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_archive);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        // Applies the custom typeface to the title of inflated menu item views
        this.viewFactory = new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                View temp = null;

                try {
                    // createView with a null prefix needs a fully qualified class name, which
                    // onCreateView below provides for the menu item view.
                    temp = LayoutInflater.from(context).createView(name, null, attrs);
                    final View createdView = temp;
                    // Posted because createView only builds the view itself; the title child is
                    // added by the inflater afterwards, so it can only be found on a later pass of
                    // the message loop.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) createdView.findViewById(R.id.title)).setTypeface(MainActivity.yekanTypeface, Typeface.NORMAL);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    temp = null;
                }

                return temp;
            }
        };
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.app = (ToBejashBekhounApplication) this.getApplication();
        this.analyticsTracker = this.app.getTracker();

        try {
            // Caught so that a failure here, such as a missing action bar, does not stop the rest
            // of onCreate.
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = this.getIntent();
        // Edit mode changes only what back does at the top level (see onBackPressed).
        this.editMode = intent.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_EDIT_MODE", false);
        this.saveNew = intent.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_SAVE_NEW", false);
        this.telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        this.callStateListener = new ArchiveActivity.CallStateListener();
        // Only the margins of these params change later.
        this.listLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Resolves the theme attribute to pixels. Index 0 is the only attribute asked for, and 0
        // is used if it cannot be resolved. recycle gives the array back to the theme.
        TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        this.actionBarHeight = (int) styledAttributes.getDimension(0, 0.0F);
        styledAttributes.recycle();
        // Lowercased once here so that loadMusicFiles can compare it with lowercased paths.
        this.appFolderName = "ToBejashBekhoun".toLowerCase();
        this.displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        this.titleView = (TextView) this.findViewById(R.id.musicTitleInfo);
        this.titleView.setTypeface(MainActivity.robotoBoldTypeface);
        this.artistView = (TextView) this.findViewById(R.id.musicArtistInfo);
        this.artistView.setTypeface(MainActivity.robotoRegularTypeface);
        this.musicInfoView = (ViewGroup) this.findViewById(R.id.musicInfoView);
        // The panel starts half a screen below its place. The first tap animates it to 0, and
        // hideMusicInfo later moves it down by its own height instead.
        this.musicInfoView.setTranslationY(this.displayMetrics.heightPixels / 2);
        // Swiping down on the info panel hides it
        this.musicInfoView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the touch-down, kept per gesture by this listener.
            float startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any move below the touch-down point hides the panel, so one drag may call
                // hideMusicInfo() several times.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    this.startY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() > this.startY) {
                    ArchiveActivity.this.hideMusicInfo();
                }

                // Returning true takes the whole gesture, so ACTION_MOVE events keep arriving and
                // touches do not reach views under the panel.
                return true;
            }
        });
        // One builder serves every delete; each show() builds and shows a new dialog from it.
        this.dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        this.dialogBuilder.setMessage("\u0622\u0647\u0646\u06af \u062e\u0648\u0627\u0646\u062f\u0647 \u0634\u062f\u0647 \u067e\u0627\u06a9 \u062e\u0648\u0627\u0647\u062f \u0634\u062f \u0622\u06cc\u0627 \u0645\u0637\u0645\u0626\u0646\u06cc\u062f\u061f");
        this.dialogBuilder.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pauses before the file under the player is removed. The media-store row is then
                // deleted by its exact path, and the adapter drops the track and redraws after the
                // panel hides.
                ArchiveActivity.this.mediaPlayer.pause();
                String filePath = ArchiveActivity.this.currentMusic.getFilePath();
                (new File(filePath)).delete();
                // The path is bound to the "?" placeholder, so characters in it need no escaping
                // and only rows with that exact _data match.
                ArchiveActivity.this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath});
                ArchiveActivity.this.musicAdapter.removeMusic(ArchiveActivity.this.currentMusic);
                ArchiveActivity.this.hideMusicInfo();
                ArchiveActivity.this.musicAdapter.notifyDataSetChanged();
                ArchiveActivity.this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Music Deleted").build());
            }
        });
        this.dialogBuilder.setNegativeButton("\u0646\u0647", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        this.shareButton = (ImageButton) this.findViewById(R.id.shareImageButton);
        this.editButton = (ImageButton) this.findViewById(R.id.editImageButton);
        this.deleteButton = (ImageButton) this.findViewById(R.id.deleteImageButton);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a track that is playing is marked for resuming; a paused one stays paused
                // after the chooser closes.
                if (ArchiveActivity.this.mediaPlayer.isPlaying()) {
                    ArchiveActivity.this.resumeOnResume = true;
                }

                Uri uri = Uri.parse("file:///" + ArchiveActivity.this.currentMusic.getFilePath());
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                ArchiveActivity.this.startActivity(Intent.createChooser(share, "\u0628\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0622\u0647\u0646\u06af"));
                // The call listener is dropped while the chooser is in front; onResume registers
                // it again.
                ArchiveActivity.this.telephonyManager.listen(ArchiveActivity.this.callStateListener, PhoneStateListener.LISTEN_NONE);
                ArchiveActivity.this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Share Music").build());
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SaveActivity receives the file path, title, artist and the edit flag.
                // hideMusicInfo pauses playback, and resumeOnResume is not set here, so playback
                // stays paused after returning.
                Intent i = new Intent(ArchiveActivity.this.getApplicationContext(), SaveActivity.class);
                i.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_FILE_PATH", ArchiveActivity.this.currentMusic.getFilePath());
                i.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_TITLE", ArchiveActivity.this.currentMusic.getTitle());
                i.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_ARTIST", ArchiveActivity.this.currentMusic.getArtist());
                i.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_EDIT_MODE", true);
                ArchiveActivity.this.startActivity(i);
                ArchiveActivity.this.hideMusicInfo();
                ArchiveActivity.this.telephonyManager.listen(ArchiveActivity.this.callStateListener, PhoneStateListener.LISTEN_NONE);
                ArchiveActivity.this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Edit Music Info").build());
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted here; the dialog's positive button does the work.
                ArchiveActivity.this.dialogBuilder.show();
            }
        });
        this.seekBar = (SeekBar) this.findViewById(R.id.seekBar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check skips the setProgress calls made by the update loop, which
                // would otherwise seek the player on every tick.
                if (fromUser) {
                    ArchiveActivity.this.mediaPlayer.seekTo(progress);
                    // Dragging while paused also starts playback and restarts the update loop,
                    // because the loop stopped when playback paused.
                    if (!ArchiveActivity.this.mediaPlayer.isPlaying()) {
                        ArchiveActivity.this.mediaPlayer.start();
                        ArchiveActivity.this.startProgressUpdates();
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This player lives until back at the top level releases it; every handler uses this one
        // instance.
        this.mediaPlayer = new MediaPlayer();
        this.searchEditText = (EditText) this.findViewById(R.id.editText);
        this.searchInterface = (LinearLayout) this.findViewById(R.id.searchInterface);
        this.screenWidth = this.displayMetrics.widthPixels;
        // The search bar starts one screen width to the left, off screen, until the search button
        // slides it to 0.
        this.searchInterface.setTranslationX(-this.screenWidth);
        this.searchButton = (ImageButton) this.findViewById(R.id.searchButton);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors hideSearch: flags the bar as open, slides it in, fades the button out
                // and asks for the keyboard.
                ArchiveActivity.this.searchVisible = true;
                ArchiveActivity.this.searchInterface.animate().translationX(0.0F);
                ArchiveActivity.this.searchEditText.requestFocus();
                ArchiveActivity.this.searchButton.animate().alpha(0.0F);
                ArchiveActivity.this.inputMethodManager.showSoftInput(ArchiveActivity.this.searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        this.closeButton = (ImageButton) this.findViewById(R.id.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArchiveActivity.this.hideSearch();
            }
        });
        this.musicListView = (ListView) this.findViewById(R.id.musicListView);
        this.musicListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        this.musicList = this.loadMusicFiles();
        // Only after a save: an empty list is reported as an error, otherwise the saved title, the
        // lyrics flag from ConvertingActivity and the track count go out. With 5 tracks, for
        // example, the count action is "5".
        if (this.saveNew) {
            if (this.musicList.isEmpty()) {
                this.analyticsTracker.send(new HitBuilders.ExceptionBuilder().setDescription("MediaStoreProblem: Music Not Saved!").build());
            } else {
                this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("New Music Saved").setAction(this.app.sharedTitle).setLabel("isLyricsAvailable: " + ConvertingActivity.lyricsAvailable).build());
                this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("User Tracks").setAction("" + this.musicList.size()).build());
            }
        }

        this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("PickPhoto[resultView]").build());
        TextView emptyTextView = (TextView) this.findViewById(R.id.listEmptyTextView);
        emptyTextView.setTypeface(MainActivity.yekanTypeface);
        if (!this.musicList.isEmpty()) {
            // INVISIBLE keeps the view's layout space. With an empty list the search button is
            // hidden instead.
            emptyTextView.setVisibility(View.INVISIBLE);
        } else {
            this.searchButton.setVisibility(View.INVISIBLE);
        }

        // The adapter gets the same list object and the empty-state view, so its changes are seen
        // through musicList.
        this.musicAdapter = new MusicListAdapter(this, R.layout.music_list_view, this.musicList, emptyTextView);
        this.musicListView.setAdapter(this.musicAdapter);
        this.musicListView.setFastScrollEnabled(true);
        this.musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position is used directly as an index into musicList.
                    ArchiveActivity.this.currentMusic = ArchiveActivity.this.musicList.get(i);
                    ArchiveActivity.this.playMusic(ArchiveActivity.this.currentMusic.getFilePath());
                    ArchiveActivity.this.titleView.setText(ArchiveActivity.this.currentMusic.getTitle());
                    ArchiveActivity.this.artistView.setText(ArchiveActivity.this.currentMusic.getArtist());
                    // A tap while the panel is already up only switches the track and labels,
                    // without animating.
                    if (!ArchiveActivity.this.musicInfoVisible) {
                        ArchiveActivity.this.musicInfoVisible = true;
                        // The listener stays attached to the panel's animator, so it also fires
                        // after hideMusicInfo slides the panel away. The musicInfoVisible check
                        // stops that end from adding the bottom margin back.
                        ArchiveActivity.this.musicInfoView.animate().translationY(0.0F).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Keep the list above the info panel once it is shown
                                if (ArchiveActivity.this.musicInfoVisible) {
                                    ArchiveActivity.this.listLayoutParams.setMargins(0, ArchiveActivity.this.actionBarHeight, 0, ArchiveActivity.this.musicInfoView.getHeight());
                                    ArchiveActivity.this.musicListView.setLayoutParams(ArchiveActivity.this.listLayoutParams);
                                }

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }
                } catch (Exception e) {
                    // Playback errors are ignored
                }

            }
        });
        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting an empty query closes the search bar; otherwise only the keyboard is
                // hidden and the filter stays.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search key with an empty field counts as closing the search.
                    if (ArchiveActivity.this.searchEditText.getText().toString().isEmpty()) {
                        ArchiveActivity.this.hideSearch();
                    } else {
                        ArchiveActivity.this.searchEditText.clearFocus();
                        ArchiveActivity.this.inputMethodManager.hideSoftInputFromWindow(ArchiveActivity.this.searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The field's full text is lowercased with the default locale and refilters the
                // adapter on every keystroke.
                String text = ArchiveActivity.this.searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                ArchiveActivity.this.musicAdapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_archive, menu);
        return true;
    }

    /**
     * Only the support library's menu item view is handled here. The inflater must first create
     * it; if that fails, the request falls through to super. When it succeeds and the factory
     * exists, the factory's own instance, whose title gets the custom typeface, is returned. Every
     * other name goes straight to super.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View v = null;
        // Overflow menu items are routed through the custom view factory
        if (name.contains("android.support.v7.view.menu.ListMenuItemView")) {
            LayoutInflater inflater = LayoutInflater.from(context);

            try {
                v = inflater.createView(name, null, attrs);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (v != null) {
                if (this.viewFactory != null) {
                    v = this.viewFactory.onCreateView(name, context, attrs);
                }

                return v;
            }
        }

        v = super.onCreateView(name, context, attrs);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three sort items return true, and any other item goes to the superclass for its
        // result.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.sort_by_date) {
            this.musicAdapter.sortByDate();
            // Scrolls back to the top after the reorder, so the first row of the new order is
            // shown.
            this.musicListView.setSelection(0);
            this.musicAdapter.sortByDate();
            this.musicListView.setSelection(0);
            this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Date").build());
        } else if (id == R.id.sort_by_artist) {
            this.musicAdapter.sortByArtist();
            this.musicListView.setSelection(0);
            this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Artist").build());
        } else if (id == R.id.sort_by_title) {
            this.musicAdapter.sortByTitle();
            this.musicListView.setSelection(0);
            this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Title").build());
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.resumeOnResume) {
            this.mediaPlayer.pause();
        }

    }

    /**
     * Adds nothing beyond the default restore, so fields such as currentMusic come from onCreate
     * again if the activity is recreated.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // It is registered on every resume because share, edit and back unregister it.
        this.telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Resumes only the playback that share marked, restarts the progress loop that stopped on
        // pause, and clears the flag so later resumes do nothing.
        if (this.resumeOnResume) {
            this.mediaPlayer.start();
            this.startProgressUpdates();
            this.resumeOnResume = false;
        }

    }

    /**
     * Saves no extra state of this screen beyond the default.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Pauses playback while the phone rings and resumes it when the call state returns to idle
    private class CallStateListener extends PhoneStateListener {
        /**
         * super is called first. The switch only acts on the idle and ringing states, and the
         * ringing case comes last, so it needs no break.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Only playback that ringing paused is resumed, never a track the user paused.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (ArchiveActivity.this.pausedByCall) {
                        ArchiveActivity.this.mediaPlayer.start();
                        ArchiveActivity.this.pausedByCall = false;
                        ArchiveActivity.this.startProgressUpdates();
                    }
                    break;
                // Other states, including an answered or outgoing call, leave playback unchanged.
                case TelephonyManager.CALL_STATE_RINGING:
                    // The flag is set only when something was actually playing, so a track the
                    // user had paused stays paused when the call ends.
                    if (ArchiveActivity.this.mediaPlayer.isPlaying()) {
                        ArchiveActivity.this.pausedByCall = true;
                        ArchiveActivity.this.mediaPlayer.pause();
                    }
            }

        }
    }
}

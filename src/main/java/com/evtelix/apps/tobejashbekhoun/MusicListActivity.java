/*
 * Lists the device's MP3 tracks from the media store, except those whose path contains the app's
 * own folder, and lets the user search, sort, preview and pick one for conversion. onCreate builds
 * every view and listener. A tapped row plays through playTrack and slides up an info panel with a
 * seek bar that startProgressUpdates refreshes each second. hideMusicInfo pauses playback and
 * slides the panel away. The select button hands the chosen track to ConvertingActivity. The
 * player lives in a static field; a call-state listener registered in onResume pauses it while a
 * call rings and resumes it when the line is idle. The sort choice and track count go to shared
 * preferences in onStop and are read back in onCreate.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MusicListActivity extends AppCompatActivity {
	/**
	 * Static, so other classes can reach it; onBackPressed releases it and sets it null, which is
	 * why startProgressUpdates checks for null.
	 */
	public static MediaPlayer mediaPlayer;
	private ArrayList<TrackInfo> musicList;
	private LayoutInflater.Factory layoutFactory;
	private String musicPath;
	/**
	 * Flipped by each tap on rmvLayout and sent to ConvertingActivity under the "dlr" extra.
	 */
	private boolean vocalRemovalDisabled = false;
	/**
	 * Set only when a ringing call paused a track that was playing, so an idle state resumes
	 * playback only in that case.
	 */
	private boolean pausedByCall = false;
	/**
	 * True while the info panel is up; it steers back handling, toast placement and the margin set
	 * when the slide-up animation ends.
	 */
	private boolean infoShown = false;
	private boolean searchOpen = false;
	private TelephonyManager telephonyManager;
	private CallStateListener phoneStateListener;
	/**
	 * One params object reused for the list: the top margin is always the action bar height, and
	 * the bottom margin is the panel height while it is up, or 0.
	 */
	private RelativeLayout.LayoutParams listLayoutParams;
	private int actionBarHeight;
	private ImageButton searchButton;
	private ImageButton closeButton;
	private EditText searchEditText;
	private InputMethodManager inputMethodManager;
	private DisplayMetrics displayMetrics;
	private LinearLayout searchInterface;
	private ViewGroup musicInfoView;
	private SeekBar seekBar;
	private Button selectButton;
	private TextView musicTitleView;
	private TextView musicArtistView;
	private ListView musicListView;
	private View rmvEnableButton;
	private RelativeLayout rmvLayout;
	private MusicListAdapter adapter;
	private TrackInfo selectedMusic;
	/**
	 * Track count from the last run, read with -1 as the default; no list size equals -1, so the
	 * first launch always reports the count.
	 */
	private int numberOfMusics;
	/**
	 * 1 is artist, 2 is title and 3 is date, as set in onOptionsItemSelected.
	 */
	private int sortingState = 1;
	private Tracker tracker;
	private ToBejashBekhounApplication application;
	private int screenWidth;
	private Toast toast;
	private TextView toastText;
	private int toastGravity;
	/**
	 * Lower-cased folder segment; loadMusicList drops any track whose lower-cased path contains
	 * it.
	 */
	private String musicFolderFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Used only by onCreateView for menu item views. The typeface change is posted to the UI
		// handler because createView returns the view before its children are inflated, so the
		// title child exists only after inflation has finished.
		layoutFactory = new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				View view = null;
				try {
					view = LayoutInflater.from(context).createView(name, null, attrs);
					final View createdView = view;
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							((TextView) createdView.findViewById(R.id.title)).setTypeface(MainActivity.yekanTypeface,
								Typeface.NORMAL);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				return view;
			}
		};
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		application = (ToBejashBekhounApplication)getApplication();
		tracker = application.getTracker();
		try {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences sharedPref = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
		numberOfMusics = sharedPref.getInt("numberOfMusics", -1);
		sortingState = sharedPref.getInt("sortingState", 1);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new CallStateListener();
		listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Reads the theme's action bar size as a pixel value; the TypedArray must be recycled
		// after use.
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{ android.R.attr.actionBarSize });
		actionBarHeight = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		// A player left by an earlier instance of this screen (one recreated while playing) is
		// released before the shared field takes the new one.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		// When a track ends, the panel is hidden, and that also calls pause on the finished
		// player.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				hideMusicInfo();
			}
		});
		musicFolderFilter = "/ToBejashBekhoun/".toLowerCase();
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		//region RMV Layout
		rmvLayout = (RelativeLayout)findViewById(R.id.rmvEnable);
		rmvEnableButton = findViewById(R.id.rmvEnableBtn);
		LayoutInflater inflater = getLayoutInflater();
		// The custom toast layout is inflated once and reused; each tap on rmvLayout only changes
		// its text and gravity.
		View layout = inflater.inflate(R.layout.custom_toast,
			(ViewGroup) findViewById(R.id.customToastView));
		toastText = (TextView) layout.findViewById(R.id.text);
		toastText.setTypeface(MainActivity.yekanTypeface);
		toast = new Toast(getApplicationContext());
		// Keeps the toast's default gravity so it can be restored once the info panel is down.
		toastGravity = toast.getGravity();
		toast.setView(layout);
		rmvLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vocalRemovalDisabled = !vocalRemovalDisabled;
				// While the panel is up the toast is centred vertically; otherwise it returns to
				// its default gravity, keeping its current y offset either way.
				if(infoShown)
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, toast.getYOffset());
				else
					toast.setGravity(toastGravity, 0, toast.getYOffset());
				if(vocalRemovalDisabled) {
					// Slides the toggle knob down by 2.2 of its own heights; for example, a 40 px
					// knob moves 88 px. Translation 0 returns it to its place.
					rmvEnableButton.animate().translationY((rmvEnableButton.getHeight() * 2.2f)).setDuration(100L);
					toastText.setText("حذف صدای خواننده غیرفعال شد. \n" +
							"(مناسب موسیقی های بی کلام)");
					toast.show();
				}
				else {
					rmvEnableButton.animate().translationY(0).setDuration(100L);
					toastText.setText("حذف صدای خواننده فعال شد.");
					toast.show();
				}
			}
		});
		//endregion
		//region Music Info Views
		musicTitleView = (TextView) findViewById(R.id.musicTitleInfo);
		musicTitleView.setTypeface(MainActivity.robotoBoldTypeface);
		musicArtistView = (TextView) findViewById(R.id.musicArtistInfo);
		musicArtistView.setTypeface(MainActivity.robotoRegularTypeface);
		musicInfoView = (ViewGroup)findViewById(R.id.musicInfoView);
		// Starts the panel half a screen below its place; for example, on a 1920 px tall screen it
		// is moved 960 px down.
		musicInfoView.setTranslationY(displayMetrics.heightPixels/2);
		// Any move below the press point, even by one pixel, hides the panel. Returning true
		// consumes every touch on the panel.
		musicInfoView.setOnTouchListener(new View.OnTouchListener() {
			float touchStartY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchStartY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (event.getY() > touchStartY) {
						hideMusicInfo();
						tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Close Music Info").build());
					}
				}
				return true;
			}
		});
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					mediaPlayer.seekTo(progress);
					if(!mediaPlayer.isPlaying())
						mediaPlayer.start();
					startProgressUpdates();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		//endregion
		//region Search Interface
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setTypeface(MainActivity.yekanTypeface);
		searchEditText = (EditText)findViewById(R.id.editText);
		searchInterface = (LinearLayout)findViewById(R.id.searchInterface);
		screenWidth = displayMetrics.widthPixels;
		// Parks the search bar one full screen width to the left; the search button slides it to 0
		// and hideSearch moves it back.
		searchInterface.setTranslationX(-screenWidth);
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchOpen = true;
				searchInterface.animate().translationX(0);
				searchEditText.requestFocus();
				searchButton.animate().alpha(0);
				inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
				tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Search").build());
			}
		});
		closeButton = (ImageButton) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearch();
			}
		});
		//endregion
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the selected track's path, title and artist, plus the vocal-removal flag.
				// It clears ConvertingActivity's cancel flag before starting it, then stops
				// call-state listening, which onResume registers again.
				Intent convertingIntent = new Intent(getApplicationContext(), ConvertingActivity.class);
				convertingIntent.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_FILE_PATH", selectedMusic.getFilePath());
				convertingIntent.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_TITLE", selectedMusic.getTitle());
				MainActivity.originalMusicTitle = selectedMusic.getTitle();
				convertingIntent.putExtra("com.evtelix.apps.tobejashbekhoun.MUSIC_ARTIST", selectedMusic.getArtist());
				convertingIntent.putExtra("dlr", vocalRemovalDisabled);
				ConvertingActivity.operationCancelled = false;
				startActivity(convertingIntent);
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				// Stored as "artist - title"; a track whose artist was "<unknown>" gives " -
				// title".
				ToBejashBekhounApplication.sharedTitle = selectedMusic.getArtist() + " - " + selectedMusic.getTitle();
			}
		});
		musicListView = (ListView) findViewById(R.id.musicListView);
		musicListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
		musicList = loadMusicList();
		// The event's action is the list size as text, for example "42". The new count is written
		// to preferences in onStop.
		if(numberOfMusics != musicList.size()) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("Music List").setAction(""+musicList.size()).build());
			numberOfMusics = musicList.size();
		}
		TextView emptyList = (TextView) findViewById(R.id.listEmptyTextView);
		emptyList.setTypeface(MainActivity.yekanTypeface);
		// With tracks present, the empty-list message is hidden; with none, the search button is
		// hidden instead.
		if(!musicList.isEmpty())
			emptyList.setVisibility(View.INVISIBLE);
		else
			searchButton.setVisibility(View.INVISIBLE);
		adapter = new MusicListAdapter(this, R.layout.music_list_view, musicList, emptyList);
		musicListView.setFastScrollEnabled(true);
		musicListView.setAdapter(adapter);
		musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The exception from playTrack, such as an unreadable file, is caught below
					// and leaves the panel state unchanged.
					selectedMusic = musicList.get(position);
					playTrack(selectedMusic.getFilePath());
					musicTitleView.setText(selectedMusic.getTitle());
					musicArtistView.setText(selectedMusic.getArtist());
					// Only the first selection slides the panel up; later taps while it is shown
					// just swap the text and the track.
					if (!infoShown) {
						infoShown = true;
						musicInfoView.animate().translationY(0).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Checked again because the panel may have been hidden while it
								// was sliding up; only a panel that is still shown pushes the
								// list's bottom margin up to its height.
								if (infoShown) {
									//region Setting margins for listLayoutParams
									listLayoutParams.setMargins(0, actionBarHeight, 0, musicInfoView.getHeight());
									musicListView.setLayoutParams(listLayoutParams);
									//endregion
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
				} catch (Exception ignored){}
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The search key closes search when the box is empty; otherwise the filter stays
				// and only focus and the keyboard are dropped.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(searchEditText.getText().toString().isEmpty()) {
						hideSearch();
					}
					else {
						searchEditText.clearFocus();
						inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handled = true;
				}
				return handled;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When user changed the Text
				String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
				adapter.filter(text);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// State 1 (artist) needs no call, because loadMusicList already returns rows ordered by
		// lower-cased artist.
		if(sortingState == 3)
			adapter.sortByDate();
		else if(sortingState == 2)
			adapter.sortByTitle();
	}

	private String stripUnknownArtist(String artist) {
		// Maps the media store's "<unknown>" artist placeholder, in any letter case, to an empty
		// string.
		return artist.equalsIgnoreCase("<unknown>") ? "" : artist;
	}

	private void playTrack(String path) throws IOException {
		// Reset returns the player to its idle state, so a new source can be set whether or not a
		// track was playing.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
		// Prepares synchronously, so the duration read below is already known; the seek bar's
		// maximum is that duration in milliseconds.
		mediaPlayer.prepare();
		mediaPlayer.start();
		seekBar.setMax(mediaPlayer.getDuration());
		seekBar.setVisibility(View.VISIBLE);
		startProgressUpdates();
	}

	private ArrayList<TrackInfo> loadMusicList() {
		final String[] cols = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED};
		// Asks only for title, artist, path and modified date, in that order, which matches the
		// column indexes 0 to 3 read below. Rows are ordered by lower-cased artist, ascending.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
				null, null, "LOWER(" + MediaStore.Audio.Media.ARTIST + ") ASC");
		ArrayList<TrackInfo> trackList = new ArrayList<>();
		if(cursor.moveToFirst())
			do {
				String lowerCasePath = cursor.getString(2).toLowerCase();
				//Checking the filter and MP3 format
				if(!lowerCasePath.contains(musicFolderFilter) && lowerCasePath.contains(".mp3")) {
					TrackInfo track = new TrackInfo(cursor.getString(0),stripUnknownArtist(cursor.getString(1)), cursor.getString(2));
					track.setDateModified(cursor.getString(3));
					trackList.add(track);
				}
			} while(cursor.moveToNext());
		cursor.close();
		return trackList;
	}

	@Override
	public void onBackPressed() {
		// Back closes search first, then the info panel; only a third case leaves the screen,
		// releasing the shared player and stopping call-state listening.
		if(searchOpen) {
			hideSearch();
		} else if(infoShown) {
			hideMusicInfo();
		} else {
			super.onBackPressed();
			mediaPlayer.release();
			mediaPlayer = null;
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private void hideSearch() {
		searchOpen = false;
		searchEditText.setText("");
		searchEditText.clearFocus();
		inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		searchInterface.animate().translationX(-screenWidth);
		searchButton.animate().alpha(1);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Registers for call-state changes each time the screen returns, including after the
		// select button unregistered it.
		super.onResume();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		//region Saving values
		SharedPreferences sharedPref = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("numberOfMusics", numberOfMusics);
		editor.putString("originalMusicTitle", MainActivity.originalMusicTitle);
		editor.putInt("sortingState", sortingState);
		editor.apply();
		//endregion
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps musicPath across recreation; onRestoreInstanceState reads it back under the same
		// key.
		savedInstanceState.putString("musicPath", musicPath);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		musicPath = savedInstanceState.getString("musicPath");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_music_list, menu);
		return true;
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = null;
		if (name.contains("android.support.v7.view.menu.ListMenuItemView")) {
			LayoutInflater inflater = LayoutInflater.from(context);
			try {
				view = inflater.createView(name, null, attrs);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if (view != null) {
				if (layoutFactory != null) {
					view = layoutFactory.onCreateView(name, context, attrs);
				}
				return view;
			}
		}
		view = super.onCreateView(name, context, attrs);
		return view;
	}

	public void startProgressUpdates() {
		// The handler is bound to the thread calling this method. The runnable posts itself again
		// every 1000 ms while the player is playing, so the loop ends on its own after a pause,
		// release or null.
		final Handler handler = new Handler();
		runOnUiThread(new Runnable() {
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					int currentPosition = mediaPlayer.getCurrentPosition();
					seekBar.setProgress(currentPosition);
					handler.postDelayed(this, 1000);
				}
			}
		});
	}
	public void hideMusicInfo() {
		//region Setting margins for listLayoutParams
		listLayoutParams.setMargins(0, actionBarHeight, 0, 0);
		musicListView.setLayoutParams(listLayoutParams);
		//endregion
		musicInfoView.animate().translationY(musicInfoView.getHeight());
		mediaPlayer.pause();
		infoShown = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each sort jumps back to the first row and records the state, which onStop persists.
		int id = item.getItemId();

		if (id == R.id.sort_by_date) {
			adapter.sortByDate();
			musicListView.setSelection(0);
			sortingState = 3;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Date").build());
		} else if (id == R.id.sort_by_artist) {
			adapter.sortByArtist();
			musicListView.setSelection(0);
			sortingState = 1;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Artist").build());
		} else if (id == R.id.sort_by_title) {
			adapter.sortByTitle();
			musicListView.setSelection(0);
			sortingState = 2;
			tracker.send(new HitBuilders.EventBuilder().setCategory("Button").setAction("Sort By Title").build());
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Its callbacks switch on the call state: ringing pauses a playing track and marks it,
	 * off-hook does nothing, and idle resumes only a track that was marked and restarts the
	 * progress loop.
	 */
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					if(mediaPlayer.isPlaying()) {
						pausedByCall = true;
						mediaPlayer.pause();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:

					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if(pausedByCall) {
						mediaPlayer.start();
						pausedByCall = false;
						startProgressUpdates();
					}

					break;
				default:
					break;
			}
		}
	}
}

/*
 * Runs the mixer screen for a recorded take. onCreate reads the saved effect settings from shared
 * preferences, builds every control, starts the native engine through AudioProcessingCore with the
 * recording paths, the output sample rate and the buffer size, and then pushes all settings to it
 * through applyAllParams. After that, each control's listener stores its value in a field and
 * sends it to the engine, passing -1 in the slots it leaves alone. The play and pause buttons are
 * swapped to mirror playback, and two self-reposting Handler loops redraw the seek bar and an RMS
 * level image for as long as isMusicPlaying holds. onStop writes the fields back under the same
 * keys, and the save button hands the bitrate and the VBR flag to SaveActivity.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixer activity presents users with the resources they need to configure the mixer as they want.
 */
public class MixerActivity extends AppCompatActivity {

    /**
     * Starts translated above the screen by the display height. The fx button slides it down to 0
     * and back up, and fxPanelClosed records which way the next click goes.
     */
    private ViewGroup fxPanel;
    private ImageButton fxButton;
    /**
     * Snapshot of RMSLayout made by captureRmsLayout. startRmsRendering shows a left-hand crop of
     * it whose width follows getRMS(). It stays null until the first layout pass has run.
     */
    private Bitmap rmsBitmap;
    /**
     * The three reverb sliders are enabled only while reverbOn is true. Their progress values are
     * kept in reverbParam1, reverbParam2 and reverbParam3.
     */
    private VerticalSeekBar widthSlider;
    private VerticalSeekBar wetSlider;
    private VerticalSeekBar drySlider;
    /**
     * Range is 0 to 200, from setMax in onCreate. The default of 100 is the midpoint, and the mic
     * and note buttons jump to the ends, 0 and 200.
     */
    private VerticalSeekBar balanceSlider;
    private SwitchCompat reverbSwitch;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView latencyText;
    /**
     * Confirmation shown on back when editMode is false. Its yes button leaves through
     * onBackPressed, which also stops playback and the call listener.
     */
    private AlertDialog.Builder dialogBuilder;
    private ToBejashBekhounApplication app;
    private Tracker tracker;
    /**
     * Registered for call state in onResume. It is unregistered on back, on save and in onDestroy.
     */
    private PhoneCallListener phoneListener;
    private TelephonyManager telephonyManager;
    private LinearLayout rmsLayout;

    /**
     * Set when the save button stops playback and opens SaveActivity. onRestart uses it to toggle
     * playback on again once and then clears it.
     */
    private boolean pausedForSave = false;
    // Default mp3 quality.
    private int bitrate = 320, bitratePosition = 5;
    /**
     * Mirrors balanceSlider progress in the range 0 to 200. It is widened to float only when
     * passed to setMusicBalance.
     */
    private int musicBalance;
    private final int defaultMusicBalance = 100;
    /**
     * Read from the launching intent. When true, back leaves at once instead of showing the
     * confirmation dialog.
     */
    private boolean editMode = false;
    /**
     * Counted once per touch event by a go-back touch listener and reset to 0 on ACTION_UP.
     */
    private int goBackTouchCount = 0;
    /**
     * True from a long press on the forward button until that touch's ACTION_UP. While it is true,
     * a Runnable raises the latency every 10 ms.
     */
    private boolean fastForwardHeld = false;
    /**
     * Same role as fastForwardHeld, for the go-back button and decreaseLatency.
     */
    private boolean rewindHeld = false;
    /**
     * True only for spinner position 0. In that mode bitrate still holds 320, so analytics and the
     * save intent rely on this flag to tell VBR apart from 320 kbps.
     */
    private boolean vbr = false;
    private boolean fxPanelClosed = true;
    /**
     * Set when the root layout's tag equals "large", ignoring case. createLevelBitmap then uses
     * the larger level drawable.
     */
    private boolean largeLayout = false;
    /**
     * Holds [sample rate, frames per buffer] exactly as sent to AudioProcessingCore.
     */
    private long[] audioConfig;

    // Fx Parameters //

    private boolean compressorOn, eqOn, echoOn, flangerOn, reverbOn;
    /**
     * Gain bars keep user-set values at 10 or above, and 10 is both the preference default and the
     * reset value.
     */
    private int musicGain, micGain;
    /**
     * Compressor arc progress values, 0 to 300 as set by setMax. Each knob image is rotated to 210
     * plus its value, in degrees.
     */
    private int compressorParam1, compressorParam2, compressorParam3,
            compressorParam4, compressorParam5, compressorParam6;
    /**
     * Eq arc progress values, with the same 0 to 300 range and 210 degree knob offset as the
     * compressor.
     */
    private int eqParam1, eqParam2, eqParam3;
    /**
     * Plain SeekBar progress values for echo and flanger. Their maximum comes from the layout, not
     * from this code.
     */
    private int echoParam1, echoParam2, echoParam3;
    private int flangerParam1, flangerParam2, flangerParam3;
    private int reverbParam1, reverbParam2, reverbParam3;

    /**
     * Running total of the ±10 steps sent through setLatency. It is restored from preferences and
     * passed to AudioProcessingCore at start, and it is displayed divided by 10.
     */
    private float latency;

    static {
        // Loads the native library when the class is initialized, before any native method below
        // can run. If the library is missing, class initialization fails.
        System.loadLibrary("AudioProcessingCore");
    }

    // Native methods are implemented in the library "AudioProcessingCore".

    private native void AudioProcessingCore(String inputPcmPath, String outputWavPath, long[] audioParams, float latency);

    private native void stop();

    private native void setMusicGain(int gain);

    private native void setMicGain(int gain);

    /**
     * Every call in this class passes a change, not a new total: +10 or -10 per step, or -latency
     * to cancel all the steps taken so far.
     */
    private native void setLatency(float latency);

    /**
     * Single-control callers send their own value in one slot and -1 in every other slot. The
     * on/off switches send -1 in all slots, with only the flag taken from the switch.
     */
    private native void setCompressorParams(boolean onOff, int param1, int param2, int param3, int param4, int param5, int param6);

    private native void setEqParams(boolean onOff, int param1, int param2, int param3);

    private native void setEchoParams(boolean onOff, int param1, int param2, int param3);

    private native void setFlangerParams(boolean onOff, int param1, int param2, int param3);

    private native void setReverbParams(boolean onOff, int param1, int param2, int param3);

    private native void setMusicBalance(float balance);

    private native void seekTo(int mSec);

    private native boolean isMusicPlaying();

    /**
     * startRmsRendering multiplies this by the bitmap width and caps anything above 1 at the full
     * width.
     */
    private native double getRMS();

    private native void playPause();

    /**
     * Used as the seek bar's max, so seek bar progress, seekTo and getPosition all share one unit.
     */
    private native int getDuration();

    private native int getPosition();

    /**
     * Creates a bitmap out of RMSLayout, to render waveform colored with a second color on it.
     */
    private void captureRmsLayout() {

        // The global layout listener is never removed. Each layout pass therefore renders the
        // layout again into a fresh bitmap of its current size and replaces rmsBitmap.
        rmsLayout = ((LinearLayout) findViewById(R.id.RMSLayout));
        rmsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Bitmap b = Bitmap.createBitmap(rmsLayout.getWidth(), rmsLayout.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);

                        // Lays the view out at its own size from origin 0,0 before drawing, so the
                        // canvas receives the whole layout.
                        rmsLayout.layout(0, 0, rmsLayout.getWidth(), rmsLayout.getHeight());
                        rmsLayout.draw(c);
                        rmsBitmap = b;
                        // INVISIBLE rather than GONE keeps the layout's space, while
                        // RMSRenderImageView shows the cropped copy.
                        rmsLayout.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Sets up the spinner for the bitrate and VBR/CBR modes.
     */
    public void setupBitrateSpinner() {

        bitrateSpinner = (AppCompatSpinner) findViewById(R.id.spinner);

        // Item order fixes the position mapping used in the listener below: position 0 is VBR, and
        // positions 1 to 5 are 64, 128, 192, 256 and 320 kbps.
        List<String> list = new ArrayList<>();
        list.add("VBR (متغیر)");
        list.add("   64 kbps");
        list.add("  128 kbps");
        list.add("  192 kbps");
        list.add("  256 kbps");
        list.add("  320 kbps");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        bitrateSpinner.setAdapter(dataAdapter);
        // The spinner reports this initial selection to the listener once it is laid out. That is
        // how bitrate and vbr are derived from the restored bitratePosition, since bitrate itself
        // is never read from preferences.
        bitrateSpinner.setSelection(bitratePosition);

        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stored so that onStop can persist the choice.
                bitratePosition = position;

                switch (position) {
                    // VBR keeps bitrate at 320 and marks the mode with the vbr flag alone. For
                    // example, position 0 gives 320 with vbr true, while position 5 gives 320 with
                    // vbr false.
                    case 0:
                        bitrate = 320;
                        vbr = true;
                        break;

                    case 1:
                        bitrate = 64;
                        vbr = false;
                        break;

                    case 2:
                        bitrate = 128;
                        vbr = false;
                        break;

                    case 3:
                        bitrate = 192;
                        vbr = false;
                        break;

                    case 4:
                        bitrate = 256;
                        vbr = false;
                        break;

                    case 5:
                        bitrate = 320;
                        vbr = false;
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    /**
     * Applies all the fx parameters to session, except latency and details of bitrate.
     */
    public void applyAllParams() {

        // Setup UI components for reverb.

        if (reverbOn) {
            // Reverb sliders follow reverbOn, so they can't be dragged while reverb is off.
            // setChecked fires the reverb switch listener only when the state changes, and that
            // listener sends setReverbParams once more.
            widthSlider.setEnabled(true);
            wetSlider.setEnabled(true);
            drySlider.setEnabled(true);
            reverbSwitch.setChecked(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From API 16 on, the width slider's thumb alpha shows the state: 255 when
                // enabled, 180 when disabled.
                widthSlider.getThumb().setAlpha(255);
            }
        } else {
            widthSlider.setEnabled(false);
            wetSlider.setEnabled(false);
            drySlider.setEnabled(false);
            reverbSwitch.setChecked(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widthSlider.getThumb().setAlpha(180);
            }
        }

        // Update UI elements.

        balanceSlider.setProgress(musicBalance);
        // The reverb and balance slider listeners have no fromUser check. Any progress change made
        // here is therefore already sent to the engine before the full set below.
        widthSlider.setProgress(reverbParam1);
        wetSlider.setProgress(reverbParam2);
        drySlider.setProgress(reverbParam3);

        // Set parameters currently set for session.

        setReverbParams(reverbOn, reverbParam1, reverbParam2, reverbParam3);
        setMusicBalance(musicBalance);
        setMusicGain(musicGain);
        setMicGain(micGain);
        setEchoParams(echoOn, echoParam1, echoParam2, echoParam3);
        setEqParams(eqOn, eqParam1, eqParam2, eqParam3);
        setFlangerParams(flangerOn, flangerParam1, flangerParam2, flangerParam3);
        setCompressorParams(compressorOn, compressorParam1, compressorParam2, compressorParam3, compressorParam4, compressorParam5, compressorParam6);
    }

    /**
     * Resets reverb, music balance, latency and bitrate to their default values.
     */
    public void resetToDefaults() {

        // These reverb values equal the preference defaults read in onCreate (80, 30, 90), so a
        // reset matches a first run.
        reverbOn = true;
        reverbParam1 = 80;
        reverbParam2 = 30;
        reverbParam3 = 90;

        musicBalance = defaultMusicBalance;

        applyAllParams();

        balanceSlider.updateThumb();
        widthSlider.updateThumb();
        wetSlider.updateThumb();
        drySlider.updateThumb();

        // Reset Latency.
        setLatency(-latency);
        // setLatency takes a change, so sending -latency cancels the whole running total before
        // the field is zeroed. For example, with latency at 250 the engine receives -250, and the
        // display then reads "00".
        latency = 0;
        updateLatencyText();

        // Set bitrate to default.
        bitrate = 320;
        // setSelection(5) fires the spinner listener when the position changes, and that listener
        // sets vbr to false.
        bitratePosition = 5;
        bitrateSpinner.setSelection(bitratePosition);
    }

    /**
     * Updates the seek bar playback progress indicator.
     */
    public void startSeekBarUpdates() {

        // Created on the calling thread, which is the UI thread for every caller here, so the
        // reposted Runnable keeps running on that thread.
        final android.os.Handler h = new android.os.Handler();
        int duration = getDuration();
        // The max is the duration in the same units that getPosition returns, so progress maps
        // straight onto the track.
        seekBar.setMax(duration);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks if song playing to handle auto play-pause state change.
                if (isMusicPlaying()) {
                    // Repeats once a second while the engine reports playing. The first false
                    // result ends the loop.
                    seekBar.setProgress(getPosition());

                    h.postDelayed(this, 1000);
                } else {
                    // A hidden play button means the UI still showed playback, so playback stopped
                    // without a button press and the bar returns to 0. After a user pause the play
                    // button is already visible, and the bar keeps its progress.
                    if(playButton.getVisibility() == View.INVISIBLE)
                        seekBar.setProgress(0);
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Toggles play and pause state of the player.
     */
    public void togglePlayPause() {

        // Starts the visualizer loops again only if the toggle leaves the engine playing. On a
        // pause, the running loops end when they next see isMusicPlaying return false.
        playPause();
        if (isMusicPlaying())
            startVisualizers();
    }

    /**
     * Stops the playback and resets the seek bar progress indicator.
     */
    public void stopPlayback() {

        // Rewinds the engine to 0 after stopping and then resets the bar and shows play. The
        // visualizer loops end at their next check.
        stop();
        seekTo(0);
        seekBar.setProgress(0);
        pauseButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        // super finishes the activity first. Playback and call listening are then stopped so that
        // no later call state change reaches this activity's buttons.
        super.onBackPressed();
        // Stop audio play back.
        stopPlayback();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixer);

        // Sets up ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Obtains the default Tracker.
        app = (ToBejashBekhounApplication) getApplication();
        // Logs one event each time the screen opens, carrying the shared title and the lyrics
        // flag, both read from static fields of other classes.
        tracker = app.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Recorded Music")
                .setAction(ToBejashBekhounApplication.sharedTitle)
                .setLabel("isLyricsAvailable: " + ConvertingActivity.lyricsAvailable)
                .build());

        {
            // getSupportActionBar may return null, and the catch keeps that from aborting the rest
            // of onCreate.
            try {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The file and keys must match those written in onStop.
        SharedPreferences settings = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        // Loaded before the spinner and the sliders are built, so those controls start from the
        // stored choices.
        latency = settings.getFloat("latency", 0);
        bitratePosition = settings.getInt("bitratePosition", 5);
        vbr = settings.getBoolean("vbr", false);
        musicBalance = settings.getInt("userMusicBalance", defaultMusicBalance);

        Intent intent = getIntent();
        // Defaults to false when the extra is absent, which means back then asks for confirmation.
        editMode = intent.getBooleanExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_MIXER_EDIT_MODE", false);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneListener = new PhoneCallListener();

        setupBitrateSpinner();

        // Built once here and shown from onKeyDown, so every back press reuses the same builder.
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dialogBuilder.setMessage("صدای ضبط شده ممکن است پاک شود آیا مطمئنید؟");
        dialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onBackPressed();
            }
        });
        dialogBuilder.setNegativeButton("نه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        TextView textView = ((TextView) findViewById(R.id.textView));
        TextView textView2 = ((TextView) findViewById(R.id.textView2));

        textView.setTypeface(MainActivity.yekanTypeface);
        textView2.setTypeface(MainActivity.yekanTypeface);

        widthSlider = (VerticalSeekBar) findViewById(R.id.widthMixer);
        wetSlider = (VerticalSeekBar) findViewById(R.id.wetMixer);
        drySlider = (VerticalSeekBar) findViewById(R.id.dryMixer);

        balanceSlider = (VerticalSeekBar) findViewById(R.id.balanceMixer);
        // A max of 200 puts the default balance of 100 at the centre of the slider.
        balanceSlider.setMax(200);

        reverbSwitch = (SwitchCompat) findViewById(R.id.reverbSwitch);

        ImageButton stopButton = (ImageButton) findViewById(R.id.stopButton);
        pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        playButton = (ImageButton) findViewById(R.id.playButton);

        seekBar = (SeekBar) findViewById(R.id.seekBar);

        // Responds to any seek-bar changes by user.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The updater's setProgress calls arrive with fromUser false
                // and are ignored here.
                if (fromUser) {
                    seekTo(progress);
                    // Resumes the playback if we already in pause state.
                    if (!isMusicPlaying()) {
                        togglePlayPause();
                        playButton.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.VISIBLE);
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

        // Assigns click listeners to stop, pause, and resume buttons.
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });

        // Pause and play both call the same toggle and differ only in which button they reveal, so
        // the visible button is always the action that comes next.
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();

                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        });

        // Change typefaces.

        ((TextView) findViewById(R.id.fxTextView1)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView2)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView3)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView4)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView5)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView6)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView7)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView8)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView9)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView10)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView11)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView12)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView13)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView14)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView15)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView16)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView17)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView18)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView19)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView21)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView22)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView23)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView24)).setTypeface(MainActivity.yekanTypeface);
        ((TextView) findViewById(R.id.fxTextView25)).setTypeface(MainActivity.yekanTypeface);

        // These defaults are also the values the mixer reset restores: gains 10, compressor
        // 173/164/240/212/205/247, eq 44/45/80, echo 91/59/34, flanger 63/75/51.
        musicGain = settings.getInt("musicGainParamUser", 10);
        micGain = settings.getInt("micGainParamUser", 10);
        compressorParam1 = settings.getInt("compressorParam1User", 173);
        compressorParam2 = settings.getInt("compressorParam2User", 164);
        compressorParam3 = settings.getInt("compressorParam3User", 240);
        compressorParam4 = settings.getInt("compressorParam4User", 212);
        compressorParam5 = settings.getInt("compressorParam5User", 205);
        compressorParam6 = settings.getInt("compressorParam6User", 247);

        eqParam1 = settings.getInt("eqParam1User", 44);
        eqParam2 = settings.getInt("eqParam2User", 45);
        eqParam3 = settings.getInt("eqParam3User", 80);

        echoParam1 = settings.getInt("echoParam1User", 91);
        echoParam2 = settings.getInt("echoParam2User", 59);
        echoParam3 = settings.getInt("echoParam3User", 34);

        flangerParam1 = settings.getInt("flangerParam1User", 63);
        flangerParam2 = settings.getInt("flangerParam2User", 75);
        flangerParam3 = settings.getInt("flangerParam3User", 51);

        reverbParam1 = settings.getInt("reverbParam1User", 80);
        reverbParam2 = settings.getInt("reverbParam2User", 30);
        reverbParam3 = settings.getInt("reverbParam3User", 90);

        // By default compressor, eq and reverb start on, while echo and flanger start off.
        compressorOn = settings.getBoolean("compressorOnOffUser", true);
        eqOn = settings.getBoolean("eqOnOffUser", true);
        echoOn = settings.getBoolean("echoOnOffUser", false);
        flangerOn = settings.getBoolean("flangerOnOffUser", false);
        reverbOn = settings.getBoolean("reverbOnOffUser", true);

        // Preset layout.

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.mixerLayout);
        // getTag() must return non-null here, or toString throws and onCreate stops.
        String layoutSize = rootView.getTag().toString();
        if (layoutSize.equalsIgnoreCase("large"))
            largeLayout = true;

        // Defines listeners for gain adjustment.

        final ImageView musicLevelImage = (ImageView) findViewById(R.id.musicLevelImageView);
        SeekBar musicLevelBar = (SeekBar) findViewById(R.id.musicLevelSeekBar);
        // The image is drawn from the restored gain directly, because this setProgress runs before
        // the listener is attached and so reports to no listener.
        musicLevelBar.setProgress(musicGain);
        musicLevelImage.setImageBitmap(createLevelBitmap(musicGain));
        musicLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags can't go below 10. setProgress(10) re-enters this callback with
                // fromUser false, which applies 10 without clamping, and the outer call then
                // applies 10 again. For example, a drag to 4 yields gain 10 and a level image 10%
                // of the drawable's width.
                if (progress <= 10 && fromUser) {
                    seekBar.setProgress(10);
                    progress = 10;
                }
                // Every change reaches the engine and the level image, whether it comes from the
                // user or from code such as the reset dialog's setProgress(10).
                setMusicGain(progress);
                musicLevelImage.setImageBitmap(createLevelBitmap(progress));
                musicGain = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final ImageView micLevelImage = (ImageView) findViewById(R.id.micLevelImageView);
        SeekBar micLevelBar = (SeekBar) findViewById(R.id.micLevelSeekBar);
        micLevelBar.setProgress(micGain);
        micLevelImage.setImageBitmap(createLevelBitmap(micGain));
        micLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies the same floor of 10 as the music gain bar, with the same re-entry
                // through setProgress.
                if (progress <= 10 && fromUser) {
                    seekBar.setProgress(10);
                    progress = 10;
                }
                setMicGain(progress);
                micLevelImage.setImageBitmap(createLevelBitmap(progress));
                micGain = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Define listeners for Seek Arcs values for Compressor.

        final SeekArc compressorArc1 = (SeekArc) findViewById(R.id.compressorSeekArc1);
        // A max of 300 with a base rotation of 210 turns each knob between 210 and 510 degrees.
        // For example, the default of 173 gives 383.
        compressorArc1.setMax(300);
        compressorArc1.setProgress(compressorParam1);

        final ImageView compressorKnob1 = (ImageView) findViewById(R.id.compressorKnobImageView1);
        compressorKnob1.setRotation(210 + compressorArc1.getProgress());
        compressorArc1.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // The engine and the knob follow only user moves. When the reset button sets the
                // arcs from code, only the field below changes, and the reset handler sends the
                // values and animates the knobs itself.
                if (fromUser) {
                    // Only the first slot carries a value. Each of the other compressor arcs uses
                    // its own matching slot in the same way.
                    setCompressorParams(compressorOn, progress, -1, -1, -1, -1, -1);
                    compressorKnob1.setRotation(progress + 210);
                }
                // Stored on every change so that onStop persists what the arc shows, reset values
                // included.
                compressorParam1 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc compressorArc2 = (SeekArc) findViewById(R.id.compressorSeekArc2);
        compressorArc2.setMax(300);
        compressorArc2.setProgress(compressorParam2);

        final ImageView compressorKnob2 = (ImageView) findViewById(R.id.compressorKnobImageView2);
        compressorKnob2.setRotation(210 + compressorArc2.getProgress());
        compressorArc2.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setCompressorParams(compressorOn, -1, progress, -1, -1, -1, -1);
                    compressorKnob2.setRotation(progress + 210);
                }
                compressorParam2 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc compressorArc3 = (SeekArc) findViewById(R.id.compressorSeekArc3);
        compressorArc3.setMax(300);
        compressorArc3.setProgress(compressorParam3);

        final ImageView compressorKnob3 = (ImageView) findViewById(R.id.compressorKnobImageView3);
        compressorKnob3.setRotation(210 + compressorArc3.getProgress());
        compressorArc3.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setCompressorParams(compressorOn, -1, -1, progress, -1, -1, -1);
                    compressorKnob3.setRotation(progress + 210);
                }
                compressorParam3 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc compressorArc4 = (SeekArc) findViewById(R.id.compressorSeekArc4);
        compressorArc4.setMax(300);
        compressorArc4.setProgress(compressorParam4);

        final ImageView compressorKnob4 = (ImageView) findViewById(R.id.compressorKnobImageView4);
        compressorKnob4.setRotation(210 + compressorArc4.getProgress());
        compressorArc4.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setCompressorParams(compressorOn, -1, -1, -1, progress, -1, -1);
                    compressorKnob4.setRotation(progress + 210);
                }
                compressorParam4 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc compressorArc5 = (SeekArc) findViewById(R.id.compressorSeekArc5);
        compressorArc5.setMax(300);
        compressorArc5.setProgress(compressorParam5);

        final ImageView compressorKnob5 = (ImageView) findViewById(R.id.compressorKnobImageView5);
        compressorKnob5.setRotation(210 + compressorArc5.getProgress());
        compressorArc5.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setCompressorParams(compressorOn, -1, -1, -1, -1, progress, -1);
                    compressorKnob5.setRotation(progress + 210);
                }
                compressorParam5 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc compressorArc6 = (SeekArc) findViewById(R.id.compressorSeekArc6);
        compressorArc6.setMax(300);
        compressorArc6.setProgress(compressorParam6);

        final ImageView compressorKnob6 = (ImageView) findViewById(R.id.compressorKnobImageView6);
        compressorKnob6.setRotation(210 + compressorArc6.getProgress());
        compressorArc6.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                if (fromUser) {
                    setCompressorParams(compressorOn, -1, -1, -1, -1, -1, progress);
                    compressorKnob6.setRotation(progress + 210);
                }
                compressorParam6 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }
        });

        // Define listeners for Seek Arcs for Eq effect.

        final SeekArc eqArc1 = (SeekArc) findViewById(R.id.eqSeekArc1);
        // Eq knobs use the same 0 to 300 range and 210 degree offset as the compressor; the
        // default of 44 gives 254.
        eqArc1.setMax(300);
        eqArc1.setProgress(eqParam1);

        final ImageView eqKnob1 = (ImageView) findViewById(R.id.eqKnobImageView1);
        eqKnob1.setRotation(210 + eqArc1.getProgress());
        eqArc1.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setEqParams(eqOn, progress, -1, -1);
                    eqKnob1.setRotation(progress + 210);
                }
                eqParam1 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc eqArc2 = (SeekArc) findViewById(R.id.eqSeekArc2);
        eqArc2.setMax(300);
        eqArc2.setProgress(eqParam2);

        final ImageView eqKnob2 = (ImageView) findViewById(R.id.eqKnobImageView2);
        eqKnob2.setRotation(210 + eqArc2.getProgress());
        eqArc2.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setEqParams(eqOn, -1, progress, -1);
                    eqKnob2.setRotation(progress + 210);
                }
                eqParam2 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        final SeekArc eqArc3 = (SeekArc) findViewById(R.id.eqSeekArc3);
        eqArc3.setMax(300);
        eqArc3.setProgress(eqParam3);

        final ImageView eqKnob3 = (ImageView) findViewById(R.id.eqKnobImageView3);
        eqKnob3.setRotation(210 + eqArc3.getProgress());
        eqArc3.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    setEqParams(eqOn, -1, -1, progress);
                    eqKnob3.setRotation(progress + 210);
                }
                eqParam3 = progress;
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

        });

        // Defines listeners for echo SeekBars.

        SeekBar echoBar1 = (SeekBar) findViewById(R.id.echoSeekBar1);
        echoBar1.setProgress(echoParam1);
        echoBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Echo and flanger bars have no knob image. Like the arcs, they send only user
                // changes but store every change.
                if (fromUser)
                    setEchoParams(echoOn, progress, -1, -1);
                echoParam1 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar echoBar2 = (SeekBar) findViewById(R.id.echoSeekBar2);
        echoBar2.setProgress(echoParam2);
        echoBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setEchoParams(echoOn, -1, progress, -1);
                echoParam2 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar echoBar3 = (SeekBar) findViewById(R.id.echoSeekBar3);
        echoBar3.setProgress(echoParam3);
        echoBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setEchoParams(echoOn, -1, -1, progress);
                echoParam3 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Defines listeners for Flanger SeekBars.

        SeekBar flangerBar1 = (SeekBar) findViewById(R.id.flangerSeekBar1);
        flangerBar1.setProgress(flangerParam1);
        flangerBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setFlangerParams(flangerOn, progress, -1, -1);
                flangerParam1 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar flangerBar2 = (SeekBar) findViewById(R.id.flangerSeekBar2);
        flangerBar2.setProgress(flangerParam2);
        flangerBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setFlangerParams(flangerOn, -1, progress, -1);
                flangerParam2 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The bar found by the id thresholdSeekBar sets flangerParam3 through the third flanger
        // slot.
        final SeekBar flangerBar3 = (SeekBar) findViewById(R.id.thresholdSeekBar);
        flangerBar3.setProgress(flangerParam3);
        flangerBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setFlangerParams(flangerOn, -1, -1, progress);
                flangerParam3 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Blocks the clicks through the view.
        OnClickListener clickBlocker = new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        // Defines listeners for Fx switches and initializes them to last state.

        final SwitchCompat compressorSwitch = (SwitchCompat) findViewById(R.id.compressorSwitch);
        compressorSwitch.setChecked(compressorOn);
        final View compressorCover = findViewById(R.id.compressorDisableCover);
        // The empty listener makes the cover clickable, so taps on it are consumed and don't reach
        // the controls beneath.
        compressorCover.setOnClickListener(clickBlocker);
        // The cover starts GONE when the effect is on. When the effect is off, the cover stays
        // visible with the alpha the layout gives it.
        if (compressorOn)
            compressorCover.setVisibility(View.GONE);
        compressorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                compressorOn = isChecked;
                if (isChecked) {
                    // Fades the cover out and hides it at the end only if the effect is still on.
                    // The listener stays attached to this view's animator and also runs after a
                    // later fade to 0.8, where the check keeps the cover visible.
                    compressorCover.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (compressorOn)
                                compressorCover.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    // Made visible before fading to 0.8, since an earlier fade-out left it GONE at
                    // alpha 0. It blocks taps from the moment it appears.
                    compressorCover.setVisibility(View.VISIBLE);
                    compressorCover.animate().alpha(0.8f);
                }
                // Sends only the new on/off state, with all six values set to -1.
                setCompressorParams(isChecked, -1, -1, -1, -1, -1, -1);
            }
        });

        // Eq, echo and flanger switches repeat the compressor pattern, each with its own cover,
        // flag and setter.
        final SwitchCompat eqSwitch = (SwitchCompat) findViewById(R.id.eqSwitch);
        eqSwitch.setChecked(eqOn);
        final View eqCover = findViewById(R.id.eqDisableCover);
        eqCover.setOnClickListener(clickBlocker);
        if (eqOn)
            eqCover.setVisibility(View.GONE);
        eqSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eqOn = isChecked;
                if (isChecked) {
                    eqCover.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (eqOn)
                                eqCover.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    eqCover.setVisibility(View.VISIBLE);
                    eqCover.animate().alpha(0.8f);
                }
                setEqParams(isChecked, -1, -1, -1);
            }
        });

        final SwitchCompat echoSwitch = (SwitchCompat) findViewById(R.id.echoSwitch);
        echoSwitch.setChecked(echoOn);
        final View echoCover = findViewById(R.id.echoDisableCover);
        echoCover.setOnClickListener(clickBlocker);
        if (echoOn)
            echoCover.setVisibility(View.GONE);
        echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                echoOn = isChecked;
                if (isChecked) {
                    echoCover.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (echoOn)
                                echoCover.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    echoCover.setVisibility(View.VISIBLE);
                    echoCover.animate().alpha(0.8f);
                }
                setEchoParams(isChecked, -1, -1, -1);
            }
        });

        final SwitchCompat flangerSwitch = (SwitchCompat) findViewById(R.id.flangerSwitch);
        flangerSwitch.setChecked(flangerOn);
        final View flangerCover = findViewById(R.id.flangerDisableCover);
        flangerCover.setOnClickListener(clickBlocker);
        if (flangerOn)
            flangerCover.setVisibility(View.GONE);
        flangerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                flangerOn = isChecked;
                if (isChecked) {
                    flangerCover.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (flangerOn)
                                flangerCover.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    flangerCover.setVisibility(View.VISIBLE);
                    flangerCover.animate().alpha(0.8f);
                }
                setFlangerParams(isChecked, -1, -1, -1);
            }
        });

        // Setup reset buttons.

        ImageButton compressorResetButton = (ImageButton) findViewById(R.id.compressorResetImageButton);
        compressorResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends all six defaults at once and then sets the arcs. Their listeners store the
                // values as params without sending them again, because the change does not come
                // from the user.
                setCompressorParams(compressorOn, 173, 164, 240, 212, 205, 247);

                compressorArc1.setProgress(173);
                compressorArc2.setProgress(164);
                compressorArc3.setProgress(240);
                compressorArc4.setProgress(212);
                compressorArc5.setProgress(205);
                compressorArc6.setProgress(247);

                // Each rotation is 210 plus the default: 383, 374, 450, 422, 415 and 457. They are
                // animated here because the arc listener rotates knobs only for user moves.
                compressorKnob1.animate().rotation(383);
                compressorKnob2.animate().rotation(374);
                compressorKnob3.animate().rotation(450);
                compressorKnob4.animate().rotation(422);
                compressorKnob5.animate().rotation(415);
                compressorKnob6.animate().rotation(457);
            }
        });

        ImageButton eqResetButton = (ImageButton) findViewById(R.id.eqResetImageButton);
        eqResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEqParams(eqOn, 44, 45, 80);

                eqArc1.setProgress(44);
                eqArc2.setProgress(45);
                eqArc3.setProgress(80);

                // Rotations are 210 plus each eq default: 210+44=254, 210+45=255, 210+80=290.
                eqKnob1.animate().rotation(254);
                eqKnob2.animate().rotation(255);
                eqKnob3.animate().rotation(290);
            }
        });

        final ImageButton echoResetButton = (ImageButton) findViewById(R.id.echoResetImageButton);
        echoResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Echo bars have no knob image, so sending the values and setting the bars is the
                // whole reset.
                setEchoParams(echoOn, 91, 59, 34);

                echoBar1.setProgress(91);
                echoBar2.setProgress(59);
                echoBar3.setProgress(34);
            }
        });

        final ImageButton flangerResetButton = (ImageButton) findViewById(R.id.flangerResetImageButton);
        flangerResetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlangerParams(flangerOn, 63, 75, 51);

                flangerBar1.setProgress(63);
                flangerBar2.setProgress(75);
                flangerBar3.setProgress(51);
            }
        });

        // Setup Fx controls on FxPanel.

        DisplayMetrics metrics = new DisplayMetrics();
        // Screen height in pixels, used once to park the panel fully above the screen before the
        // panel's own height is known.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        fxPanel = (ViewGroup) findViewById(R.id.fxPanel);
        fxPanel.setTranslationY(-metrics.heightPixels);

        fxButton = (ImageButton) findViewById(R.id.fxImageButton);
        fxButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fxPanelClosed) {
                    // Opening slides the panel to its laid-out position and turns the button to
                    // 180 degrees. Closing slides it up by its own height and turns the button on
                    // to 360. Each click therefore turns the button half a turn.
                    fxPanel.animate().translationY(0);
                    fxButton.animate().rotation(180);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Button")
                            .setAction("Fx")
                            .build());
                } else {
                    fxPanel.animate().translationY(-fxPanel.getHeight());
                    fxButton.animate().rotation(360);
                }
                // Flipped after both animations start. onKeyDown reads it to close an open panel
                // when back is pressed.
                fxPanelClosed = !fxPanelClosed;
            }
        });

        // Setup Reset Button on right side.

        final AlertDialog.Builder resetDialog;
        resetDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        resetDialog.setMessage("کلیه تنظیمات به حالت اولیه باز خواهد گشت آیا مطمئنید؟");
        resetDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // resetToDefaults handles reverb, balance, latency and bitrate. The rest is reset
                // through the controls: gain bars to 10, whose listeners send the value, then each
                // fx reset button's handler, then the switches. setChecked fires a switch listener
                // only when the state actually changes.
                resetToDefaults();

                musicLevelBar.setProgress(10);
                micLevelBar.setProgress(10);
                echoResetButton.callOnClick();
                eqResetButton.callOnClick();
                flangerResetButton.callOnClick();
                compressorResetButton.callOnClick();

                echoSwitch.setChecked(false);
                eqSwitch.setChecked(true);
                flangerSwitch.setChecked(false);
                compressorSwitch.setChecked(true);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Button")
                        .setAction("Reset Mixer Configs")
                        .build());

            }
        });
        resetDialog.setNegativeButton("نه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // The image button and the text view beside it open the same confirmation dialog.
        ImageButton resetButton = (ImageButton) findViewById(R.id.resetImageButton);
        resetButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                resetDialog.show();
            }
        });
        TextView resetTextView = (TextView) findViewById(R.id.resetTextView);
        resetTextView.setTypeface(MainActivity.yekanTypeface);
        resetTextView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                resetDialog.show();
            }
        });

        // Defines listener for reverb and balance sliders.

        widthSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sends the value whether or not reverb is on, with the current flag alongside it,
                // and also for changes made from code.
                setReverbParams(reverbOn, progress, -1, -1);
                reverbParam1 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        wetSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setReverbParams(reverbOn, -1, progress, -1);
                reverbParam2 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        drySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setReverbParams(reverbOn, -1, -1, progress);
                reverbParam3 = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        balanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Changes from the slider, from the three preset buttons and from applyAllParams
                // all pass through here to the engine.
                setMusicBalance(progress);
                musicBalance = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Listens for changes on reverb switch.
        reverbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sent before the field changes. The sliders are then enabled or disabled to
                // match, as applyAllParams does.
                setReverbParams(isChecked, -1, -1, -1);
                reverbOn = isChecked;
                if (isChecked) {
                    widthSlider.setEnabled(true);
                    wetSlider.setEnabled(true);
                    drySlider.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        widthSlider.getThumb().setAlpha(255);
                    }
                } else {
                    widthSlider.setEnabled(false);
                    wetSlider.setEnabled(false);
                    drySlider.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        widthSlider.getThumb().setAlpha(180);
                    }
                }
            }
        });

        // Setup Latency Adjustment

        final ImageButton goForwardButton = (ImageButton) findViewById(R.id.goForwardButton);
        goForwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press starts a loop on the UI thread that adds one latency step every
                // 10 ms while the flag holds. Holding for one second therefore adds at most about
                // 100 steps, which is roughly 1000 to latency.
                fastForwardHeld = true;

                final android.os.Handler h = new android.os.Handler();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (fastForwardHeld) {
                            increaseLatency();
                            h.postDelayed(this, 10);
                        }
                    }
                });

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        goForwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP ends the repeat loop and adds one more step, so a short tap raises
                // latency by 10 and the display by 1.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    fastForwardHeld = false;
                    increaseLatency();
                }
                // Returning false leaves the event to the button itself, so its long-press
                // detection still runs.
                return false;
            }
        });

        final ImageButton goBackButton = (ImageButton) findViewById(R.id.goBackButton);
        goBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (goBackTouchCount == 25)
                    decreaseLatency();
                else
                    goBackTouchCount++;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    decreaseLatency();
                    goBackTouchCount = 0;
                }
                return true;
            }
        });
        goBackButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rewindHeld = true;

                final android.os.Handler h = new android.os.Handler();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (rewindHeld) {
                            decreaseLatency();
                            h.postDelayed(this, 10);
                        }
                    }
                });
                return true;
            }
        });
        // Mirrors the forward button: ACTION_UP stops the rewind loop and takes one more step
        // down, so a tap lowers latency by 10. Returning false keeps long-press detection working.
        goBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    rewindHeld = false;
                    decreaseLatency();
                }
                return false;
            }
        });

        latencyText = (TextView) findViewById(R.id.latencyTextView);
        latencyText.setTypeface(MainActivity.robotoRegularTypeface);
        // Shows the restored latency before any step is taken.
        updateLatencyText();

        ImageButton noteTouchButton = (ImageButton) findViewById(R.id.noteTouchImageButton);
        ImageButton dotButton = (ImageButton) findViewById(R.id.dotImageButton);
        ImageButton micButton = (ImageButton) findViewById(R.id.micImageButton);

        noteTouchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Presets route through the balance listener to the engine: the note button sets
                // the max of 200, the dot button 100, and the mic button 0.
                balanceSlider.setProgress(balanceSlider.getMax());
                balanceSlider.updateThumb();
            }
        });

        dotButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                balanceSlider.setProgress(balanceSlider.getMax() / 2);
                balanceSlider.updateThumb();
            }
        });

        micButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                balanceSlider.setProgress(0);
                balanceSlider.updateThumb();
            }
        });

        // Setup the save button.
        Button saveButton = (Button) findViewById(R.id.saveBtn);
        saveButton.setTypeface(MainActivity.yekanTypeface);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends the editing session's parameters to analytics on a background thread.

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Events are built from the fields as they stand when this background
                        // thread reads them, while the UI thread goes on to start SaveActivity.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Latency")
                                .setAction("" + latency)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Balance & Reverb")
                                .setAction("Balance:" + musicBalance + " Reverb:" + reverbOn + " | " +
                                        reverbParam1 + " | " + reverbParam2 + " | " + reverbParam3)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Mic & Music Gain")
                                .setAction("Mic:" + micGain + " Music:" + musicGain)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Compressor Params")
                                .setAction(compressorOn + " | " + compressorParam1 + " | " + compressorParam2
                                        + " | " + compressorParam3 + " | " + compressorParam4 + " | "
                                        + compressorParam5 + " | " + compressorParam6)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Eq Params")
                                .setAction(eqOn + " | " + eqParam1 + " | " + eqParam2 + " | " + eqParam3)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Echo Params")
                                .setAction(echoOn + " | " + echoParam1 + " | " + echoParam2 + " | " + echoParam3)
                                .build());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Flanger Params")
                                .setAction(flangerOn + " | " + flangerParam1 + " | " + flangerParam2 +
                                        " | " + flangerParam3)
                                .build());

                        // VBR is reported by name because bitrate stays at 320 in that mode and
                        // couldn't tell it apart from 320 kbps.
                        if (!vbr) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Mp3 Quality")
                                    .setAction(bitrate + " kbps")
                                    .build());
                        } else {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Mp3 Quality")
                                    .setAction("VBR")
                                    .build());
                        }
                    }
                }).start();

                // Start the save activity.

                Intent saveIntent = new Intent(getApplicationContext(),
                        SaveActivity.class);
                // Both extras come from the spinner's last selection, through the listener in
                // setupBitrateSpinner.
                saveIntent.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_BITRATE", bitrate);
                saveIntent.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_VBR", vbr);
                startActivity(saveIntent);
                // Playback stops and the call listener is removed before leaving. pausedForSave
                // then lets onRestart toggle playback on again when the user returns.
                stopPlayback();
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                pausedForSave = true;
            }
        });

        // Initializes sound engine.

        long audioParams[] = new long[2]; // [Sample rate, Frames per buffer]

        String sampleRate = null, framesPerBuffer = null;
        // These two properties exist only from API 17, so older devices always fall back to 44100
        // and 512.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        // Falls back to default values when the device reports none.
        if (sampleRate == null)
            sampleRate = "44100";
        if (framesPerBuffer == null)
            framesPerBuffer = "512";
        // Integer.parseInt expects plain decimal text. For example, "48000" and "240" become
        // {48000, 240}.
        audioParams[0] = Integer.parseInt(sampleRate);
        audioParams[1] = Integer.parseInt(framesPerBuffer);

        audioConfig = audioParams;
        // Starts the engine with the recording's paths, the device config and the restored
        // latency. Later latency changes reach it only as setLatency deltas.
        AudioProcessingCore(MainActivity.recordPcmPath, MainActivity.recordWavPath, audioConfig, latency);

        // Runs after the engine has started so that every restored setting is sent to it.
        applyAllParams();

        // Registers the snapshot listener last. rmsBitmap exists only after the next layout pass,
        // which startVisualizers' 500 ms delay precedes in time.
        captureRmsLayout();
    }

    /**
     * Crops the level drawable from the left to level percent of its width; level 10 on a 400 px
     * drawable keeps 40 px. Level 0 would give width 0, which Bitmap.createBitmap rejects, and the
     * gain bars keep user values at 10 or above.
     */
    private Bitmap createLevelBitmap(int level) {

        Bitmap src;
        // The drawable is decoded again on every call, which means on every gain change.
        if (!largeLayout)
            src = BitmapFactory.decodeResource(getResources(), R.drawable.level);
        else
            src = BitmapFactory.decodeResource(getResources(), R.drawable.level_large);

        return Bitmap.createBitmap(src, 0, 0, (int) (((float) level / 100) * src.getWidth()), src.getHeight());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;
        // Back first closes an open fx panel. Otherwise it asks for confirmation, or leaves
        // directly in edit mode. Returning true blocks the default back handling in every one of
        // these cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Obeys back button press policy for app.

            if (!fxPanelClosed)
                fxButton.callOnClick();
            else if (!editMode)
                dialogBuilder.show();
            else
                onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onRestart() {

        // Runs on any return from a stopped state. Only after a save does it toggle playback on
        // again with playPause, from the position that stopPlayback rewound to 0, and show the
        // pause button.
        super.onRestart();

        // Restore the state after a save.

        if (pausedForSave) {

            playPause();
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);

            pausedForSave = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on the first start and on every return, including after a save. It restarts the
        // visualizer loops and call listening each time.
        startVisualizers();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by any other way than back or save (a recreation, say) stops playback and the
        // call listener here.
        stopPlayback();
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onStop() {

        // Saves every setting on each stop, so leaving for SaveActivity, going to the background
        // and finishing all keep the mix. apply writes to disk in the background.
        super.onStop();

        SharedPreferences settings = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("latency", latency);
        editor.putInt("bitratePosition", bitratePosition);
        editor.putBoolean("vbr", vbr);
        editor.putInt("userMusicBalance", musicBalance);

        editor.putInt("micGainParamUser", micGain);
        editor.putInt("musicGainParamUser", musicGain);
        editor.putInt("compressorParam1User", compressorParam1);
        editor.putInt("compressorParam2User", compressorParam2);
        editor.putInt("compressorParam3User", compressorParam3);
        editor.putInt("compressorParam4User", compressorParam4);
        editor.putInt("compressorParam5User", compressorParam5);
        editor.putInt("compressorParam6User", compressorParam6);
        editor.putInt("eqParam1User", eqParam1);
        editor.putInt("eqParam2User", eqParam2);
        editor.putInt("eqParam3User", eqParam3);
        editor.putInt("echoParam1User", echoParam1);
        editor.putInt("echoParam2User", echoParam2);
        editor.putInt("echoParam3User", echoParam3);
        editor.putInt("flangerParam1User", flangerParam1);
        editor.putInt("flangerParam2User", flangerParam2);
        editor.putInt("flangerParam3User", flangerParam3);
        editor.putInt("reverbParam1User", reverbParam1);
        editor.putInt("reverbParam2User", reverbParam2);
        editor.putInt("reverbParam3User", reverbParam3);
        editor.putBoolean("compressorOnOffUser", compressorOn);
        editor.putBoolean("eqOnOffUser", eqOn);
        editor.putBoolean("echoOnOffUser", echoOn);
        editor.putBoolean("flangerOnOffUser", flangerOn);
        editor.putBoolean("reverbOnOffUser", reverbOn);

        editor.apply();
    }

    /**
     * Starts the visualizer animation (seekbar progress + waveform).
     */
    public void startVisualizers() {

        // We defer the initialization.
        android.os.Handler h = new android.os.Handler();
        // The loops start 500 ms later. If the engine isn't playing by then, each loop ends on its
        // first check.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSeekBarUpdates();
                startRmsRendering();
            }
        }, 500);
    }

    /**
     * Updates the latency UI indicator.
     */
    public void updateLatencyText() {

        // The cast applies to latency before the division, so the integer part is divided by 10.
        // For example, 250 gives 25, 55.0 gives 5, and -30 gives -3.
        int displayedLatency = (int) latency / 10;
        String s;

        // Non-negative values are zero-padded to two digits, so 5 becomes "05". Negative values
        // use width 3 so the sign fits, so -3 becomes "-03".
        if (displayedLatency >= 0) {
            s = String.format("%02d", displayedLatency);
        } else {
            s = String.format("%03d", displayedLatency);
        }

        latencyText.setText(s);
    }

    /**
     * Increases latency by 10 and updates the related UI indicator.
     */
    public void increaseLatency() {
        // Sends to the engine first and then updates the field, so the two stay in step. Three
        // steps from 0 leave latency at 30 and the display at "03".
        setLatency(+10);
        latency += 10;

        updateLatencyText();
    }

    /**
     * Decreases latency by 10 and updates the related UI indicator.
     */
    public void decreaseLatency() {
        setLatency(-10);
        latency -= 10;

        updateLatencyText();
    }

    /**
     * Starts the waveform rendering.
     */
    public void startRmsRendering() {

        // Handler on the UI thread; the loop below redraws every 20 ms while the engine is
        // playing.
        final android.os.Handler h = new android.os.Handler();
        final ImageView rmsRenderImage = (ImageView) findViewById(R.id.RMSRenderImageView);
        // Requires captureRmsLayout to have produced the bitmap. The width is read once, so crops
        // use the snapshot's size from the moment the loop starts.
        final int width = rmsBitmap.getWidth();

        rmsRenderImage.setVisibility(View.VISIBLE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks if song playing to handle auto play-pause state change.
                if (isMusicPlaying()) {
                    // RMS scales the snapshot's width: a width of 600 with RMS 0.25 gives a 150 px
                    // crop, and values above 1 are capped at the full width.
                    int cropWidth = (int) (width * getRMS());
                    if (cropWidth > width)
                        cropWidth = width;

                    // A zero width becomes 1, because createBitmap rejects zero-width bitmaps.
                    // Silence therefore shows a 1 px strip.
                    cropWidth += cropWidth == 0 ? 1 : 0;

                    Bitmap dst = Bitmap.createBitmap(rmsBitmap, 0, 0, cropWidth, rmsBitmap.getHeight());

                    rmsRenderImage.setImageBitmap(dst);

                    h.postDelayed(this, 20);
                } else {
                    // Hidden when playback stops, so no old level stays on screen.
                    rmsRenderImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Pauses playback automatically when a call arrives-in.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Records whether this listener caused the pause, so that only a pause it caused is undone
         * when the call ends.
         */
        boolean resumeAfterCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Call lifecycle starts

                case TelephonyManager.CALL_STATE_RINGING:       // Started ringing
                    // Clicking the pause button toggles the engine and swaps the buttons exactly
                    // like a user press.
                    if (isMusicPlaying()) {
                        pauseButton.callOnClick();
                        resumeAfterCall = true;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:       // Call received or talking.
                    // Nothing is done while a call is active.
                    break;

                // Call lifecycle ends

                case TelephonyManager.CALL_STATE_IDLE:
                    // Returning to idle resumes only if ringing paused playback. A call that
                    // arrives while already paused leaves playback paused afterwards.
                    if (resumeAfterCall) {
                        playButton.callOnClick();
                        resumeAfterCall = false;
                    }
                    break;
            }
        }
    }

    // Bitrate spinner.
    private AppCompatSpinner bitrateSpinner;
}

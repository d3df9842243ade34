/*
 * Main screen: it wires three buttons to the recording, archive and mixer screens and enables them
 * only once four runtime permissions are granted. It also prompts for feedback, announces updates
 * and warns about low storage. onCreate restores counters and flags from SharedPreferences, fills
 * public static paths and typefaces, sets market-specific names and URLs from
 * SplashActivity.market, and starts a Firebase Remote Config fetch whose completion may show the
 * update dialog. onStart checks permissions. onResume may check for an update again and then
 * re-decides the mixer button from the recording files. onStop writes the counters and flags back.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    /**
     * Built in onCreate from the app's internal files directory, so they stay null until this
     * activity's onCreate has run at least once in the process.
     */
    public static String recordPcmPath, recordAacPath, recordWavPath, mixPath, filesDirPath;
    public static String originalMusicTitle;
    /**
     * Loaded from assets in onCreate. yekanTypeface is also applied to overflow-menu item titles
     * through inflaterFactory.
     */
    public static Typeface yekanTypeface, robotoRegularTypeface, robotoBoldTypeface;

    /**
     * Consulted by onCreateView only for overflow-menu rows; it is null until onCreate assigns it.
     */
    private LayoutInflater.Factory inflaterFactory;
    private ToBejashBekhounApplication app;
    private Tracker tracker;
    private ImageButton settingButton, recordButton, archiveButton;
    /**
     * Copied from SplashActivity.market in onCreate and switched on there and in both dialog click
     * handlers; switching on a null enum throws NullPointerException, so it must be set before
     * onCreate reaches the market switch.
     */
    private SplashActivity.Market market;
    /**
     * Counts onCreate runs while comments are enabled; reaching 10 shows the feedback dialog. It
     * is persisted in onStop and restored in onCreate.
     */
    private int enterCounter = 0;
    /**
     * Turns false once the user either chooses to comment or declines; it is restored to true if
     * launching the market comment page throws. While false, enterCounter is no longer
     * incremented.
     */
    private boolean commentEnabled = true;
    /**
     * Set once the rationale dialog has been shown. Later, when the system stops offering a
     * rationale and permissions are still missing, checkPermissions sends the user to the app
     * settings instead of requesting again.
     */
    private boolean neverAskAgain = false;
    /**
     * Both start at 200. installedVersionCode is replaced from PackageInfo, and latestVersionCode
     * first from preferences, then from Remote Config each time checkForUpdate runs.
     */
    private int latestVersionCode = 200, installedVersionCode = 200;
    /**
     * Not persisted, so the update dialog can appear at most once per activity instance, whether
     * it is triggered from onResume or from the fetch callback.
     */
    private boolean updateShown = false;
    /**
     * Empty until the market switch in onCreate fills them; the update texts are filled only when
     * checkForUpdate finds a newer version.
     */
    private String updateTitle, updateMessage, marketName = "", updateDownloadMessage, downloadUrl = "", marketPageUrl = "";
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Reads the remote version code, which comes from the XML defaults until fetched values are
     * activated. It opens the dialog only when that code is strictly greater than the installed
     * one: installed 200 and remote 205 shows it, remote 200 does not. latestVersionCode is
     * overwritten either way, so onStop persists whatever was last read.
     */
    private void checkForUpdate() {
        latestVersionCode = (int) remoteConfig.getLong("latest_version_code");
        if (latestVersionCode > installedVersionCode) {
            String message = remoteConfig.getString("update_message");
            String features = remoteConfig.getString("update_features");
            // Each dash-separated feature goes on its own line below a blank line; for example
            // "a-b" yields message, empty line, "a", "b". A string without dashes becomes a single
            // entry.
            String[] featureList = features.split("-");

            updateMessage = message + "\n";
            for (String feature : featureList) {
                updateMessage += "\n" + feature;
            }

            updateTitle = remoteConfig.getString("update_title");
            updateDownloadMessage = remoteConfig.getString("update_download_message");

            showUpdateDialog();
        }
    }

    /**
     * Shown when starting a market intent throws, for example when no installed app handles its
     * URI. The positive button opens downloadUrl with ACTION_VIEW so the market app can be
     * downloaded.
     */
    private void showNotInstalledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setTitle(marketName + " " + "نصب نیست!");

        builder.setMessage("برنامه " + marketName + " " + "بر روی دستگاه شما موجود نمی باشد لطفا پس از نصب آن مجددا تلاش بفرمایید.");

        builder.setPositiveButton("دانلود " + marketName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = downloadUrl;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }).show();
    }

    /**
     * spaceToCheck is in megabytes and is compared against free bytes on external storage; with 60
     * the threshold is 60 × 1,048,576 = 62,914,560 bytes. The dialog is built every time but shown
     * only below that threshold.
     */
    public void showStorageWarning(long spaceToCheck, String message) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton("تایید", null);
        builder.setTitle("اخطار!");

        long existingSpace = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getFreeSpace();

        if (existingSpace < (spaceToCheck * (1024l * 1024l))) {
            builder.show();
        }
    }

    /**
     * The three buttons and cancel change the prompt state differently. Commenting or declining
     * disables future prompts through commentEnabled. "Later" restarts the count from 0, and
     * cancelling restarts it from 5, so the prompt returns sooner.
     */
    public void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setTitle("نظرتون درباره تو بجاش بخون چیه؟");

        builder.setMessage("نظر یا امتیاز مثبت شما باعث بهبود هرچه بیشتر برنامه در آینده خواهد شد.");

        builder.setPositiveButton("ثبت نظر/امتیاز", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Cleared before startActivity so that a successful launch ends future
                    // prompts; the catch block turns it back on when the launch fails.
                    commentEnabled = false;
                    Intent intent = new Intent();

                    // Each case targets that market's comment page, and the cases that call
                    // setPackage let only that market app handle the intent. If nothing can handle
                    // it, startActivity throws and control jumps to the catch, skipping the
                    // success event below.
                    switch (market) {
                        case MYKET:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=com.evtelix.apps.tobejashbekhoun;end"));
                            startActivity(intent);
                            break;
                        case BAZAAR:
                            intent.setAction(Intent.ACTION_EDIT);
                            intent.setData(Uri.parse("bazaar://details?id=com.evtelix.apps.tobejashbekhoun"));
                            intent.setPackage("com.farsitel.bazaar");
                            startActivity(intent);
                            break;
                        case PARSHUB:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("parshub://comment?q=com.evtelix.apps.tobejashbekhoun"));
                            startActivity(intent);
                            break;
                        case IRANAPPS:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setPackage("ir.tgbs.android.iranapp");
                            intent.setData(Uri.parse("iranapps://app/com.evtelix.apps.tobejashbekhoun?a=comment&r=5"));
                            startActivity(intent);
                            break;
                    }

                    // Reached only when the switch ran without throwing, so this event counts
                    // launches that actually started.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Feedback Dialog")
                            .setAction("Agree To Comment!")
                            .build());
                } catch (Exception ex) {
                    // Re-enabled so the prompt can come back on later launches, because the user
                    // never reached the comment page.
                    commentEnabled = true;
                    showNotInstalledDialog();
                    ex.printStackTrace();
                    tracker.send(new HitBuilders.ExceptionBuilder().setDescription("feedback(MainActivity):" + ex.toString()).build());
                }
            }
        });

        builder.setNeutralButton("نظری ندارم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining ends prompting for good: with commentEnabled false, onCreate stops
                // counting launches.
                commentEnabled = false;

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback Dialog")
                        .setAction("Dismised")
                        .build());
            }
        });

        builder.setNegativeButton("بعدا", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarting at 0 means the dialog returns after ten more launches, since onCreate
                // increments before comparing with 10.
                enterCounter = 0;

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback Dialog")
                        .setAction("Later")
                        .build());
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel (back or an outside tap) restarts at 5, so the dialog comes back after
                // five more launches: 6, 7, 8, 9, 10.
                enterCounter = 5;

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback Dialog")
                        .setAction("Canceled")
                        .build());
            }
        });

        builder.show();
    }

    /**
     * Has four outcomes: all granted enables the buttons; a pending rationale shows it; a prior
     * rationale without a current one is treated as permanent denial and leads to app settings;
     * otherwise it requests the permissions. It is called from onStart and again whenever a
     * request result is not fully granted.
     */
    public void checkPermissions() {
        int storagePermissionResultRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int storagePermissionResultWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int phonePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (storagePermissionResultRead == android.content.pm.PackageManager.PERMISSION_GRANTED
                && storagePermissionResultWrite == android.content.pm.PackageManager.PERMISSION_GRANTED
                && recordPermissionResult == android.content.pm.PackageManager.PERMISSION_GRANTED
                && phonePermissionResult == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            settingButton.setEnabled(true);
            settingButton.setAlpha(1f);

            recordButton.setEnabled(true);
            recordButton.setAlpha(1f);

            archiveButton.setEnabled(true);
            archiveButton.setAlpha(1f);
        } else {
            // The system offers a rationale after an ordinary denial, but not on the very first
            // request or after permanent denial. neverAskAgain tells those last two cases apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                showPermissionRationale();

                // From here on, a missing rationale for a still-missing permission is treated as
                // permanent denial.
                neverAskAgain = true;
            } else {
                if (neverAskAgain) {
                    settingButton.setEnabled(false);
                    settingButton.setAlpha(0.5f);

                    recordButton.setEnabled(false);
                    recordButton.setAlpha(0.5f);

                    archiveButton.setEnabled(false);
                    archiveButton.setAlpha(0.5f);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                    builder.setMessage("لطفا با مراجعه به بخش مجوزها تمامی دسترسی ها را برای برنامه فعال کنید.");
                    builder.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings as a separate task
                            // kept out of history and recents, since permissions can then only be
                            // granted there.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);

                        }
                    });
                    builder.setTitle("توجه");
                    builder.show();
                } else {
                    requestAudioPermissions();
                }
            }
        }
    }

    /**
     * The buttons stay disabled until onRequestPermissionsResult sees all four grants. Request
     * code 772 is the one that callback checks.
     */
    public void requestAudioPermissions() {
        settingButton.setEnabled(false);
        settingButton.setAlpha(0.5f);

        recordButton.setEnabled(false);
        recordButton.setAlpha(0.5f);

        archiveButton.setEnabled(false);
        archiveButton.setAlpha(0.5f);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 772);
    }

    /**
     * The only button re-requests the permissions; dismissing the dialog leaves the buttons in
     * their current state.
     */
    public void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setMessage("برای استفاده از برنامه کلیه دسترسی ها لازم می باشد.");
        builder.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestAudioPermissions();
            }
        });
        builder.setTitle("توجه");
        builder.show();
    }

    /**
     * Relies on updateTitle, updateMessage and updateDownloadMessage having been set by
     * checkForUpdate. The positive button opens this app's page in the current market's app.
     */
    public void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setTitle(updateTitle);

        builder.setMessage(updateMessage);

        builder.setPositiveButton(updateDownloadMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    // As in the feedback dialog, the cases that call setPackage restrict the
                    // intent to the market app; a launch failure falls through to
                    // showNotInstalledDialog.
                    switch (market) {
                        case MYKET:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("myket://download/#Intent;scheme=download;package=com.evtelix.apps.tobejashbekhoun;end"));
                            startActivity(intent);
                            break;
                        case IRANAPPS:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setPackage("ir.tgbs.android.iranapp");
                            intent.setData(Uri.parse("iranapps://app/com.evtelix.apps.tobejashbekhoun"));
                            startActivity(intent);
                            break;
                        case PARSHUB:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("parshub://search?q=com.evtelix.apps.tobejashbekhoun"));
                            startActivity(intent);
                            break;
                        case BAZAAR:
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                            intent.setPackage("com.farsitel.bazaar");
                            startActivity(intent);
                            break;
                    }

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Update Dialog")
                            .setAction("Download New Version!")
                            .build());
                } catch (Exception ex) {
                    showNotInstalledDialog();
                    ex.printStackTrace();
                    tracker.send(new HitBuilders.ExceptionBuilder().setDescription("Update(MainActivity):" + ex.toString()).build());
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Update Dialog")
                        .setAction("Canceled")
                        .build());
            }
        });

        builder.show();
        // Set even if the user later cancels, so neither onResume nor the fetch callback shows the
        // dialog again in this activity instance.
        updateShown = true;
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen and finishes this activity instead of returning
        // to whatever screen started it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Menu item views are created empty and only get their children after onCreateView
        // returns. The title lookup is therefore posted to the main thread's queue to run later,
        // when R.id.title exists, and gets yekanTypeface. A failed creation is logged and null is
        // returned.
        inflaterFactory = new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                View view = null;
                try {
                    view = LayoutInflater.from(context).createView(name, null, attrs);
                    final View createdView = view;
                    new Handler().post(new Runnable() {
                        public void run() {
                            TextView textView = (TextView) createdView.findViewById(R.id.title);

                            textView.setTypeface(yekanTypeface, Typeface.NORMAL);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return view;
            }
        };

        // Must happen before the market switch below and before either dialog's buttons can be
        // pressed.
        market = SplashActivity.market;
        app = (ToBejashBekhounApplication) getApplication();
        tracker = app.getTracker();

        // Standard way for getting version code from manifest
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup throws, installedVersionCode stays at 200.
            installedVersionCode = pInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The same file and keys are written in onStop. latestVersionCode falls back to the
        // installed code when nothing has been stored.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE);
        commentEnabled = sharedPreferences.getBoolean("isCommentEnable", true);
        enterCounter = sharedPreferences.getInt("userEnterCounter", 0);
        originalMusicTitle = sharedPreferences.getString("originalMusicTitle", "");
        neverAskAgain = sharedPreferences.getBoolean("isNeverAskAgainChecked", false);
        latestVersionCode = sharedPreferences.getInt("currentVersionCode", installedVersionCode);

        //Firebase remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults let checkForUpdate read values even before any fetch has completed.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        long cacheExpiration;
        // In developer mode every fetch skips the cache. Otherwise cached values are reused.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        } else {
            cacheExpiration = 3600; // 1 hour in seconds
        }

        // Fetching is asynchronous. The listener is scoped to this activity, so it is dropped when
        // the activity stops. Fetched values are activated only on success, but the update check
        // runs on failure too, using whatever values are already active.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }

                        // onResume usually checks first with the previously active values; this
                        // second check matters only if no dialog appeared then.
                        if (!updateShown) {
                            checkForUpdate();
                        }
                    }
                });

        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The typefaces are reloaded on each onCreate and overwrite the static fields.
        yekanTypeface = Typeface.createFromAsset(getAssets(), "fonts/XM Yekan.ttf");
        robotoRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        // Fills the market name and URLs used by the dialogs and logs which market this build
        // reports, once per onCreate.
        switch (market) {
            case MYKET:
                marketName = "مایکت";
                marketPageUrl = "http://myket.ir/app/com.evtelix.apps.tobejashbekhoun/?lang=fa";
                downloadUrl = "https://www.myket.ir/get/app";
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("App Publisher Market")
                        .setAction("Myket")
                        .build());
                break;
            case IRANAPPS:
                marketName = "ایران اپس";
                marketPageUrl = "http://iranapps.ir/app/com.evtelix.apps.tobejashbekhoun";
                downloadUrl = "http://iranapps.ir/dl";
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("App Publisher Market")
                        .setAction("Iran Apps")
                        .build());
                break;
            case PARSHUB:
                marketName = "پارس هاب";
                marketPageUrl = "http://parshub.com/content.jsf?uuid=930481429";
                downloadUrl = "http://mobi.parshub.com/ParsHub.apk";
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("App Publisher Market")
                        .setAction("Pars Hub")
                        .build());
                break;
            case BAZAAR:
                marketName = "بازار";
                marketPageUrl = "https://cafebazaar.ir/app/com.evtelix.apps.tobejashbekhoun/?l=fa";
                downloadUrl = "https://cafebazaar.ir/download/bazaar.apk";
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("App Publisher Market")
                        .setAction("Bazaar")
                        .build());
                break;
        }

        // Recording and mix outputs live under internal storage, whose path is the same for every
        // launch.
        filesDirPath = getFilesDir().getAbsolutePath();
        recordPcmPath = filesDirPath + "/vocal.pcm";
        recordAacPath = filesDirPath + "/vocal.aac";
        recordWavPath = filesDirPath + "/vocal.wav";
        mixPath = filesDirPath + "/finalMix.mp3";

        recordButton = (ImageButton) findViewById(R.id.recordButton);
        archiveButton = (ImageButton) findViewById(R.id.archiveButton);
        settingButton = (ImageButton) findViewById(R.id.settingButton);

        // Opens MusicListActivity; unlike the other buttons, it sends no analytics event.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MusicListActivity.class);
                startActivity(intent);
            }
        });

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ArchiveActivity.class);
                startActivity(intent);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Button")
                        .setAction("Archive")
                        .build());
            }
        });

        // Check if this is original application or not
        if (!getPackageName().equals("com.evtelix.apps.tobejashbekhoun"))
            finish();

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MixerActivity.class);

                // Tells MixerActivity it was opened for editing rather than from a fresh recording
                // flow.
                intent.putExtra("com.evtelix.apps.tobejashbekhoun.EXTRA_MIXER_EDIT_MODE", true);

                startActivity(intent);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Button")
                        .setAction("Mixer")
                        .build());
            }
        });

        // Example: a stored counter of 9 becomes 10 on this launch and shows the dialog. If the
        // user picks neither option, the counter keeps growing and the dialog reappears on every
        // launch.
        if (commentEnabled) {
            enterCounter++;
            if (enterCounter >= 10) {
                showFeedbackDialog();
            }
        }

        // Warns when less than 60 MB is free on external storage.
        showStorageWarning(60, "حافظه جانبی دارای فضای کافی نمی باشد و ممکن است باعث عدم عملکرد صحیح برنامه شود.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one onOptionsItemSelected handles to open TBDesc.
        menu.add(Menu.NONE, 1, Menu.NONE, "درباره");

        return true;
    }

    /**
     * Only support-library overflow-menu rows are intercepted. A view is first created to check
     * that the class loads, and then replaced by the factory's view, which applies the custom font
     * to its title. Every other view, and any row whose creation failed, goes to the default
     * implementation.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (name.contains("android.support.v7.view.menu.ListMenuItemView")) {
            View view = null;

            LayoutInflater li = LayoutInflater.from(context);
            try {
                view = li.createView(name, null, attrs);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (view != null) {
                if (inflaterFactory != null) {
                    view = inflaterFactory.onCreateView(name, context, attrs);
                }

                return view;
            }
        }

        View view = super.onCreateView(name, context, attrs);

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Matches the id given to the single item added in onCreateOptionsMenu; other items go to
        // the superclass.
        if (item.getItemId() == 1) {
            Intent intent = new Intent(this, TBDesc.class);
            startActivity(intent);

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button")
                    .setAction("About")
                    .build());
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // 772 is the request code used by requestAudioPermissions. Each index follows that
        // request's order: audio, read, write, phone state.
        if (requestCode == 772) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
                    && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                settingButton.setEnabled(true);
                settingButton.setAlpha(1f);

                recordButton.setEnabled(true);
                recordButton.setAlpha(1f);

                archiveButton.setEnabled(true);
                archiveButton.setAlpha(1f);
            } else {
                // Any denial re-runs checkPermissions, which then shows the rationale, points to
                // settings, or requests again depending on the rationale state and neverAskAgain.
                checkPermissions();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the update dialog a chance on every return to this screen until it has been shown
        // once.
        if (!updateShown) {
            checkForUpdate();
        }

        // The mixer button needs both recordings to exist and the permissions that the record
        // button's state shows. This runs after onStart's permission check, so it overrides that
        // check's enabling of settingButton whenever a file is missing.
        File pcmFile = new File(recordPcmPath);
        File wavFile = new File(recordWavPath);
        // Example: if the PCM file exists but the WAV file does not, the mixer button is disabled
        // even when all permissions are granted.
        if (pcmFile.exists() && wavFile.exists() && recordButton.isEnabled()) {
            settingButton.setEnabled(true);
            settingButton.setAlpha(1f);
        } else {
            settingButton.setEnabled(false);
            settingButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Below Jelly Bean this check is skipped, so the buttons keep whatever state they already
        // had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            checkPermissions();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists the prompt counters, the permission flag and the last read version code so
        // onCreate can restore them. apply() writes asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("MyPreferenceFile", MODE_PRIVATE).edit();
        editor.putBoolean("isCommentEnable", commentEnabled);
        editor.putInt("userEnterCounter", enterCounter);
        editor.putBoolean("isNeverAskAgainChecked", neverAskAgain);
        editor.putInt("currentVersionCode", latestVersionCode);
        editor.apply();
    }

}

/*
 * Runs the app's entry flow under Robolectric. It covers the launcher intent through the splash
 * screen into the main screen, the permission request with its rationale and settings dialogs, and
 * the rule that the mixer button needs both recordings. It also covers the launch-count feedback
 * prompt, the update dialog and the storage warning. Each test launches the main activity through
 * AppFixtures.launchMain. With false the activity still has to request permissions, while the
 * other tests pass true. Launches share the private preference file holding userEnterCounter and
 * isCommentEnable, and ShadowAlertDialog's record of the latest dialog, which is reset so that a
 * null result means no dialog appeared.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the same private preference file the activity uses, so a test can seed the counter
     * before a launch and read what the launch wrote.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPreferenceFile", Context.MODE_PRIVATE);
    }

    /**
     * Throws a NullPointerException rather than failing an assertion if the id is missing from the
     * current layout.
     */
    private static boolean enabled(Activity main, int id) {
        return main.findViewById(id).isEnabled();
    }

    /**
     * String.valueOf turns a missing title into the text "null", so the assertion fails instead of
     * throwing.
     */
    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void launcherStartsSplashWhichSetsMarketAndOpensMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(SplashActivity.Market.BAZAAR, SplashActivity.market);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantingTheRequestEnablesTheButtons() {
        MainActivity main = AppFixtures.launchMain(false).get();
        // The activity asks for permissions on its own during launch. 772 is the request code the
        // test later replays in onRequestPermissionsResult.
        assertEquals(772, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(enabled(main, R.id.recordButton));
        assertFalse(enabled(main, R.id.archiveButton));
        assertFalse(enabled(main, R.id.settingButton));

        // The grant is also recorded on the shadow application, so any later permission check
        // agrees with the GRANTED results passed next. The four results line up with the four
        // entries of AppFixtures.PERMISSIONS.
        shadowOf(app).grantPermissions(AppFixtures.PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(772, AppFixtures.PERMISSIONS, new int[]{granted, granted, granted, granted});
        assertTrue(enabled(main, R.id.recordButton));
        assertTrue(enabled(main, R.id.archiveButton));
        assertTrue(enabled(main, R.id.settingButton));
    }

    @Test
    public void refusalShowsRationaleThenSettingsDialog() {
        // With a rationale due for RECORD_AUDIO, the launch shows an explanation dialog before
        // asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        MainActivity main = AppFixtures.launchMain(false).get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("برای استفاده از برنامه کلیه دسترسی ها لازم می باشد.", String.valueOf(shadowOf(rationale).getMessage()));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click only posts its work, and idling the main looper runs it, so the repeated
        // request is visible to the next assertion.
        ShadowLooper.idleMainLooper();
        assertEquals(772, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(enabled(main, R.id.recordButton));

        // The user refuses again with "never ask again": no rationale any more.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        int denied = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(772, AppFixtures.PERMISSIONS, new int[]{denied, denied, denied, denied});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // A reference comparison shows that a second, different dialog was built rather than the
        // rationale being shown again.
        assertTrue(settings != rationale);
        assertFalse(enabled(main, R.id.recordButton));
        assertFalse(enabled(main, R.id.archiveButton));
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The settings dialog's positive button sends the user to the app-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void mixerButtonNeedsBothRecordings() throws Exception {
        // The button state is only re-checked on resume, hence each pause/resume cycle. After the
        // PCM file alone the button stays off; it turns on once the WAV file also exists.
        ActivityController<MainActivity> controller = AppFixtures.launchMain(true);
        MainActivity main = controller.get();
        assertFalse(enabled(main, R.id.settingButton));
        new File(MainActivity.recordPcmPath).createNewFile();
        controller.pause().resume();
        assertFalse(enabled(main, R.id.settingButton));
        new File(MainActivity.recordWavPath).createNewFile();
        controller.pause().resume();
        assertTrue(enabled(main, R.id.settingButton));
    }

    private AlertDialog launchOnce() {
        // Resetting first means a null return proves this launch showed no dialog. Pausing and
        // stopping afterwards ends the visit before the next one.
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> controller = AppFixtures.launchMain(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop();
        return dialog;
    }

    private AlertDialog feedbackOnLaunch(int clickButton) {
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> controller = AppFixtures.launchMain(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("نظرتون درباره تو بجاش بخون چیه؟", title(dialog));
        // 0 means "cancel the dialog". It cannot clash with a button id because DialogInterface's
        // button constants are all negative.
        if (clickButton == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(clickButton).performClick();
        }
        ShadowLooper.idleMainLooper();
        controller.pause().stop();
        return dialog;
    }

    @Test
    public void feedbackPromptFromTheTenthLaunch() {
        // Trace: the counter is seeded at 8, a launch raises it to 9 without a prompt, and the
        // following launch shows the prompt. "Negative" resets the counter to 0, cancelling from 9
        // leaves it at 5, and "neutral" clears isCommentEnable. After that, even a counter of 20
        // brings no prompt.
        prefs().edit().putInt("userEnterCounter", 8).commit();
        assertNull(launchOnce());
        assertEquals(9, prefs().getInt("userEnterCounter", -1));

        feedbackOnLaunch(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, prefs().getInt("userEnterCounter", -1));

        prefs().edit().putInt("userEnterCounter", 9).commit();
        feedbackOnLaunch(0);
        assertEquals(5, prefs().getInt("userEnterCounter", -1));

        prefs().edit().putInt("userEnterCounter", 9).commit();
        feedbackOnLaunch(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean("isCommentEnable", true));
        prefs().edit().putInt("userEnterCounter", 20).commit();
        assertNull(launchOnce());
    }

    @Test
    public void agreeingToCommentOpensTheMarketAndStopsThePrompt() {
        prefs().edit().putInt("userEnterCounter", 9).commit();
        ShadowAlertDialog.reset();
        ActivityController<MainActivity> controller = AppFixtures.launchMain(true);
        // Accepting the prompt starts an ACTION_EDIT intent with the market's bazaar details URI
        // for this package. isCommentEnable reads false once the screen has stopped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent comment = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, comment.getAction());
        assertEquals("bazaar://details?id=com.evtelix.apps.tobejashbekhoun", comment.getDataString());
        controller.pause().stop();
        assertFalse(prefs().getBoolean("isCommentEnable", true));
    }

    @Test
    public void updateDialogOnlyForANewerVersion() {
        // With the installed package info untouched, no update dialog appears either during launch
        // or from work posted afterwards.
        assertNull(launchOnce());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Editing the shadow's package info changes the versionCode the app reads. With 9, the
        // next launch shows the update dialog with its fixed title and message.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 9;
        AlertDialog update = launchOnce();
        assertEquals("نسخه جدید", title(update));
        assertEquals("نسخه جدید برنامه آماده دریافت است.\n\nبهبود کیفیت صدا\nرفع اشکالات",
                String.valueOf(shadowOf(update).getMessage()));
    }

    @Test
    public void storageWarningOnlyBelowTheLimit() {
        MainActivity main = AppFixtures.launchMain(true).get();
        ShadowAlertDialog.reset();
        // Given 0 the method shows nothing. Given 1L << 40 (1,099,511,627,776) it shows a dialog
        // whose message is exactly the text passed in.
        main.showStorageWarning(0, "low");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.showStorageWarning(1L << 40, "low");
        assertEquals("low", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}

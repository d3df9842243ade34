/*
 * Shared test setup: starts the app through its launcher path, queues AsyncTask work until a test
 * releases it, and copies committed audio into the app's file paths. holdTasks must run before the
 * code under test starts a task, because it installs the executor override. runHeldTask then takes
 * tasks oldest first and idles the main looper so their posted results land. makeVocalPair calls
 * launchMain first and writes to MainActivity's static path fields.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part shared by the tests: the launcher start, the user's permission grants, the
 * background tasks held until a test runs them, and the committed audio fixtures put where the
 * app reads them.
 */
final class AppFixtures {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Static and shared by every test in the JVM, so holdTasks clears it and no work from an
     * earlier test is left.
     */
    private static final List<Runnable> heldTasks = new ArrayList<>();

    private AppFixtures() {
    }

    /** Holds each AsyncTask's background work in the returned queue until the test runs it. */
    static List<Runnable> holdTasks() {
        heldTasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        return heldTasks;
    }

    /** Runs the oldest held task, then what it posted to the main thread. */
    static void runHeldTask() {
        // Oldest first; on an empty queue, remove(0) throws IndexOutOfBoundsException.
        heldTasks.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    static void runHeldTasks() {
        // The queue is checked again after each run, so tasks that a task itself starts are run
        // too.
        while (!heldTasks.isEmpty()) {
            runHeldTask();
        }
    }

    /** Starts the app as the launcher does: SplashActivity, then the MainActivity it opens. */
    static ActivityController<MainActivity> launchMain(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        if (grantPermissions) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen's next started intent is the one it fired, and it is handed to
        // MainActivity unchanged.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** Copies a committed fixture (src/test/resources/fixtures) to a file. */
    static File copyFixture(String name, File dest) throws Exception {
        try (InputStream in = AppFixtures.class.getResourceAsStream("/fixtures/" + name)) {
            // getResourceAsStream gives null for a missing fixture, which makes Files.copy throw.
            // An existing destination is overwritten.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    /** Gives the MP3 a solid cover of the colour with the app's own Mp3TagWriter. */
    static void addCover(File mp3, int color) {
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(color);
        Mp3TagWriter.writeTags(RuntimeEnvironment.getApplication(), mp3.getPath(), cover, "2026", "Zed");
    }

    /**
     * Makes vocal.pcm from the song fixture and vocal.wav from the AAC take with the app's own
     * native filterAll and convertToWave, at the paths MainActivity sets.
     */
    static void makeVocalPair(boolean keepVocals) throws Exception {
        launchMain(true);
        File song = copyFixture("song.mp3", new File(MainActivity.filesDirPath, "song.mp3"));
        copyFixture("take.aac", new File(MainActivity.recordAacPath));
        // Built but not created, so onCreate does not run and only its native methods are used.
        ConvertingActivity converter = Robolectric.buildActivity(ConvertingActivity.class).get();
        callNative(converter, "setRD", keepVocals);
        callNative(converter, "filterAll", song.getPath(), MainActivity.recordPcmPath);
        callNative(converter, "convertToWave", MainActivity.recordAacPath, MainActivity.recordWavPath);
    }

    /** Calls one of an activity's private native methods by name. */
    static Object callNative(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Matches on name and argument count only. The first declared match is invoked, and
            // reflection boxes and unboxes primitive arguments.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

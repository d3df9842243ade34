/*
 * Starts the main screen with permissions granted and makes it visible so the decor view is
 * measured and laid out. It then draws that view into a bitmap of the same size and compresses the
 * bitmap to PNG.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in Robolectric as the phone's launcher does and writes a PNG of the
 * main screen to target/screens/main.png. The host's part is only granting the permissions the
 * user would grant. Run: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Activity main = AppFixtures.launchMain(true).visible().get();
        // Lets work posted to the main looper run, so the screen is drawn in its settled state.
        ShadowLooper.idleMainLooper();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory. The folder is created if missing, and an earlier
        // PNG is overwritten.
        File png = new File("target/screens/main.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png);
    }
}

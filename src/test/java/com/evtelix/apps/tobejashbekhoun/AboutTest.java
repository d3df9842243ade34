/*
 * Opens the about screen from MainActivity's menu and checks that TBDesc fills its four text
 * views.
 */
package com.evtelix.apps.tobejashbekhoun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutItemOpensTBDescWithTheFourNativeTexts() {
        MainActivity main = AppFixtures.launchMain(true).get();
        // Menu item id 1 is the one expected to start TBDesc.
        shadowOf(main).clickMenuItem(1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TBDesc.class.getName(), next.getComponent().getClassName());

        TBDesc about = Robolectric.buildActivity(TBDesc.class, next).setup().get();
        int[] views = {R.id.versionView, R.id.myName, R.id.copyRight, R.id.myEmail};
        // Paired by index with views: each view must read "text " plus the number at its index, so
        // versionView expects "text 836".
        int[] ids = {836, 772, 110, 345};
        for (int i = 0; i < views.length; i++) {
            assertEquals("text " + ids[i], ((TextView) about.findViewById(views[i])).getText().toString());
        }
    }
}

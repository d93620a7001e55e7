/*
 * Checks that the app refuses to start when the server demands a newer version. The class-level
 * setup raises the server's minimum before the test runs, and teardown lowers it afterwards. The
 * test follows the splash screen's launch intent into the block screen and reads the text it
 * shows.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A server minimum version above this app's 1046 blocks the app with the server's message. */
@RunWith(RobolectricTestRunner.class)
public class BlockStartTest extends HostedAppTest {

    @BeforeClass
    public static void serverWantsANewerApp() {
        // Runs once before any test in the class opens the splash screen, so the first version
        // check the app makes already sees the raised minimum.
        AppHost.server().putAppString("minAllowedVersionAndroid", "1047");
    }

    @AfterClass
    public static void restore() {
        // Lowers the minimum to 1000, below the app's version, so later tests that read the same
        // server value start normally.
        AppHost.server().putAppString("minAllowedVersionAndroid", "1000");
    }

    @Test
    public void blockScreenShowsTheServersMessage() {
        SplashActivity splash = startSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records the launch, so the captured intent is used to build and set up
        // the block screen by hand.
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class, next).setup().get();
        TextView message = (TextView) block.findViewById(R.id.block_page_text_view);
        assertEquals("Please update the app to keep using it.", message.getText().toString());
    }
}

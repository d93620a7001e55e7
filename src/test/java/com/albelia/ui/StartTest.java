/*
 * Robolectric tests of how the app starts through the splash screen. They cover browsing as a
 * guest, going straight home when signed in, pressing back on the splash, and replaying the
 * tutorial from Help. Each test builds the splash and checks which activity it starts next and
 * whether it finishes.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.dialogs.YesNoDialog;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: launcher -> splash -> its three ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedAppTest {

    @Test
    public void skipOpensHomeInBrowseModeWithItsButtons() {
        SplashActivity splash = startSplash();
        // A signed-out splash offers both Sign in and Join now.
        assertTrue(splash.findViewById(R.id.sign_in).isShown());
        assertTrue(splash.findViewById(R.id.join_now).isShown());
        splash.findViewById(R.id.browse_to_app).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, next);
        // In browse mode, home still shows its account, locations and menu buttons.
        for (int id : new int[] {R.id.my_account, R.id.home_locations, R.id.home_menu}) {
            View button = home.findViewById(id);
            assertTrue(button.isShown());
        }
    }

    @Test
    public void signedInStartGoesStraightHome() {
        Login login = new Login(RuntimeEnvironment.getApplication(), "dana@example.com", "1234");
        login.call();
        // A direct Login with error code 0 leaves the app signed in before the splash runs.
        assertEquals(0, login.getErrorCode());
        // The push channel that the app took off with at start is registered with the server.
        String channel = UAirship.shared().getPushManager().getChannelId();
        assertNotNull(channel);
        // The server's stored push token for this user must equal the channel id the app
        // registered.
        assertEquals(channel, AppHost.server().pushToken("dana@example.com"));

        SplashActivity splash = startSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // After sending a signed-in user home, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashAsksASignedInUserToExitInsteadOfGoingHome() {
        signIn("dana@example.com");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Three seconds of looper time lets any delayed navigation run. The only activity started
        // must be the exit question, the next check must return null, and the splash must stay
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(YesNoDialog.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tutorialReplaysFromHelp() {
        new Login(RuntimeEnvironment.getApplication(), "dana@example.com", "1234").call();
        SplashActivity splash = startSplash();
        HomeActivity home = start(HomeActivity.class, shadowOf(splash).getNextStartedActivity());
        home.findViewById(R.id.my_account).performClick();
        MainActivity account = start(MainActivity.class, shadowOf(home).getNextStartedActivity());

        ViewGroup helpItems = (ViewGroup) account.findViewById(R.id.help_items);
        // The first entry in Help is Tutorial, and clicking it restarts SplashActivity.
        assertEquals("Tutorial", ((TextView) helpItems.getChildAt(0).findViewById(R.id.text)).getText().toString());
        helpItems.getChildAt(0).performClick();
        Intent replay = shadowOf(account).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), replay.getComponent().getClassName());

        SplashActivity tutorial = start(SplashActivity.class, replay);
        // In tutorial mode, the splash shows close, hides the browse button and starts nothing on
        // its own.
        assertTrue(tutorial.findViewById(R.id.close).isShown());
        assertFalse(tutorial.findViewById(R.id.browse_to_app).isShown());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }
}

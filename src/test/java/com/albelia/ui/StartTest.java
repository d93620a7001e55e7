package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.host.AppHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 1 and 10 and the start: launcher -> splash -> its three ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void host() {
        AppHost.server();
    }

    @Before
    public void loaders() {
        AppHost.awaitAppStrings(RuntimeEnvironment.getApplication());
    }

    static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void skipOpensHomeInBrowseModeWithItsButtons() {
        SplashActivity splash = startSplash();
        assertTrue(splash.findViewById(R.id.sign_in).isShown());
        assertTrue(splash.findViewById(R.id.join_now).isShown());
        splash.findViewById(R.id.browse_to_app).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.my_account, R.id.home_locations, R.id.home_menu}) {
            View button = home.findViewById(id);
            assertTrue(button.isShown());
        }
    }

    @Test
    public void signedInStartGoesStraightHome() {
        Login login = new Login(RuntimeEnvironment.getApplication(), "dana@example.com", "1234");
        login.call();
        assertEquals(0, login.getErrorCode());

        SplashActivity splash = startSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

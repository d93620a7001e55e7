/*
 * Checks under Robolectric, with a bare Application, what the app keeps on the device. A session
 * cookie written through one PersistentCookieStore is read back by a new store and is gone after
 * clear. Values set through Pref come back unchanged from its getters.
 */
package com.albelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.albelia.Pref;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** What the app keeps on the device between runs: the session cookie and the encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionStorageTest {

    @Test
    public void sessionCookieSurvivesRestartUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        BasicClientCookie session = new BasicClientCookie("SESSION", "abc123");
        session.setDomain("127.0.0.1");
        session.setPath("/");
        new PersistentCookieStore(app).addCookie(session);

        // Each step builds a new store on the same application, so the cookie has to come from
        // what the earlier store kept, as after a restart, and not from the instance that wrote
        // it.
        List<Cookie> afterRestart = new PersistentCookieStore(app).getCookies();
        assertEquals(1, afterRestart.size());
        assertEquals("abc123", afterRestart.get(0).getValue());
        assertEquals("/", afterRestart.get(0).getPath());

        // clear on one store has to empty what every later store reads.
        new PersistentCookieStore(app).clear();
        assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
    }

    @Test
    public void prefGivesBackWhatItStored() {
        // Pref gets the application before any get or set call.
        Pref.init(RuntimeEnvironment.getApplication());
        Pref.setPrefString(Pref.EMAIL, "ann@example.com");
        Pref.setPrefBoolean(Pref.IS_LOOGED_IN, true);
        Pref.setPrefInt(Pref.ORDER_ID, 42);
        assertEquals("ann@example.com", Pref.getPrefString(Pref.EMAIL));
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        assertEquals(42, Pref.getPrefInt(Pref.ORDER_ID));
    }
}

package com.albelia.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.ui.MainActivity;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.fragments.biz.BusinessListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the app's job tests share: the host's server and app strings, and steps through the app's screens. */
public abstract class HostedAppTest {

    @BeforeClass
    public static void host() {
        AppHost.server();
    }

    @Before
    public void loaders() {
        AppHost.awaitAppStrings(RuntimeEnvironment.getApplication());
    }

    /** The check-in screen of this test: its order tracker (one for the whole app) stops with the test. */
    protected MainActivity mTable;

    @After
    public void stopTracker() {
        if (mTable != null) {
            mTable.stopOrderTracker();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for 20 s at most, the main looper 100 ms on between tries. */
    protected static <T> T await(Callable<T> what) {
        return await(20000, Duration.ofMillis(100), what);
    }

    /**
     * Polls until what gives a value other than null or false, and returns it; between tries the
     * app's threads run 20 ms and the main looper idles step on.
     */
    protected static <T> T await(long timeoutMillis, Duration step, Callable<T> what) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            T v;
            while ((v = what.call()) == null || Boolean.FALSE.equals(v)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            return v;
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** The launcher's screen, started and past its splash time. */
    protected static SplashActivity startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    /** The activity of this intent, built and set up, the main looper idled. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity that from has just started (no waiting), checked to be of this type, and started. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The next activity a screen starts, of any kind, waiting for the app's background calls. */
    protected static Intent next(Activity from) {
        return await(() -> shadowOf(from).getNextStartedActivity());
    }

    /** Waits for the app to start an activity of this class (skipping others); returns its intent, not built. */
    protected static Intent awaitIntent(Activity from, Class<?> screen) {
        return await(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Waits for the app to start an activity of this class (skipping others) and starts it. */
    protected static <T extends Activity> T awaitStarted(Activity from, Class<T> type) {
        return start(type, awaitIntent(from, type));
    }

    /** Gives the PIN in the dialog that from started, and follows on to the next screen. */
    protected static <T extends Activity> T pin(Activity from, String pin, Class<T> next) {
        return start(next, pinned(from, pin, next));
    }

    /** As pin, but returns the next screen's intent, not built. */
    protected static Intent pinned(Activity from, String pin, Class<?> next) {
        EnterPasswordDialog dialog = awaitStarted(from, EnterPasswordDialog.class);
        ((EditText) dialog.findViewById(R.id.password)).setText(pin);
        idle();
        shadowOf(from).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return awaitIntent(from, next);
    }

    private static NetworkInfo sNetwork;

    /** Takes the device's network away, or gives back the one it had. */
    protected static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            sNetwork = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? sNetwork : null);
    }

    /** Signs the user in (PIN 1234) with the app's own call. */
    protected static void signIn(String email) {
        Login login = new Login(RuntimeEnvironment.getApplication(), email, "1234");
        login.call();
        assertEquals(0, login.getErrorCode());
    }

    /** The list of the business list page of this type, once it has rows. */
    protected static ListView listOf(MainActivity main, int type) {
        final ListView[] list = new ListView[1];
        await(() -> {
            for (Fragment pager : main.getSupportFragmentManager().getFragments()) {
                for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                    if (f instanceof BusinessListFragment && f.getArguments().getInt("type") == type && f.getView() != null) {
                        list[0] = (ListView) f.getView().findViewById(R.id.list);
                    }
                }
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text an error or notice dialog shows. */
    protected static String message(Activity errorDialog) {
        return text(errorDialog, R.id.message_1);
    }

    /** Clicks the shown view whose text is text (or its clickable parent). */
    protected static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger down at x and up at toX. */
    protected static void touch(View v, float x, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected static void slideToPay(Activity a) {
        View slider = a.findViewById(R.id.slide_to_pay);
        touch(slider, 1, 1 + 2 * Math.max(1, slider.getWidth()));
    }
}

package com.albelia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.host.AppHost;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.SurveyDialog;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job 27: the payment confirmation and its rating (jobs 25 and 26 have no way in from this flavour's screens). */
@RunWith(RobolectricTestRunner.class)
public class PaymentEndJobsTest {

    @BeforeClass
    public static void host() {
        AppHost.server();
    }

    @Before
    public void loaders() {
        AppHost.awaitAppStrings(RuntimeEnvironment.getApplication());
    }

    /** The check-in screen of this test: its order tracker (one for the whole app) stops with the test. */
    private MainActivity mTable;

    @After
    public void stopTracker() {
        if (mTable != null) {
            mTable.stopOrderTracker();
        }
    }

    @Test
    public void paymentAfterCheckInShowsTheConfirmationAndTheRatingReachesTheServer() throws Exception {
        AppHost.newUser("end-rate@example.com", true);
        signIn("end-rate@example.com");
        HomeActivity home = awaitStarted(StartTest.startSplash(), HomeActivity.class);
        home.findViewById(R.id.home_togo).performClick();
        idle();
        MainActivity list = awaitStarted(home, MainActivity.class);
        listOf(list).performItemClick(null, 0, 0);
        MainActivity main = mTable = pin(list, "1234", MainActivity.class);
        int order = new JSONObject(AppHost.get("/till/open?code=" + text(main, R.id.code))).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Pizza&Price=20");
        waitFor(() -> main.getCurrFragment() instanceof OpenTableMenuFragment);
        clickText(main, "View and pay the bill");
        waitFor(() -> main.findViewById(R.id.items) != null && ((ViewGroup) main.findViewById(R.id.items)).getChildCount() > 0);
        clickText(main, main.getString(R.string.continue_btn_unlock_mode));
        waitFor(() -> main.findViewById(R.id.slide_to_pay) != null && main.findViewById(R.id.slide_to_pay).isShown());
        View slider = main.findViewById(R.id.slide_to_pay);
        touch(slider, 1, 1 + 2 * Math.max(1, slider.getWidth()));
        waitFor(() -> main.getCurrFragment() instanceof ConfirmationFragment);
        assertEquals("Thank you for dining at Ledo", text(main, R.id.payment_confirmed_thank_you_tv));
        main.findViewById(R.id.payment_confirmed_done_btn).performClick();
        SurveyDialog survey = awaitStarted(main, SurveyDialog.class);
        survey.findViewById(R.id.rating_4).performClick();
        survey.findViewById(R.id.payment_confirmed_done_btn).performClick();
        waitFor(survey::isFinishing);
        shadowOf(main).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        assertEquals(4, AppHost.server().stars(order));
        awaitStarted(main, HomeActivity.class);
    }

    // ------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits for the app to start an activity of this class (skipping others) and runs it. */
    private static <T extends Activity> T awaitStarted(Activity from, Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && type.getName().equals(next[0].getComponent().getClassName()));
        T started = Robolectric.buildActivity(type, next[0]).setup().get();
        idle();
        return started;
    }

    private static void signIn(String email) {
        Login login = new Login(RuntimeEnvironment.getApplication(), email, "1234");
        login.call();
        assertEquals(0, login.getErrorCode());
    }

    /** Gives the PIN in the dialog that from started, and follows on to the next screen. */
    private static <T extends Activity> T pin(Activity from, String pin, Class<T> next) throws Exception {
        EnterPasswordDialog dialog = awaitStarted(from, EnterPasswordDialog.class);
        ((EditText) dialog.findViewById(R.id.password)).setText(pin);
        idle();
        shadowOf(from).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return awaitStarted(from, next);
    }

    /** Clicks the shown view whose text is text (or its clickable parent). */
    private static void clickText(Activity a, String text) {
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
    private static void touch(View v, float x, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ListView listOf(MainActivity main) throws Exception {
        final ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof BusinessListFragment && f.getArguments().getInt("type") == BusinessListFragment.TYPE_NEARBY && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.list);
                }
            }
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

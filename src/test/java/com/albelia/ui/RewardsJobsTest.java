/*
 * Robolectric tests that drive the app's rewards and loyalty screens against the hosted server
 * that AppHost provides. Each test seeds a user on the server and signs in, either with a direct
 * Login call or through the login screen. It then walks from screen to screen by passing the
 * intent that next() yields from one activity to start(). Along the way it checks row texts,
 * progress-bar values and the URL loaded in a WebView. The progress test first pays for a till
 * order over raw HTTP, so the server already counts one visit when the app asks for it.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.MCApp;
import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.dialogs.OfferDialog;
import com.albelia.ui.views.LoyaltyProgressBar;
import com.albelia.ui.views.RewardsProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Browsing rewards and offers, and loyalty progress, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest extends HostedAppTest {

    @Test
    public void rewardsListShowsTheServersBenefitsAndOpensTheirPage() {
        AppHost.newUser("rewards-list@example.com", false);
        // Signing in before the splash starts lets the splash go straight to home, which is the
        // path next(startSplash()) relies on.
        new Login(RuntimeEnvironment.getApplication(), "rewards-list@example.com", "1234").call();
        HomeActivity home = start(HomeActivity.class, next(startSplash()));

        home.findViewById(R.id.home_rewards_layout).performClick();
        MainActivity rewards = start(MainActivity.class, next(home));
        ListView list = (ListView) rewards.findViewById(R.id.rewards_list_view);
        // The list rows keep the server's order: names() reads the R.id.name text of each laid-out
        // child in turn.
        assertEquals("[Free garlic knots, Free large pizza, $3 off at Dupont]", names(list, R.id.name).toString());

        // Position 1 is the second row, "Free large pizza", whose offer page must load benefit
        // 102.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent offer = next(rewards);
        assertEquals(OfferDialog.class.getName(), offer.getComponent().getClassName());
        OfferDialog page = start(OfferDialog.class, offer);
        // The WebView can sit at any depth under the container, so find() searches the tree by
        // type instead of by id.
        WebView web = find(page.findViewById(R.id.container), WebView.class);
        assertEquals(AppHost.server().baseUrl() + "/mobileApi/getBenefitHtml?Html=1&BenefitID=102", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void progressShowsTheVisitsTheServerCountsAfterAPaidOrder() throws Exception {
        String email = "rewards-progress@example.com";
        AppHost.newUser(email, true);
        // The visit is paid before the app signs in, so the first rewards status the app fetches
        // already counts it.
        paidQuickPayVisit(email);

        SplashActivity splash = startSplash();
        splash.findViewById(R.id.sign_in).performClick();
        LoginActivity login = start(LoginActivity.class, next(splash));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.login_btn).performClick();
        HomeActivity home = start(HomeActivity.class, next(login));

        MCApp app = (MCApp) RuntimeEnvironment.getApplication();
        // Waits up to 20 seconds of wall-clock time for the background rewards call. Each round
        // idles the main looper and sleeps 20 ms. If the status never arrives, the loop simply
        // ends and the await below fails.
        long end = System.currentTimeMillis() + 20000;
        while (app.getRewardsStatus() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // The widget text can still show an older value at first, so the test waits for the "N of
        // 5" form before the exact check.
        await(() -> text(home, R.id.home_widget_text).endsWith(" of 5"));
        assertEquals("1 of 5", text(home, R.id.home_widget_text));
        // One visit of five gives 1 / 5 = 0.2 on the progress bar, within 0.001.
        assertEquals(0.2f, ((LoyaltyProgressBar) home.findViewById(R.id.home_widget_progress)).getValue(), 0.001f);
        home.findViewById(R.id.home_widget).performClick();
        MainActivity status = start(MainActivity.class, next(home));
        String title = ((TextView) status.findViewById(R.id.frag_rewards_status_next_reward_title)).getText().toString();
        // The next-reward title names the visits still needed: 5 - 1 = 4, surrounded by spaces.
        assertTrue(title, title.contains(" 4 "));
        RecyclerView rows = (RecyclerView) status.findViewById(R.id.recycler_view);
        assertEquals("[Free garlic knots, Free large pizza, $3 off at Dupont]", names(rows, R.id.item_reward_status_name).toString());

        home.findViewById(R.id.home_rewards_layout).performClick();
        ListView list = (ListView) start(MainActivity.class, next(home)).findViewById(R.id.rewards_list_view);
        // The second row of the rewards list shows the same 0.2 progress that the home widget
        // showed.
        assertEquals(0.2f, ((LoyaltyProgressBar) list.getChildAt(1).findViewById(R.id.value)).getValue(), 0.001f);
    }

    @Test
    public void guestIsSentBackToSignInFromRewardsAndProgress() {
        SplashActivity splash = startSplash();
        // Browsing skips sign-in, so home runs with no user.
        splash.findViewById(R.id.browse_to_app).performClick();
        HomeActivity home = start(HomeActivity.class, next(splash));

        home.findViewById(R.id.home_rewards_layout).performClick();
        assertEquals(SplashActivity.class.getName(), next(home).getComponent().getClassName());

        // A fresh home screen is started for the widget half of the test.
        home = start(HomeActivity.class, new Intent(home, HomeActivity.class));
        home.findViewById(R.id.home_widget).performClick();
        Intent message = next(home);
        // For a guest, the widget opens a message screen whose text is in the "message_1" extra.
        assertEquals("Sign in to see your rewards.", message.getStringExtra("message_1"));
        // Answering that screen with RESULT_OK is what makes home go on to the splash.
        shadowOf(home).receiveResult(message, Activity.RESULT_OK, null);
        idle();
        assertEquals(SplashActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void rewardsProgressBarIsDrawn() {
        // Passes if drawing throws nothing; the 480 by 120 layout gives the bar a real size, so
        // its drawing code runs with nonzero bounds.
        RewardsProgressBar bar = new RewardsProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.setValue(3);
        bar.layout(0, 0, 480, 120);
        bar.draw(new Canvas(Bitmap.createBitmap(480, 120, Bitmap.Config.ARGB_8888)));
    }

    /** The user checks in at the quick-pay place (ID 3); the till bills a pizza and closes, charging the card. */
    private static void paidQuickPayVisit(String email) throws Exception {
        // A separate cookie jar keeps this HTTP session apart from the app's own, so the app stays
        // signed out until the test signs in.
        java.net.CookieManager jar = new java.net.CookieManager();
        AppHost.post(jar, "/mobileApi/login", "Pass=1234&Locale=en_US&Username=" + email);
        // The server answers getCode for place 3 with a check-in code in "ReturnString", which the
        // till then uses to open the order.
        String code = new JSONObject(AppHost.post(jar, "/mobileApi/getCode", "BID=3&Pass=1234")).getString("ReturnString");
        int order = new JSONObject(AppHost.get("/till/open?code=" + code)).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Pizza&Price=12&Quantity=1");
        // Closing the order is what charges the card and records the visit; any status other than
        // "Closed" fails here.
        assertEquals("Closed", new JSONObject(AppHost.get("/till/close?OrderID=" + order)).getString("Status"));
    }

    /**
     * Each child must hold a TextView with the given id, or the cast throws. Only the children
     * currently laid out are read.
     */
    private static List<String> names(ViewGroup rows, int id) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            l.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return l;
    }

    /**
     * Depth-first search: it checks the view itself first, then each child in order, and returns
     * the first match, or null when none matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}

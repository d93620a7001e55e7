/*
 * Drives the business screens end to end against the hosted test server. Each test reaches its
 * screen from the splash screen, either browsing or signed in. Several tests check in at a
 * business with a PIN and then call the till endpoints directly, so the app sees the server-side
 * state change. Tests then wait for the screen the app moves to, or read the URL its web view
 * loaded. The private helpers build on the inherited ones: press follows a home button to the
 * MainActivity it starts, and checkIn chains sign-in, the to-go list and the PIN.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.methods.reward.GetRewardList;
import com.albelia.data.Reward;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.activities.HelperActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.dinein.CodeFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The business list and details, check-in, rewards, the open-table menu and web pages. */
@RunWith(RobolectricTestRunner.class)
public class BusinessJobsTest extends HostedAppTest {

    /**
     * Business names used by several tests; their order in the assertions is the order the nearby
     * list shows.
     */
    private static final String DUPONT = "Ledo Pizza Dupont Circle", ADAMS = "Ledo Pizza Adams Morgan", BETHESDA = "Ledo Pizza Bethesda";

    // ------------------------------------------------------------ the list and details

    @Test
    public void listIsNearestFirstAndSearchAndCitiesNarrowIt() throws Exception {
        MainActivity main = press(browseHome(), R.id.home_locations);
        ListView aroundMe = listOf(main, BusinessListFragment.TYPE_NEARBY);
        // Four rows in nearest-first order; the other tests depend on row 0 and row 1 as they
        // appear here.
        assertEquals(Arrays.asList(ADAMS, DUPONT, BETHESDA, "Ledo Pizza Wildwood"), names(aroundMe));

        // The header action reveals the search field; typing filters the same nearby list, and
        // idling lets the filter finish before the adapter is read.
        main.findViewById(R.id.header_action_img).performClick();
        ((EditText) main.findViewById(R.id.search_edit)).setText("dupont");
        idle();
        assertEquals(Arrays.asList(DUPONT), names(aroundMe));

        // The cities tab has its own list; row 1 is Washington, the second of the two cities.
        main.findViewById(R.id.tab_cities).performClick();
        ListView cities = listOf(main, BusinessListFragment.TYPE_CITIES);
        assertEquals(Arrays.asList("Bethesda", "Washington"), names(cities));
        cities.performItemClick(null, 1, 1);
        // The city's businesses arrive later and replace the city names in the same ListView, so
        // the test polls until Dupont appears.
        await(() -> names(cities).contains(DUPONT));
        assertEquals(Arrays.asList(ADAMS, DUPONT), names(cities));
    }

    @Test
    public void detailsShowTheChosenBusinessItsMapMarkerAndItsPickupPage() throws Exception {
        MainActivity main = press(browseHome(), R.id.home_locations);
        // Row 1 of the nearby list is Dupont, as the first test shows.
        listOf(main, BusinessListFragment.TYPE_NEARBY).performItemClick(null, 1, 1);
        HelperActivity details = awaitStarted(main, HelperActivity.class);
        assertEquals(DUPONT, text(details, R.id.business_name));
        assertEquals("1500 Connecticut Ave NW, Washington", text(details, R.id.business_address));
        assertEquals("Open today 11:00-22:00", text(details, R.id.hours));
        assertEquals("Pizza and pasta.", text(details, R.id.direction_description));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.images_pager)).getAdapter().getCount());

        // getMapAsync hands over the map only in a callback, so the markers are copied into a list
        // that idling fills.
        final List<Marker> markers = new ArrayList<>();
        ((MapView) details.findViewById(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                markers.addAll(map.getMarkers());
            }
        });
        idle();
        assertEquals(1, markers.size());
        // The marker position is compared to within 1e-4 degrees.
        assertEquals(38.9096, markers.get(0).getPosition().latitude, 1e-4);
        assertEquals(-77.0434, markers.get(0).getPosition().longitude, 1e-4);

        details.findViewById(R.id.call_btn).performClick();
        assertEquals("tel:2025550101", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.navigate_btn).performClick();
        // The navigate intent uses a geo URI with a 0,0 center and the marker's coordinates as the
        // query.
        assertEquals("geo:0,0?q=38.9096,-77.0434", shadowOf(details).getNextStartedActivity().getDataString());

        ((View) details.findViewById(R.id.business_details_button_tv).getParent()).performClick();
        WebViewActivity page = awaitStarted(details, WebViewActivity.class);
        // BID=1 identifies Dupont in the pickup page URL.
        assertEquals(AppHost.server().baseUrl() + "/pages/pickup?appType=Ledo&BID=1", loadedUrl(page));
    }

    // ------------------------------------------------------------ check-in, rewards and the open-table menu

    @Test
    public void checkInWithTheRightPinShowsTheServersCodeAndMovesOnWhenTheTillOpens() throws Exception {
        MainActivity code = checkIn("biz-checkin@example.com", 0, "1234");
        String shown = text(code, R.id.code);
        // The code comes from the server, and the assertion only requires four digits.
        assertTrue(shown.matches("\\d{4}"));
        assertEquals("Show this code to your server", text(code, R.id.text));
        // Half a second of real time plus idling shows that the code screen stays put while the
        // till has not opened.
        Thread.sleep(500);
        idle();
        assertTrue(code.getCurrFragment() instanceof CodeFragment);

        // Opening the till with the shown code returns ErrorCode 0 and an order; the app then
        // moves to the open-table menu, which is polled for.
        assertTrue(AppHost.get("/till/open?code=" + shown).contains("\"ErrorCode\":0"));
        await(() -> code.getCurrFragment() instanceof OpenTableMenuFragment);
    }

    @Test
    public void wrongPinShowsTheServersMessage() throws Exception {
        MainActivity list = press(signedInHome("biz-wrongpin@example.com"), R.id.home_togo);
        // The PIN 9999 is rejected, so enterPin waits for an ErrorDialog rather than the next
        // MainActivity.
        ErrorDialog error = enterPin(list, 0, "9999", ErrorDialog.class);
        assertEquals("Wrong PIN, please try again.", message(error));
    }

    @Test
    public void rewardChosenAtCheckInComesOffTheBill() throws Exception {
        MainActivity code = checkIn("biz-reward@example.com", 1, "1234");
        ViewPager rewards = (ViewPager) code.findViewById(R.id.pager);
        // Two rewards are offered at check-in; page 1 is the Dupont reward chosen below.
        assertEquals(2, rewards.getAdapter().getCount());
        rewards.setCurrentItem(1);
        // Two seconds of looper time let the pager settle on page 1 before its title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("$3 off at Dupont", text(code, R.id.reward_title));
        // The toggle is taken from the second child fragment, the one matching pager page 1.
        ImageView toggle = (ImageView) code.getCurrFragment().getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.toggle);
        toggle.performClick();
        // Choosing the reward switches the toggle's drawable to the vv2 resource; the test polls
        // for that.
        await(() -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.vv2);

        // GetRewardList is called directly for business "1" to read the server's reward state,
        // independent of the screen.
        GetRewardList list = new GetRewardList(code, "1");
        list.call();
        Reward chosen = list.getResult().get(1);
        assertEquals("$3 off at Dupont", chosen.getTitle());
        assertTrue(chosen.isRedeemed());
        String order = AppHost.get("/till/open?code=" + text(code, R.id.code));
        // The regex keeps only the digits after "OrderID"; if the response has no such field,
        // replaceAll returns the whole string unchanged.
        String orderId = order.replaceAll(".*\"OrderID\":(\\d+).*", "$1");
        assertTrue(AppHost.get("/till/addItem?OrderID=" + orderId + "&Name=Pizza&Price=10&Quantity=1").contains("\"Subtotal\":2.01"));
        await(() -> code.getCurrFragment() instanceof OpenTableMenuFragment);
    }

    @Test
    public void openTableMenuCategoryOpensItsPage() throws Exception {
        MainActivity code = checkIn("biz-menu@example.com", 0, "1234");
        String shown = text(code, R.id.code);
        // The till is opened right after check-in, and the response is kept so its OrderID can be
        // checked against the page URL.
        String order = AppHost.get("/till/open?code=" + shown);
        await(() -> code.getCurrFragment() instanceof OpenTableMenuFragment);
        RecyclerView items = (RecyclerView) code.findViewById(R.id.menu_items);
        // The menu list fills asynchronously; five child views are awaited, and children 1 and 2
        // are the Pizza and Pasta categories.
        await(() -> items.getChildCount() == 5);
        assertEquals("Pizza", ((TextView) items.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals("Pasta", ((TextView) items.getChildAt(2).findViewById(R.id.name)).getText().toString());

        items.getChildAt(2).performClick();
        WebViewActivity page = awaitStarted(code, WebViewActivity.class);
        String orderId = order.replaceAll(".*\"OrderID\":(\\d+).*", "$1");
        // The expected URL carries BID=2 twice, along with the client code, the order id and a
        // category route after the hash.
        assertEquals(AppHost.server().baseUrl() + "/pages/menu?BID=2&clientCode=" + shown
                + "&orderID=" + orderId + "&BID=2#/category/2/class/hot", loadedUrl(page));
    }

    // ------------------------------------------------------------ web pages

    @Test
    public void orderAheadAndDeliveryLoadTheirPagesWhoseLinksReachTheApp() throws Exception {
        HomeActivity home = signedInHome("biz-pages@example.com");
        // Order ahead opens a MainActivity whose web view loads the pickup page.
        assertEquals(page("pickup?appType=Ledo"), loadedUrl(press(home, R.id.home_order_ahead_layout)));
        MainActivity delivery = press(home, R.id.home_delivery);
        assertEquals(page("delivery?appType=Ledo"), loadedUrl(delivery));

        WebView web = (WebView) delivery.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://gohome"));
        awaitStarted(delivery, HomeActivity.class);
        assertTrue(delivery.isFinishing());
    }

    @Test
    public void menuAndInfoLoadTheirPages() throws Exception {
        HomeActivity home = browseHome();
        assertEquals(page("menu"), loadedUrl(press(home, R.id.home_menu)));
        assertEquals(page("info"), loadedUrl(press(home, R.id.home_more_info)));
    }

    @Test
    public void helpAndLegalPagesLoadTheirPages() throws Exception {
        MainActivity account = press(browseHome(), R.id.my_account);
        // Each row holds the section header id, the section's item container id, the item label
        // and the expected page name.
        Object[][] rows = {{R.id.help, R.id.help_items, "App FAQ", "faq"}, {R.id.about, R.id.about_items, "About Us", "story"},
                {R.id.about, R.id.about_items, "Terms & Conditions", "terms"}, {R.id.about, R.id.about_items, "Privacy Policy", "privacy"}};
        for (Object[] row : rows) {
            ViewGroup items = (ViewGroup) account.findViewById((Integer) row[1]);
            // The header is clicked only while its items are hidden, so a section already open
            // from an earlier row is not clicked again.
            if (items.getVisibility() != View.VISIBLE) {
                account.findViewById((Integer) row[0]).performClick();
            }
            for (int i = 0; i < items.getChildCount(); i++) {
                // Items are matched by their label text, and every child with that label gets
                // clicked.
                if (row[2].equals(((TextView) items.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                    items.getChildAt(i).performClick();
                }
            }
            idle();
            assertEquals(page((String) row[3]), loadedUrl(account));
            // Going back returns to the account screen so that the next row's section and items
            // can be found.
            account.onBackPressed();
            idle();
        }
    }

    // ------------------------------------------------------------ helpers

    private static String page(String name) {
        // For example, "menu" gives the server base URL followed by "/pages/menu".
        return AppHost.server().baseUrl() + "/pages/" + name;
    }

    /**
     * Idling after the click lets the tap's work run before waiting for the MainActivity that the
     * screen starts.
     */
    private static MainActivity press(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        idle();
        return awaitStarted(from, MainActivity.class);
    }

    /**
     * Skips sign-in by using the splash screen's browse button.
     */
    private static HomeActivity browseHome() throws Exception {
        SplashActivity splash = startSplash();
        splash.findViewById(R.id.browse_to_app).performClick();
        return awaitStarted(splash, HomeActivity.class);
    }

    private static HomeActivity signedInHome(String email) throws Exception {
        // The user is created on the hosted server and signed in before the splash screen starts,
        // so the splash leads straight to home.
        AppHost.newUser(email, true);
        signIn(email);
        return awaitStarted(startSplash(), HomeActivity.class);
    }

    /** Home to-go (pickup mode), a tap on the list's row, the PIN: the screen the PIN leads to. */
    private static <T extends Activity> T enterPin(MainActivity list, int row, String pin, Class<T> next) throws Exception {
        // The row index is passed as both the position and the id of the clicked item.
        listOf(list, BusinessListFragment.TYPE_NEARBY).performItemClick(null, row, row);
        return pin(list, pin, next);
    }

    private MainActivity checkIn(String email, int row, String pin) throws Exception {
        // The checked-in screen is stored in the inherited mTable field as well as returned.
        return mTable = enterPin(press(signedInHome(email), R.id.home_togo), row, pin, MainActivity.class);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so names are read
            // even for rows not laid out on screen.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static String loadedUrl(Activity activity) {
        // The URL is the last one the WebView's Robolectric shadow recorded.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}

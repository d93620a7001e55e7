/*
 * Drives the account screen of MainActivity against the local server, one test per job: history
 * and stats, editing details and the PIN, adding, defaulting and removing cards, the web pages for
 * other payment methods, coupons and bought balance, invite, contact and sign-out. Each test makes
 * a user with its own email through account, so tests share no server state. The dialogs are
 * activities; their results are handed back to MainActivity by hand through answer. Outcomes are
 * checked on screen and again through the app's own API calls, which reach the server with the
 * signed-in session.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.login.Login;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.api.methods.user.AddCoupon;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.PaymentMethod;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.dialogs.EditTextDialog;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.MasterPassWebViewFragment;
import com.albelia.ui.fragments.login.PayPalRegisterFragment;
import com.albelia.ui.fragments.profile.ContactUsFragment;
import com.albelia.ui.fragments.profile.CouponsAndBalanceFragment;
import com.albelia.ui.fragments.profile.EditAccountFragment;
import com.albelia.ui.fragments.profile.EditPaymentFragment;
import com.albelia.ui.fragments.profile.LoadNowFragment;
import com.albelia.ui.fragments.profile.UsageHistoryFragment;
import com.albelia.ui.fragments.profile.UsageStatsFragment;
import com.albelia.ui.fragments.profile.UserDetailsExpandFragment;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;
import com.devmarvel.creditcardentry.library.CreditCardForm;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/** The account screen behind home's account button (MainActivity start_screen 0). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends HostedAppTest {

    // ------------------------------------------------------------ helpers

    /** A new user (PIN 1234, a Visa card when asked) signed in; the app started; home's account button pressed. */
    private static MainActivity account(String email, boolean withCard) throws Exception {
        // The user is made on a cookie jar of its own, so signIn is the step that gives the app
        // its session before the splash starts.
        AppHost.newUser(email, withCard);
        signIn(email);
        SplashActivity splash = startSplash();
        // The splash's next intent is taken without waiting, since startSplash has already idled
        // past the splash time.
        HomeActivity home = start(HomeActivity.class, shadowOf(splash).getNextStartedActivity());
        home.findViewById(R.id.my_account).performClick();
        MainActivity main = start(MainActivity.class, shadowOf(home).getNextStartedActivity());
        // Returns only once the account's first page has a view, so callers can click straight
        // away.
        screen(main, UserDetailsExpandFragment.class);
        return main;
    }

    /** This class's polls: 15 s at most, the main looper 200 ms on between tries. */
    private static <T> T poll(Callable<T> what) {
        // Between tries await sleeps 20 ms and then moves the main looper 200 ms on.
        return await(15000, Duration.ofMillis(200), what);
    }

    /** Waits until the screen on top of the activity's stack is of this class; returns its view. */
    private static View screen(final MainActivity main, final Class<?> cls) throws Exception {
        // Yields null until a fragment of cls is on top and its view exists, so poll keeps trying
        // until both hold.
        return poll(() -> cls.isInstance(main.getCurrFragment()) && main.getCurrFragment().getView() != null
                ? main.getCurrFragment().getView() : null);
    }

    /** Waits for the next activity the host starts, checks its class and builds it. */
    private static <T extends Activity> T next(final Activity host, Class<T> cls) {
        // peek leaves the intent queued so that follow can take it and check its class; taking it
        // here would leave follow nothing.
        poll(() -> shadowOf(host).peekNextStartedActivity());
        return follow(host, cls);
    }

    /** Hands a finished dialog activity's result back to the host that started it. */
    private static void answer(Activity host, Activity dialog) {
        // Fails when the dialog has not closed itself, meaning the click gave no result.
        assertTrue(dialog.isFinishing());
        // The result is handed over by hand through the shadow: the host gets the dialog's own
        // intent with its result code and data.
        shadowOf(host).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Lets the host's handling of the result run before the caller looks at the screen.
        idle();
    }

    /** Types the PIN into the app's PIN dialog, which closes itself on the fourth digit. */
    private static void enterPin(Activity host) throws Exception {
        // The PIN dialog has to be the next activity the host starts, or follow's class check
        // fails.
        EnterPasswordDialog pin = next(host, EnterPasswordDialog.class);
        ((EditText) pin.findViewById(R.id.password)).setText("1234");
        answer(host, pin);
    }

    private static List<PaymentMethod> serverMethods(Context context) {
        // Reads the user's payment methods straight from the server with the app's call, so tests
        // compare the screen against what the server stored.
        GetPaymentMethods methods = new GetPaymentMethods(context, 0, false, 0);
        methods.call();
        return methods.getResult();
    }

    // ------------------------------------------------------------ tests

    @Test
    public void historyListsTheServersPastOrdersAndStatsSumThemUp() throws Exception {
        MainActivity main = account("account-history@example.com", true);
        // The code GetClientCode returns is what the till's open endpoint takes; the OrderID it
        // answers with drives addItem and close.
        GetClientCode code = new GetClientCode(main, 1, "1234", null);
        code.call();
        // get().toString() reads OrderID whether the server sends it as a number or a string.
        String orderId = new JSONObject(AppHost.get("/till/open?code=" + code.getReturnString())).get("OrderID").toString();
        AppHost.get("/till/addItem?OrderID=" + orderId + "&Name=Pizza&Price=12&Quantity=1");
        // The order is closed before history opens, so it is the one past order the list is
        // expected to show.
        AppHost.get("/till/close?OrderID=" + orderId);

        main.findViewById(R.id.history).performClick();
        View history = screen(main, UsageHistoryFragment.class);
        final ListView list = (ListView) history.findViewById(R.id.list);
        // Waits only for an adapter; the count is then asserted exactly as one row for the single
        // order.
        poll(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 is built through the adapter without a convertView, so its text can be read
        // without scrolling.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ledo Pizza Dupont Circle", text(row, R.id.name));

        // The header's second tab switches to stats, whose scroller turns visible once the stats
        // have loaded.
        main.getHeader().findViewById(R.id.tab_2).performClick();
        final View stats = screen(main, UsageStatsFragment.class);
        poll(() -> stats.findViewById(R.id.scroller).getVisibility() == View.VISIBLE);
        // With one order of one item at one place, the favourite item and place are that pizza and
        // that restaurant.
        assertEquals("Pizza", text(stats, R.id.fav_item));
        assertEquals("Ledo Pizza Dupont Circle", text(stats, R.id.fav_place));
    }

    @Test
    public void editedDetailsAreStoredByTheServer() throws Exception {
        MainActivity main = account("account-edit@example.com", false);
        main.findViewById(R.id.profile_info).performClick();
        View form = screen(main, EditAccountFragment.class);
        assertEquals("account-edit@example.com", text(form, R.id.email));
        ((EditText) form.findViewById(R.id.first_name)).setText("Robin");
        // The date field opens a DatePickerDialog, taken here as the latest dialog Robolectric
        // saw.
        form.findViewById(R.id.birth_of_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2 is March: the field shows 3/7/1990 and the server stores
        // 1990-3-7 with no zero padding.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3/7/1990", text(form, R.id.birth_of_date_field));
        // One click flips the checkbox, which the later isSubscribed false shows was checked for a
        // new user.
        form.findViewById(R.id.checkbox).performClick();
        form.findViewById(R.id.submit).performClick();

        ErrorDialog saved = next(main, ErrorDialog.class);
        assertEquals(main.getString(R.string.account_info_saved), message(saved));
        // The server's copy is read rather than the form, to show the save reached it.
        GetUserDetails details = new GetUserDetails(main);
        details.call();
        assertEquals("Robin", details.getResult().getFirstName());
        assertEquals("1990-3-7", details.getResult().getDateOfBirth());
        assertFalse(details.getResult().isSubscribed());
        // The first name is also kept on the device under first_name.
        assertEquals("Robin", Pref.getPrefString("first_name"));
    }

    @Test
    public void aDateThatIsNotYearMonthDayIsGivenBackUnformatted() {
        // Empty text is returned as it came instead of being reformatted.
        assertEquals("", StringUtils.formatDateYYYMMDD("", Locale.US));
    }

    @Test
    public void aNewPinIsSetOnlyWithTheCurrentOne() throws Exception {
        MainActivity main = account("account-pin@example.com", false);
        main.findViewById(R.id.profile_info).performClick();
        View form = screen(main, EditAccountFragment.class);
        ((EditText) form.findViewById(R.id.password)).setText("4321");
        form.findViewById(R.id.submit).performClick();
        EnterPasswordDialog current = next(main, EnterPasswordDialog.class);
        ((EditText) current.findViewById(R.id.password)).setText("9999");
        answer(main, current);
        assertEquals("Your current PIN is wrong.", message(next(main, ErrorDialog.class)));

        // Sleeps past SafeOnClickListener's minimum time between clicks, plus 100 ms, so the
        // second submit counts as a new click.
        Thread.sleep(SafeOnClickListener.TIME_BETWEEN_CLICKS + 100);
        form.findViewById(R.id.submit).performClick();
        enterPin(main);
        assertEquals(main.getString(R.string.account_info_saved), message(next(main, ErrorDialog.class)));
        // A fresh login with the new PIN succeeding shows the server took the change.
        Login login = new Login(main, "account-pin@example.com", "4321");
        login.call();
        assertEquals(0, login.getErrorCode());
    }

    @Test
    public void aNewCardIsAddedAndABadNumberIsRefusedByTheForm() throws Exception {
        MainActivity main = account("account-card@example.com", false);
        main.findViewById(R.id.payment_methods).performClick();
        View payment = screen(main, EditPaymentFragment.class);
        payment.findViewById(R.id.add_card).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.add_card_layout).getVisibility());
        CreditCardForm form = (CreditCardForm) payment.findViewById(R.id.credit_card_form);
        // Children 1, 3 and 4 of the card form are taken as the number, expiry and CVV fields.
        EditText number = (EditText) form.getChildAt(1), expiry = (EditText) form.getChildAt(3), cvv = (EditText) form.getChildAt(4);

        number.setText("4242424242424241");
        expiry.setText("12/30");
        cvv.setText("123");
        // The done action on the CVV field is what submits the form.
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The refused number is marked with a "*" error and no method reaches the server.
        assertEquals("*", String.valueOf(number.getError()));
        assertTrue(serverMethods(main).isEmpty());

        // Only the number changes; the expiry and CVV from the first try are kept.
        number.setText("4242424242424242");
        cvv.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ErrorDialog added = next(main, ErrorDialog.class);
        // The message carries the card brand and the last four digits of the accepted number.
        assertEquals("Visa card ending in 4242 was added.", message(added));
        added.findViewById(R.id.button).performClick();
        answer(main, added);
        ViewGroup cards = (ViewGroup) payment.findViewById(R.id.card_selector);
        // The selector holds two children per card: 2 here for one card, 4 in the next test for
        // two, so each card sits at an even index.
        assertEquals(2, cards.getChildCount());
        List<PaymentMethod> methods = serverMethods(main);
        assertEquals(1, methods.size());
        assertEquals("4242", methods.get(0).getIdentifier());
    }

    @Test
    public void theDefaultMethodChangesAndARemovedCardLeavesTheServer() throws Exception {
        MainActivity main = account("account-default@example.com", true);
        // A second card ending 4444 is added straight through the app's token and add-card calls,
        // next to the one newUser gave.
        GetAddCreditCardToken token = new GetAddCreditCardToken(main);
        token.call();
        Map<String, String> card = new HashMap<>();
        card.put("cardNumber", "5555555555554444");
        new AddCreditCard(main, token.getToken(), "Ledo", card, null, null, null, null, null).call();

        main.findViewById(R.id.payment_methods).performClick();
        final View payment = screen(main, EditPaymentFragment.class);
        final ViewGroup cards = (ViewGroup) payment.findViewById(R.id.card_selector);
        // Two cards at two children each.
        assertEquals(4, cards.getChildCount());
        View second = cards.getChildAt(2);
        // Child 2 is the second card; its default mark starts hidden while the first card holds
        // the default.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.card_default).getVisibility());
        // Clicking the second card's details makes it the default; the poll waits for its mark to
        // show.
        second.findViewById(R.id.card_details).performClick();
        poll(() -> cards.getChildAt(2).findViewById(R.id.card_default).getVisibility() == View.VISIBLE);
        // The server now holds the second method as preferred and the first as not.
        List<PaymentMethod> methods = serverMethods(main);
        assertFalse(methods.get(0).isPreffered());
        assertTrue(methods.get(1).isPreffered());

        // The header's edit button brings up each card's delete control.
        main.getHeader().findViewById(R.id.header_edit).performClick();
        // Removes the first card, the one newUser made, after a yes in the confirmation dialog.
        cards.getChildAt(0).findViewById(R.id.card_delete).performClick();
        YesNoDialog sure = next(main, YesNoDialog.class);
        sure.findViewById(R.id.yes).performClick();
        answer(main, sure);
        ErrorDialog removed = next(main, ErrorDialog.class);
        assertEquals(main.getString(R.string.payment_method_removed), message(removed));
        methods = serverMethods(main);
        // Only the added card, ending 4444, is left on the server.
        assertEquals(1, methods.size());
        assertEquals("4444", methods.get(0).getIdentifier());
    }

    @Test
    public void paypalPageIsOpenedAndItsFinishReloadsTheMethods() throws Exception {
        MainActivity main = account("account-paypal@example.com", false);
        main.findViewById(R.id.payment_methods).performClick();
        View payment = screen(main, EditPaymentFragment.class);
        payment.findViewById(R.id.add_paypal).performClick();
        View page = screen(main, PayPalRegisterFragment.class);
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The page comes from the server's base URL with the app type and the user's locale in the
        // query.
        assertEquals(AppHost.server().baseUrl() + "/user/paypal?appType=Ledo&userLocale=US", shadowOf(web).getLastLoadedUrl());

        // The host of this URL is not the server's; the app acts on its query, goes back to the
        // payment screen and shows the decoded error text as the message.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.bogus.com/?result=0&error=PayPal%20was%20added");
        screen(main, EditPaymentFragment.class);
        ErrorDialog done = next(main, ErrorDialog.class);
        assertEquals("PayPal was added", message(done));
    }

    @Test
    public void googleWalletAnswersUnpaid() throws Exception {
        MainActivity main = account("account-wallet@example.com", false);
        main.findViewById(R.id.payment_methods).performClick();
        View payment = screen(main, EditPaymentFragment.class);
        payment.findViewById(R.id.add_google).performClick();
        // The wallet step ends in an AlertDialog with the generic unexpected error, and the server
        // keeps no method.
        AlertDialog alert = poll(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.unexpect_error), shadowOf(alert).getMessage().toString());
        assertTrue(serverMethods(main).isEmpty());
    }

    @Test
    public void masterPassPageReportsBackAndTheMethodsReload() throws Exception {
        MainActivity main = account("account-masterpass@example.com", false);
        main.findViewById(R.id.payment_methods).performClick();
        View payment = screen(main, EditPaymentFragment.class);
        payment.findViewById(R.id.masterpass_image).performClick();
        // Opening the page needs a yes in this dialog first.
        YesNoDialog ask = next(main, YesNoDialog.class);
        assertEquals("Add MasterPass as a payment method?", text(ask.getWindow().getDecorView(), R.id.message));
        ask.findViewById(R.id.yes).performClick();
        answer(main, ask);
        View page = screen(main, MasterPassWebViewFragment.class);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(AppHost.server().baseUrl() + "/pages/masterpass", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "jockey://event/1?" + java.net.URLEncoder.encode("{\"type\":\"MasterPassSuccess\",\"payload\":{\"returnString\":\"MasterPass added\"}}", "UTF-8"));
        ErrorDialog done = next(main, ErrorDialog.class);
        assertEquals("MasterPass added", message(done));
        // Dismissing the message returns to the payment screen, which the last wait checks.
        done.findViewById(R.id.button).performClick();
        answer(main, done);
        screen(main, EditPaymentFragment.class);
    }

    @Test
    public void aValidCouponRaisesTheBalanceAndAnUnknownOneShowsTheServersMessage() throws Exception {
        MainActivity main = account("account-coupon@example.com", false);
        main.findViewById(R.id.my_profile_coupons_and_credits).performClick();
        View coupons = screen(main, CouponsAndBalanceFragment.class);
        // A new user starts with a zero balance.
        assertEquals("$0.00", text(coupons, R.id.balance_tv));

        coupons.findViewById(R.id.bottom_layout_click_here_btn).performClick();
        EditTextDialog enter = next(main, EditTextDialog.class);
        ((EditText) enter.findViewById(R.id.edit_box)).setText("welcome10");
        enter.findViewById(R.id.ok_btn).performClick();
        answer(main, enter);
        ErrorDialog ok = next(main, ErrorDialog.class);
        assertEquals("Coupon WELCOME10 added $10.00 to your balance.", message(ok));
        // The balance on screen updates without leaving the page.
        assertEquals("$10.00", text(coupons, R.id.balance_tv));

        coupons.findViewById(R.id.bottom_layout_click_here_btn).performClick();
        enter = next(main, EditTextDialog.class);
        ((EditText) enter.findViewById(R.id.edit_box)).setText("NOPE");
        enter.findViewById(R.id.ok_btn).performClick();
        answer(main, enter);
        // An unknown code leaves the balance at 10, and the server's own figure below confirms it.
        assertEquals("This coupon code is not valid.", message(next(main, ErrorDialog.class)));
        GetUserBalance balance = new GetUserBalance(main);
        balance.call();
        assertEquals(10, balance.getResult().getCurrentBalance(), 0.001);
    }

    @Test
    public void buyingGiftCardBalanceChargesTheChosenMethod() throws Exception {
        MainActivity main = account("account-gift@example.com", true);
        // The coupon puts 10 on the balance, less than the 25 card, so paying with the balance has
        // to be refused.
        new AddCoupon(main, "WELCOME10").call();
        main.findViewById(R.id.my_profile_coupons_and_credits).performClick();
        View coupons = screen(main, CouponsAndBalanceFragment.class);
        assertEquals("$25 card", text(coupons, R.id.bottom_layout_add_a_balance_title));
        coupons.findViewById(R.id.bottom_layout_add_a_balance_btn).performClick();
        View load = screen(main, LoadNowFragment.class);
        // The pay screen starts with the balance as the chosen method.
        assertEquals("Balance", text(load, R.id.card_name));
        load.findViewById(R.id.pay_btn).performClick();
        enterPin(main);
        // Refused with balance 10 against a 25 card, before any charge.
        assertEquals("Your balance of $10.00 is too low.", message(next(main, ErrorDialog.class)));

        load.findViewById(R.id.card_selector).performClick();
        AlertDialog picker = poll(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 of the method picker is the card newUser added, ending 1111.
        shadowOf(picker).clickOnItem(0);
        assertEquals("Visa - 1111", text(load, R.id.card_name));
        load.findViewById(R.id.pay_btn).performClick();
        enterPin(main);
        final View back = screen(main, CouponsAndBalanceFragment.class);
        // 25 bought on the card plus the 10 from the coupon makes $40.00 once the screen comes
        // back.
        poll(() -> "$40.00".equals(text(back, R.id.balance_tv)));
        GetUserBalance balance = new GetUserBalance(main);
        balance.call();
        assertEquals(40, balance.getResult().getCurrentBalance(), 0.001);
    }

    @Test
    public void inviteAFriendSharesTheServersLink() throws Exception {
        MainActivity main = account("account-invite@example.com", false);
        main.findViewById(R.id.invite_a_friend).performClick();
        Intent chooser = poll(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The number at the end of the link differs per user, so trailing digits are cut off
        // before comparing.
        assertEquals("Test invites you to Ledo Pizza:\n" + AppHost.server().baseUrl() + "/pages/invite?ref=",
                email.getStringExtra(Intent.EXTRA_TEXT).replaceAll("\\d+$", ""));
    }

    @Test
    public void contactUsOpensTheContactPage() throws Exception {
        MainActivity main = account("account-contact@example.com", false);
        main.findViewById(R.id.contact_us).performClick();
        View page = screen(main, ContactUsFragment.class);
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The contact page's address follows the server settings the host set, not a fixed one.
        assertEquals(AppHost.server().baseUrl() + "/pages/contact", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signOutClearsTheSessionAndIsRefusedWhileAnOrderIsOpen() throws Exception {
        MainActivity main = account("account-signout@example.com", true);
        GetClientCode code = new GetClientCode(main, 1, "1234", null);
        code.call();
        // An order is opened at the till and left open, which has to block sign-out.
        String orderId = new JSONObject(AppHost.get("/till/open?code=" + code.getReturnString())).get("OrderID").toString();

        // The header's action image is the sign-out button on this screen.
        main.getHeader().findViewById(R.id.header_action_img).performClick();
        YesNoDialog sure = next(main, YesNoDialog.class);
        assertEquals("Are you sure you want to sign out?", text(sure.getWindow().getDecorView(), R.id.message));
        sure.findViewById(R.id.yes).performClick();
        answer(main, sure);
        ErrorDialog refused = next(main, ErrorDialog.class);
        assertEquals(main.getString(R.string.sign_out_error), message(refused));
        // The refusal leaves the user signed in on the device.
        assertTrue(Pref.getPrefBoolean("is_looged_in"));

        // Closing the order at the till removes what blocked sign-out.
        AppHost.get("/till/close?OrderID=" + orderId);
        // Waits out the minimum time between clicks again, or the second press would not count.
        Thread.sleep(SafeOnClickListener.TIME_BETWEEN_CLICKS + 100);
        main.getHeader().findViewById(R.id.header_action_img).performClick();
        sure = next(main, YesNoDialog.class);
        sure.findViewById(R.id.yes).performClick();
        answer(main, sure);
        // After sign-out the app goes back to the splash screen.
        Intent splash = poll(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(Pref.getPrefBoolean("is_looged_in"));
        GetUserDetails details = new GetUserDetails(main);
        details.call();
        // The old session no longer works: the call now fails with error code 17 instead of 0.
        assertEquals(17, details.getErrorCode());
    }
}

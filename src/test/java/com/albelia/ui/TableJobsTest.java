/*
 * Robolectric tests of dine-in table flows against the hosted server and its till endpoints. They
 * cover the open bill, full, split and per-item payments, reorder, guests joining by code, the tip
 * bar, quick pay and past receipts. openTable checks a new user in with the app's own loader,
 * opens and fills an order through the till, then restarts from the splash into the open-table
 * screen, which it keeps in sTable. orderScreen, toBill and pay move that screen from its menu to
 * the items, the bill and payment. Results are checked both on screen and on the server through
 * server().
 */
package com.albelia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import android.content.Context;

import com.albelia.Pref;
import com.albelia.api.methods.table.DoPayment;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.data.OrderDetails;
import com.albelia.ui.views.HorizontalPicker;
import com.albelia.ui.views.TipBar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import com.albelia.R;
import com.albelia.api.methods.biz.GetBusinessDetails;
import com.albelia.ui.fragments.biz.BusinessDineInLoader;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.table.GuestListFragment;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** An open table, its bill and payments, receipts. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest extends HostedAppTest {

    /**
     * Runs an API method synchronously and returns its error code; the asserts treat 0 as success.
     */
    private static int call(com.albelia.api.APIMethod m) {
        m.call();
        return m.getErrorCode();
    }

    /**
     * A new signed-in user with a card starts the app and checks in at bid with the app's own
     * check-in loader; the till opens the order with items. Then the app starts again: splash ->
     * home -> the open table (sTable). Returns the till's order id.
     */
    private static int openTable(String email, int bid, String... items) throws Exception {
        AppHost.newUser(email, true);
        signIn(email);
        Context app = RuntimeEnvironment.getApplication();
        HomeActivity home = follow(startSplash(), HomeActivity.class);
        GetBusinessDetails biz = new GetBusinessDetails(app, bid);
        assertEquals(0, call(biz));
        // The app's check-in loader with PIN 1234. The test waits for the is_table_open flag it
        // sets before using the stored table_code.
        new BusinessDineInLoader(home, biz.getResult(), "1234").show();
        await(() -> Pref.getPrefBoolean("is_table_open"));
        // The till opens the order with the code the app saved under table_code.
        int order = new JSONObject(AppHost.get("/till/open?code=" + Pref.getPrefString("table_code"))).getInt("OrderID");
        // Each item string is appended as raw query parameters, for example
        // "Name=Pizza&Price=12&Quantity=2".
        for (String item : items) AppHost.get("/till/addItem?OrderID=" + order + "&" + item);

        // Starting again from the splash, with a table open, leads from home to the open-table
        // MainActivity. The test then waits until that screen has a fragment in its container.
        HomeActivity again = follow(startSplash(), HomeActivity.class);
        sTable = follow(again, MainActivity.class);
        await(() -> sTable.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return order;
    }

    /**
     * Set by openTable and read by the helpers, so each test that uses them must call openTable
     * first.
     */
    private static MainActivity sTable;

    /** The order's item rows on screen as "name price". */
    private static java.util.List<String> rows(MainActivity main) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.items);
        java.util.List<String> l = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            l.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.price)).getText());
        return l;
    }

    /** From the open-table menu to the order's items. */
    private static MainActivity orderScreen() {
        final MainActivity main = sTable;
        clickText(main, "View and pay the bill");
        // The test waits until the items list exists and has at least one row, because the rows
        // arrive from the server.
        await(() -> main.findViewById(R.id.items) != null && ((ViewGroup) main.findViewById(R.id.items)).getChildCount() > 0);
        return main;
    }

    /** Continue to the floating bill (this flavour's bill). */
    private static void toBill(final MainActivity main) {
        clickText(main, main.getString(R.string.continue_btn_unlock_mode));
        await(() -> main.findViewById(R.id.slide_to_pay) != null && main.findViewById(R.id.slide_to_pay).isShown());
    }

    /** Slides to pay and waits until the bill has gone. */
    private static void pay(final MainActivity main) {
        slideToPay(main);
        await(() -> main.findViewById(R.id.slide_to_pay) == null || !main.findViewById(R.id.slide_to_pay).isShown());
    }

    private static OrderDetails server(int order) {
        // Fetches the order as the server now holds it; a nonzero error code fails the test here.
        GetOrderDetails m = new GetOrderDetails(RuntimeEnvironment.getApplication(), order, 0);
        assertEquals(0, call(m));
        return m.getResult();
    }

    @Test
    public void openTableShowsTheServersItemsAndTotal() throws Exception {
        int order = openTable("table-items@example.com", 1, "Name=Pizza&Price=12&Quantity=2", "Name=Soda&Price=3&Quantity=1");
        final MainActivity main = orderScreen();
        // The first row is the automatic reward at -4.99; the pizza row shows 2 x 12 = $24.00.
        assertEquals(Arrays.asList("Free garlic knots $-4.99", "Pizza $24.00", "Soda $3.00"), rows(main));

        // An item added at the till after the screen opened must appear in the list as a fourth
        // row.
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Salad&Price=7");
        await(() -> rows(main).size() == 4);
        assertEquals("Salad $7.00", rows(main).get(3));
        toBill(main);
        // Subtotal: 24 + 3 + 7 - 4.99 = 29.01. The balance due is $2.90 above that.
        assertEquals("$29.01", text(main, R.id.subtotal_value));
        assertEquals("$31.91", text(main, R.id.balance_due_value));
    }

    @Test
    public void fullPaymentWithA15PercentTipClosesTheOrder() throws Exception {
        int order = openTable("table-full@example.com", 1, "Name=Pizza&Price=12&Quantity=2", "Name=Soda&Price=3&Quantity=1");
        MainActivity main = orderScreen();
        toBill(main);
        // Without the salad, the amount starts as the whole balance: $24.21.
        assertEquals("$24.21", text(main, R.id.total_value_edit_text));
        // Leaving the amount field with nothing typed keeps the whole balance, not $0.00.
        TextView amount = (TextView) main.findViewById(R.id.total_value_edit_text);
        amount.requestFocus();
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("$24.21", amount.getText().toString());
        clickText(main, "15%");
        // 15% of 24.21 is 3.6315, shown as $3.63; 24.21 + 3.63 = $27.84.
        assertEquals("$3.63", text(main, R.id.tip_value));
        assertEquals("$27.84", text(main, R.id.my_total_value));
        pay(main);

        OrderDetails after = server(order);
        assertEquals(OrderDetails.STATUS_CLOSED, after.getStatus());
        // The server records the full $27.84 as paid and closes the order, and the app returns
        // home.
        assertEquals(27.84f, after.getTotalPaid(), 0.001f);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void evenSplitOfThreePaysAThird() throws Exception {
        int order = openTable("table-split@example.com", 1, "Name=Pizza&Price=12&Quantity=2", "Name=Soda&Price=3&Quantity=1");
        MainActivity main = orderScreen();
        clickText(main, main.getString(R.string.tab_split_evenly));
        HorizontalPicker picker = (HorizontalPicker) main.findViewById(R.id.picker);
        // The even split starts at 2 people; a tap at 70% of the picker's width selects the next
        // value.
        assertEquals("2", picker.getValues()[picker.getSelectedItem()]);
        touch(picker, picker.getWidth() * 0.7f, picker.getWidth() * 0.7f); // a tap on the next value, 3
        assertEquals("3", picker.getValues()[picker.getSelectedItem()]);
        // A third of the 22.01 subtotal is 7.3367, shown as $7.34.
        assertEquals("$7.34", text(main, R.id.split_evenly_value));
        toBill(main);
        // A third of the 24.21 balance is $8.07, so 24.21 - 8.07 = 16.14 is left open on the
        // server.
        assertEquals("$8.07", text(main, R.id.total_value_edit_text));
        pay(main);

        OrderDetails after = server(order);
        assertEquals(OrderDetails.STATUS_OPEN, after.getStatus());
        assertEquals(16.14f, after.getTotalBalance(), 0.001f);
    }

    @Test
    public void payingMyItemsPaysOnlyThem() throws Exception {
        int order = openTable("table-mine@example.com", 1, "Name=Pizza&Price=12&Quantity=2", "Name=Soda&Price=3&Quantity=1");
        MainActivity main = orderScreen();
        clickText(main, main.getString(R.string.tab_select_items));
        ((ViewGroup) main.findViewById(R.id.items)).getChildAt(2).findViewById(R.id.check).performClick();
        idle();
        toBill(main);
        // Only the Soda is billed: $3.30. The server's balance drops from 24.21 to 20.91, and only
        // the Soda is marked paid.
        assertEquals("$3.30", text(main, R.id.total_value_edit_text));
        pay(main);

        OrderDetails after = server(order);
        assertEquals(20.91f, after.getTotalBalance(), 0.001f);
        assertFalse(after.getItems().get(1).isPaidFor());
        assertTrue(after.getItems().get(2).isPaidFor());
    }

    @Test
    public void reorderReachesTheServer() throws Exception {
        final int order = openTable("table-reorder@example.com", 1, "Name=Pizza&Price=12&Quantity=2", "Name=Soda&Price=3&Quantity=1");
        final MainActivity main = sTable;
        clickText(main, "Reorder");
        await(() -> main.findViewById(R.id.reorder_plus_btn) != null && main.findViewById(R.id.reorder_plus_btn).isShown());
        ((ViewGroup) main.findViewById(R.id.items)).getChildAt(1).findViewById(R.id.reorder_plus_btn).performClick();
        ((ViewGroup) main.findViewById(R.id.items)).getChildAt(1).findViewById(R.id.reorder_plus_btn).performClick();
        main.findViewById(R.id.bottom_btn).performClick();
        await(() -> server(order).getItems().size() == 4);
        assertEquals("Soda", server(order).getItems().get(3).getName());
        assertEquals(2, server(order).getItems().get(3).getQuantity());
    }

    @Test
    public void aGuestJoinsByCodeAndShowsInTheList() throws Exception {
        // The guest signs in and gets a check-in code for place 1 in its own cookie session,
        // before the host opens the table.
        AppHost.newUser("table-guest@example.com", true);
        java.net.CookieManager jar = new java.net.CookieManager();
        AppHost.post(jar, "/mobileApi/login", "Pass=1234&Locale=en_US&Username=table-guest@example.com");
        String code = new JSONObject(AppHost.post(jar, "/mobileApi/getCode", "BID=1&Pass=1234")).getString("ReturnString");
        openTable("table-host@example.com", 1, "Name=Pizza&Price=12");
        final MainActivity main = orderScreen();
        main.findViewById(R.id.add_a_friend_btn).performClick();
        idle();
        ((TextView) main.findViewById(R.id.guest_code)).setText(code);
        await(() -> ((android.widget.ListView) main.findViewById(R.id.list)).getAdapter() != null
                && ((android.widget.ListView) main.findViewById(R.id.list)).getAdapter().getCount() == 2);
        android.widget.ListAdapter members = ((android.widget.ListView) main.findViewById(R.id.list)).getAdapter();
        View guest = members.getView(1, null, (ViewGroup) main.findViewById(R.id.list));
        assertEquals("2. Test User", ((TextView) guest.findViewById(R.id.guest_name)).getText().toString());
    }

    @Test
    public void guestListsAddAFriendButtonOpensTheCodeField() throws Exception {
        openTable("table-guest-list@example.com", 1, "Name=Pizza&Price=12");
        final MainActivity main = sTable;
        GuestListFragment guests = GuestListFragment.newInstance();
        // The guest list is shown directly in the table's container, without going through the
        // menu.
        main.switchFragment(guests, R.id.container, MainActivity.TRANS_NONE);
        idle();
        guests.getView().findViewById(R.id.add_a_friend).performClick();
        await(() -> main.findViewById(R.id.guest_code) != null && main.findViewById(R.id.guest_code).isShown());
    }

    @Test
    public void tipBarDrawsWithoutABackground() {
        // willNotDraw false means the bar draws itself even without a background.
        assertFalse(new TipBar(RuntimeEnvironment.getApplication(), null).willNotDraw());
    }

    @Test
    public void brazilTipBarStopsTheThumbAtTheUnpaidPartOfTheService() {
        TipBar bar = new TipBar(RuntimeEnvironment.getApplication(), null);
        // With a 20 maximum tip and brazilModeOn(100, 40), a requested 0.2 reads back as 0.6.
        bar.setMaxTip(20);
        bar.brazilModeOn(100, 40);
        bar.setValue(0.2f);
        assertEquals(0.6f, bar.getValue(), 0.001f);
    }

    @Test
    public void quickPayChargesTheCardPickedOnTheCodeScreenAndShowsTheReceipt() throws Exception {
        AppHost.newUser("table-quick@example.com", true);
        signIn("table-quick@example.com");
        Context app = RuntimeEnvironment.getApplication();
        GetAddCreditCardToken token = new GetAddCreditCardToken(app);
        assertEquals(0, call(token));
        // A second card is saved, so the code screen has a card to switch to.
        call(new AddCreditCard(app, token.getToken(), "Ledo",
                Collections.singletonMap("cardNumber", "5555555555554444"), null, null, null, null, null));
        HomeActivity home = follow(startSplash(), HomeActivity.class);
        home.findViewById(R.id.home_togo).performClick();
        MainActivity list = awaitStarted(home, MainActivity.class);
        // The test clicks the nearby list at position 3 and enters PIN 1234 to reach the code
        // screen.
        listOf(list, BusinessListFragment.TYPE_NEARBY).performItemClick(null, 3, 3);
        final MainActivity code = mTable = pin(list, "1234", MainActivity.class);
        await(() -> code.findViewById(R.id.change_text) != null);
        // Before the switch, the code screen shows the Visa.
        assertEquals("Visa", text(code, R.id.change_text));
        code.findViewById(R.id.btn_change).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // after the wallet and the Visa
        assertEquals("MasterCard", text(code, R.id.change_text));
        // Waits until the server lists the second payment method as preferred, and keeps that
        // call's result.
        GetPaymentMethods methods = await(() -> { // a fresh call each try: a call adds to its list
            GetPaymentMethods m = new GetPaymentMethods(app, 0, false, 0);
            return call(m) == 0 && m.getResult().get(1).isPreffered() ? m : null;
        });

        // The till opens the order with the code shown on screen.
        int order = new JSONObject(AppHost.get("/till/open?code=" + text(code, R.id.code))).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Pizza&Price=12&Quantity=2");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Soda&Price=3");
        JSONObject closed = new JSONObject(AppHost.get("/till/close?OrderID=" + order));
        // Closing charges the card that was picked on the code screen, the preferred one.
        assertEquals(methods.getResult().get(1).getId(), closed.getInt("CardID"));
        // Closing the order makes the code screen start the receipt screen.
        MainActivity receipt = awaitStarted(code, MainActivity.class);
        await(() -> receipt.findViewById(R.id.my_total_value) != null);
        assertEquals("$22.01", text(receipt, R.id.my_subtotal_value)); // less the automatic welcome reward
        assertEquals("$26.83", text(receipt, R.id.my_total_value)); // with 6% tax and the till's 15% tip
    }

    @Test
    public void quickPayCodeScreenOpenedWithoutNetworkSaysSo() throws Exception {
        AppHost.newUser("table-quick-offline@example.com", true);
        signIn("table-quick-offline@example.com");
        HomeActivity home = follow(startSplash(), HomeActivity.class);
        home.findViewById(R.id.home_togo).performClick();
        MainActivity list = awaitStarted(home, MainActivity.class);
        listOf(list, BusinessListFragment.TYPE_NEARBY).performItemClick(null, 3, 3);
        // pinned() returns the intent for the code screen without starting it, so the network can
        // be cut first.
        Intent codeScreen = pinned(list, "1234", MainActivity.class);
        network(false); // the network is lost before the code screen opens
        MainActivity code = start(MainActivity.class, codeScreen);
        // Opening without a network shows the no_network text in an error dialog.
        assertEquals(code.getString(R.string.no_network), next(code).getStringExtra(com.albelia.ui.dialogs.ErrorDialog.EXTRA_MESSAGE_1));
    }

    @Test
    public void pastReceiptShowsTheServersOrderAndEmailsIt() throws Exception {
        AppHost.newUser("table-receipt@example.com", true);
        signIn("table-receipt@example.com");
        Context app = RuntimeEnvironment.getApplication();
        // Checks in at place 2 with PIN 1234 through the API; the till opens the order from the
        // returned code.
        GetClientCode code = new GetClientCode(app, 2, "1234", "");
        assertEquals(0, call(code));
        int order = new JSONObject(AppHost.get("/till/open?code=" + code.getReturnString())).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Calzone&Price=10");
        GetPaymentMethods methods = new GetPaymentMethods(app, order, false, 0);
        assertEquals(0, call(methods));
        // Pays 5.51 plus a 2.00 tip with the first payment method: the calzone at 10 less the 4.99
        // reward is 5.01, and the bill is 5.51.
        assertEquals(0, call(new DoPayment(app, order, 5.51f, 2f, "Credit", methods.getResult().get(0).getId(), false, false, false, null)));
        HomeActivity home = follow(startSplash(), HomeActivity.class);
        home.findViewById(R.id.my_account).performClick();
        final MainActivity account = follow(home, MainActivity.class);
        account.findViewById(R.id.history).performClick();
        // The test waits for history to list exactly this one order, then opens it.
        await(() -> account.findViewById(R.id.list) != null && ((android.widget.ListView) account.findViewById(R.id.list)).getCount() == 1);
        android.widget.ListView list = (android.widget.ListView) account.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> account.findViewById(R.id.email_receipt) != null && account.findViewById(R.id.email_receipt).isShown());
        assertEquals("Code: " + code.getReturnString(), text(account, R.id.title_code));
        assertEquals("Free garlic knots", text(account, R.id.item_name));
        assertEquals("$2.00", text(account, R.id.my_tip_value));
        // 5.51 + 2.00 tip gives the $7.51 total on the receipt.
        assertEquals("$7.51", text(account, R.id.my_total_value));
        account.findViewById(R.id.email_receipt).performClick();
        await(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent message = shadowOf(account).getNextStartedActivity();
        // Emailing the receipt shows the server's confirmation with the order number and the
        // user's email.
        assertEquals("An invoice for order " + order + " was sent to table-receipt@example.com.",
                message.getStringExtra(com.albelia.ui.dialogs.ErrorDialog.EXTRA_MESSAGE_1));
    }
}

/*
 * Follows one full dining visit, from sign-in and PIN check-in through opening the till and adding
 * an item, to paying, the confirmation screen and the rating survey. The till calls go straight to
 * the hosted server, and the test waits for the app to show each step. After the survey finishes,
 * the test asks the server for the stars stored on the order. A second test checks that the
 * signature view draws itself.
 */
package com.albelia.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.albelia.R;
import com.albelia.data.TableController;
import com.albelia.host.AppHost;
import com.albelia.host.HostedAppTest;
import com.albelia.ui.dialogs.SurveyDialog;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;
import com.albelia.ui.views.SignatureView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payment confirmation and its rating. */
@RunWith(RobolectricTestRunner.class)
public class PaymentEndJobsTest extends HostedAppTest {

    @Test
    public void paymentAfterCheckInShowsTheConfirmationAndTheRatingReachesTheServer() throws Exception {
        AppHost.newUser("end-rate@example.com", true);
        signIn("end-rate@example.com");
        HomeActivity home = awaitStarted(startSplash(), HomeActivity.class);
        home.findViewById(R.id.home_togo).performClick();
        idle();
        MainActivity list = awaitStarted(home, MainActivity.class);
        listOf(list, BusinessListFragment.TYPE_NEARBY).performItemClick(null, 0, 0);
        MainActivity main = mTable = pin(list, "1234", MainActivity.class);
        // The till's JSON reply gives the order id, which is reused to add the pizza and to look
        // up the stars later.
        int order = new JSONObject(AppHost.get("/till/open?code=" + text(main, R.id.code))).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + order + "&Name=Pizza&Price=20");
        await(() -> main.getCurrFragment() instanceof OpenTableMenuFragment);
        await(() -> TableController.getInstance().getOrderDetails().getItems().size() == 2); // the welcome reward, then the pizza
        clickText(main, "View and pay the bill");
        // The bill is ready only once its item container exists and has at least one row.
        await(() -> main.findViewById(R.id.items) != null && ((ViewGroup) main.findViewById(R.id.items)).getChildCount() > 0);
        clickText(main, main.getString(R.string.continue_btn_unlock_mode));
        await(() -> main.findViewById(R.id.slide_to_pay) != null && main.findViewById(R.id.slide_to_pay).isShown());
        slideToPay(main);
        await(() -> main.getCurrFragment() instanceof ConfirmationFragment);
        assertEquals("Thank you for dining at Ledo", text(main, R.id.payment_confirmed_thank_you_tv));
        // Offline, Done's load fails; back online, a second Done loads again and opens the survey.
        network(false);
        main.findViewById(R.id.payment_confirmed_done_btn).performClick();
        // The loader hiding again marks the end of the failed offline load.
        await(() -> main.getCurrFragment().getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        network(true);
        main.findViewById(R.id.payment_confirmed_done_btn).performClick();
        // The tap returns at once: the survey's details load with the loader showing.
        assertEquals(View.VISIBLE, main.getCurrFragment().getView().findViewById(R.id.loader).getVisibility());
        SurveyDialog survey = awaitStarted(main, SurveyDialog.class);
        survey.findViewById(R.id.rating_4).performClick();
        survey.findViewById(R.id.payment_confirmed_done_btn).performClick();
        await(survey::isFinishing);
        // Robolectric does not pass the survey's result back on its own, so it is given to the
        // main screen by hand.
        shadowOf(main).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        // The server holds 4 stars for this order, which matches the fourth rating button.
        assertEquals(4, AppHost.server().stars(order));
        awaitStarted(main, HomeActivity.class);
    }

    @Test
    public void signatureViewDrawsWithoutABackground() {
        // willNotDraw being false means the view draws its own content even without a background.
        assertFalse(new SignatureView(RuntimeEnvironment.getApplication(), null).willNotDraw());
    }
}

package com.albelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.albelia.api.methods.app.CheckEmail;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.login.Login;
import com.albelia.api.methods.table.DoPayment;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.Business;
import com.albelia.data.OrderDetails;
import com.albelia.host.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The app's own API method classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private Context mContext;

    @BeforeClass
    public static void pointAppAtStandIn() {
        AppHost.server();
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        APIMethod.clearCookies();
    }

    private void signIn(String email, String pin) {
        Login login = new Login(mContext, email, pin);
        login.call();
        assertEquals(0, login.getErrorCode());
    }

    @Test
    public void signInThenUserDetailsComeWithTheSessionCookie() {
        GetUserDetails before = new GetUserDetails(mContext);
        before.call();
        assertEquals(17, before.getErrorCode());

        signIn("dana@example.com", "1234");
        GetUserDetails details = new GetUserDetails(mContext);
        details.call();
        assertEquals(0, details.getErrorCode());
        assertEquals("dana@example.com", details.getResult().getUsername());
    }

    @Test
    public void registrationRefusedForAnEmailAlreadyTaken() {
        CheckEmail taken = new CheckEmail(mContext, "dana@example.com");
        taken.call();
        assertFalse(taken.isApproved());
        CheckEmail free = new CheckEmail(mContext, "new.person@example.com");
        free.call();
        assertTrue(free.isApproved());
    }

    @Test
    public void businessListIsNearestFirst() {
        GetBusinessList list = new GetBusinessList(mContext, 38.917957f, -77.03762f, 160, false);
        list.call();
        ArrayList<Business> result = list.getResult();
        assertEquals(3, result.size());
        assertEquals("Ledo Pizza Adams Morgan", result.get(0).getName());
        assertEquals("Ledo Pizza Bethesda", result.get(2).getName());
    }

    @Test
    public void checkInCodeOpensAnOrderAtTheTillAndAPaymentClosesIt() throws Exception {
        signIn("dana@example.com", "1234");
        GetClientCode code = new GetClientCode(mContext, 1, "1234", "");
        code.call();
        assertEquals(0, code.getErrorCode());
        String clientCode = code.getReturnString();

        int orderId = new JSONObject(AppHost.get("/till/open?code=" + clientCode)).getInt("OrderID");
        AppHost.get("/till/addItem?OrderID=" + orderId + "&Name=Pizza&Price=20&Quantity=1");

        GetOrderDetails order = new GetOrderDetails(mContext, 0, 0);
        order.call();
        OrderDetails open = order.getResult();
        assertEquals(orderId, open.getId());
        assertEquals(OrderDetails.STATUS_OPEN, open.getStatus());
        assertEquals(16.51f, open.getTotalPrice(), 0.01f);

        DoPayment payment = new DoPayment(mContext, orderId, open.getTotalPrice(), 3.3f, "Credit", 11,
                false, false, false, null);
        payment.call();
        assertEquals(0, payment.getErrorCode());

        GetOrderDetails after = new GetOrderDetails(mContext, orderId, 0);
        after.call();
        assertEquals(OrderDetails.STATUS_CLOSED, after.getResult().getStatus());
        assertEquals(0f, after.getResult().getTotalBalance(), 0.01f);
    }
}

/*
 * Submits a payment for an order. The constructor packs the amounts, the method, the invoice flag,
 * an optional CPF flag and optional per-item lines into post parameters, then sets the target URL,
 * which setURL can replace. parse pulls the payment ID, the user ID and a feedback-popup flag from
 * the reply for the getters.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.APIPostMethod;
import com.albelia.data.OrderItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoPayment extends APIPostMethod {

    private boolean mShowFeedbackPopup;
    private int mPaymentId;
    private String mUserId;
    private String mURL;

    public DoPayment(Context context, int orderId, float amount, float tipsAmount, String methodType, int paymentMethodId,
                     boolean sendInvoice, boolean use_cpf,boolean  payForItems,List<OrderItem> items) {
        super(context);
        addParams("OrderID", String.valueOf(orderId));
        addParams("ItemAmount", String.valueOf(amount));
        addParams("ServiceAmount", String.valueOf(tipsAmount));
        addParams("MethodType", methodType);
        addParams("MethodID", String.valueOf(paymentMethodId));
        // Booleans are sent as 1 or 0, not as true or false.
        addParams("SendInvoice", String.valueOf(sendInvoice ? 1 : 0));

        // The CPF flag is sent only when the is_portuguese resource is true; otherwise the
        // parameter is absent, not 0.
        if (context.getResources().getBoolean(R.bool.is_portuguese)) {
            addParams("CPF", String.valueOf(use_cpf ? 1 : 0));
        }


        // Each item becomes an object holding its ID and an Amnt of 1, and the whole array is sent
        // as one JSON string under Items. For example, items with IDs 4 and 9 give two entries,
        // each with Amnt 1. items must be non-null on this path.
        if(payForItems){
            JSONArray  orderItems  = new JSONArray();
            for(OrderItem   item  : items){

                JSONObject json  = new JSONObject();

                try {
                    json.put("ID",item.getId());
                    json.put("Amnt",1);
                }catch (JSONException e){
                    Logger.l(e);
                }

                orderItems.put(json);


            }


                addParams("Items",orderItems.toString());

        }




        // The URL is fixed at construction, so a later setURL call overrides it.
        mURL = getRelevantServerURL() + "/payment";
    }

    public int getPaymentId() {
        return mPaymentId;
    }

    public boolean shouldShowFeedbackPopup() {
        return mShowFeedbackPopup;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setURL(String url) {
        mURL = url;
    }

    @Override
    protected String getURL() {
        return mURL;
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // Only the value 1 turns the popup on; a missing key gives 0, which means false.
        mShowFeedbackPopup = 1 == json.optInt("PopUpFeedback");
        try {
            // ReturnString must hold integer text. Otherwise the exception is logged and
            // mPaymentId stays 0, while UserId is still read below.
            mPaymentId = Integer.parseInt(json.getString("ReturnString"));
        } catch (Exception e) {
            Logger.l(e);
        }
        try {
            mUserId = json.getString("UserId");
        } catch (Exception e) {
            Logger.l(e);
        }
        return true;
    }
}

/*
 * Posts a quick order-details request, identified either by order ID or by a code added through
 * addCode. When the reply carries OrderID, parse builds an OrderDetails and hands it to the shared
 * TableController. It also saves the order ID in Pref when none is stored yet.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.api.APIPostMethod;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderDetails extends APIPostMethod {

    private OrderDetails mOrderDetails;

    public GetOrderDetails(Context context, int orderId, long lastUpdate) {
        super(context);

        // A positive order ID drops the Code parameter so that the ID alone identifies the order;
        // a zero or negative ID leaves identification to a code set later with addCode.
        if (orderId > 0) {
            addParams("OrderId", String.valueOf(orderId));
            removeParam("Code");
        }

        addParams("Quick", "1");

        // LastUpdate is sent only when positive; 0 leaves it out.
        if (lastUpdate > 0) {
            addParams("LastUpdate", String.valueOf(lastUpdate));
        }
    }

    public OrderDetails getResult() {
        return mOrderDetails;
    }

    public void markAsQuick() {
        addParams("Quick", "1");
    }

    public void addCode(String code) {
        addParams("Code", code);
    }

    public void removeCode() {
        removeParam("Code");
    }

    @Override
    protected String getURL() {
        return getRelevantServerURL() + "/orderDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // A reply without OrderID leaves mOrderDetails null and changes neither TableController
        // nor Pref.
        if (json.has("OrderID")) {
            mOrderDetails = new OrderDetails(json);

            if (mOrderDetails != null) {
                TableController.getInstance().setOrderDetails(mOrderDetails);
            }
            int orderId = mOrderDetails.getId();
            // The ID is saved only when Pref returns 0 for order_id, so an ID already stored is
            // not overwritten by a later order.
            if (orderId > 0 && Pref.getPrefInt("order_id") == 0) {
                Logger.l("save order id: " + orderId);
                Pref.setPrefInt("order_id", orderId);
            }
        }
        return true;
    }
}

package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.methods.table.GetOrderDetails;

public class GetPreviousOrderDetails extends GetOrderDetails {
	
	/**
	 * The zeros passed to the parent are discarded by clearParams; only OrderID is sent.
	 */
	public GetPreviousOrderDetails(Context context, int orderId) {
		super(context, 0, 0);

		// Drop the parameters set by the parent and query by order id only
		clearParams();

		addParams("OrderID", String.valueOf(orderId));

	}

}

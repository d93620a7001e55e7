/*
 * Loads order details in the background with two requests: one with order id 0 to learn the
 * current order's id, then a full fetch for that id, whose result is kept in mOrderDetails. After
 * loading, the registered listener is notified through post. cancel stops both the base loader and
 * whichever request is in flight.
 */
package com.albelia.ui.fragments.table;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.OrderDetails;
import com.albelia.ui.dialogs.BaseLoader;

public class OrderDetailsLoader extends BaseLoader {

	private GetOrderDetails mGetOrderDetails;
	
	private OnOrderDetailsLoadedListener mOnOrderDetailsLoadedListener;
	
	private OrderDetails mOrderDetails;
	
	public interface OnOrderDetailsLoadedListener {
		
		void onOrderDetailsLoaded();
	}
	
	public OrderDetailsLoader(Context ctx) {
		super(ctx);
	}
	
	public void setOnOrderDetailsLoadedListener(OnOrderDetailsLoadedListener listener) {
		mOnOrderDetailsLoadedListener = listener;
	}
	
	@Override
	public void cancel() {
		super.cancel();
		try {
			// mGetOrderDetails is null before doInBackground starts and after an earlier cancel,
			// so the check skips the request then; any failure while cancelling is only logged.
			if (mGetOrderDetails != null) {
				mGetOrderDetails.cancel();
				mGetOrderDetails = null;
			}
		} catch (Exception e) {
			Logger.l(e);
		}
	}
	
	@Override
	protected void doInBackground() {
		
		// A quick lookup first to get the current order id, then the full details for that order
		mGetOrderDetails = new GetOrderDetails(getContext(), 0, 0L);
		mGetOrderDetails.markAsQuick();
		
		mGetOrderDetails.call();
		
		// isShowing is checked after each blocking call so a loader dismissed mid-request stops
		// early. If the first result is null, no second request is made, mOrderDetails keeps its
		// previous value, and the listener is still notified.
		if (isShowing()) {
			final OrderDetails od = mGetOrderDetails.getResult();
			if (od != null) {
				int orderId = mGetOrderDetails.getResult().getId();
				mGetOrderDetails = new GetOrderDetails(getContext(), orderId, 0L);
				mGetOrderDetails.call();
				mOrderDetails = mGetOrderDetails.getResult();
			}
			
			if (isShowing()) {
				// The listener field is read when the runnable runs, so a listener set after
				// loading started is still called.
				post(new Runnable() {
					
					@Override
					public void run() {
						if (mOnOrderDetailsLoadedListener != null) {
							mOnOrderDetailsLoadedListener.onOrderDetailsLoaded();
						}
					}
				});
			}
		}
	}
}

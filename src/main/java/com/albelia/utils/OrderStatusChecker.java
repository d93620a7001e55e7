/*
 * Background thread that polls the server for the current order and notifies listeners of changes.
 * Each unpaused pass fetches order details, adopts the returned order id and status, and calls the
 * status listener when the status differs from the last one seen; otherwise the items listener
 * hears about reorder-lock and item changes, judged by TableController's order details against
 * mLastOrder. staticInstance hands out one shared instance, and the loop sleeps pollingInterval
 * between passes until cancel().
 */
package com.albelia.utils;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;
import com.albelia.utils.database.DatabaseHelper;

import java.util.ArrayList;

public class OrderStatusChecker extends CancelableThread {

    public static final int POLLING_INTERVAL_DEFAULT = 4000;

    /**
     * True while the server reports a pending reorder; compared with TableController's processing
     * status to detect when that state flips.
     */
    private boolean isSecondOrderLockMode = false;

    private OnOrderStatusChangedListener mListener;
    private OnOrderItemsChangeListener mItemsListener;

    /**
     * Separate from the parent's private field; each request is also passed to setCancelableMethod
     * so cancel() can abort it.
     */
    private GetOrderDetails mMethod;
    private Context mContext;
    /**
     * Starts at -1 so the first poll returning any other status counts as a change.
     */
    private int mOldStatus;
    private int mStatus;
    private int mOrderId;
    private String mClientCode;
    private OrderDetails mLastOrder;
    private boolean mPaused;
    /**
     * Cleared by stopChecker so the next staticInstance call builds a new thread, since a finished
     * Thread cannot be started again.
     */
    private static OrderStatusChecker sInstance;
    private int pollingInterval = POLLING_INTERVAL_DEFAULT;

	/**
	 * Values of getProcessingStatus(); only NO_PENDING versus anything else is tested here.
	 */
	private static final int REORDER_STATUS_NO_PENDING = 0;
	private static final int REORDER_STATUS_PENDING_FROM_OTHER_USER = 1;
	private static final int REORDER_STATUS_PENDING_FROM_CURRENT_USER = 2;

    public static OrderStatusChecker staticInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OrderStatusChecker(context);
        }
        return sInstance;
    }

    public OrderStatusChecker(Context context) {
        super(context, false);
        mContext = context;
        mOrderId = Pref.getPrefInt("order_id");
        mClientCode = Pref.getPrefString("table_code");
        mStatus = 1;
        mOldStatus = -1;
        isSecondOrderLockMode = false;
        pollingInterval = POLLING_INTERVAL_DEFAULT; // by default, 4 sec

        // load polling interval from app strings (in seconds)
        String QuickPayInterval = DatabaseHelper.getInstance(context).getAppStringRepo().getDataByAppStringKey(
                "QuickPayInterval");
        // The app string is in seconds, e.g. "2.5" → 2500 ms. A null or non-numeric value keeps
        // the default.
        try {
            pollingInterval = (int)(Float.parseFloat(QuickPayInterval) * 1000);
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public int getOrderId() {
        return mOrderId;
    }

    public OrderDetails getOrderDetails() {
        return mLastOrder;
    }

    public void setOrderDetails(OrderDetails orderDetails) {
        mLastOrder = orderDetails;
    }

    public int getOrderStatus() {
        return mStatus;
    }

    public void setListener(OnOrderStatusChangedListener listener) {
        mListener = listener;
    }

    public void setOnOrderItemsChangeListener(OnOrderItemsChangeListener listener) {
        mItemsListener = listener;
    }

    public void onPause() {
        mPaused = true;
        Logger.l("pause order checker");
    }

    public void onResume() {
        mPaused = false;
        Logger.l("resume order checker");
    }

    public void setClientCode(String code) {
        mClientCode = code;
    }

    public void run() {
        Logger.l("Start order checker");
        while (!isCancelled()) {
            if (!mPaused) {
                try {
                    Logger.l("check order details");
                    mMethod = new GetOrderDetails(mContext, mOrderId, 0L);
                    // With no order id yet, the table code and quick mode let the server find the
                    // order; once an id is known the code is removed from the request and
                    // forgotten.
                    if (!TextUtils.isEmpty(mClientCode)) {
                        mMethod.addCode(mClientCode);
                    }
                    if (mOrderId == 0) {
                        mMethod.markAsQuick();
                    }
                    if (mOrderId != 0) {
                        mMethod.removeCode();
                        mClientCode = null;
                    }
                    setCancelableMethod(mMethod);
                    mMethod.call();
                    OrderDetails od = mMethod.getResult();
                    if (mLastOrder != null) {
                       Logger.l("-- lastOrder: " + mLastOrder.getSubTotal());
                    }
                    if (od != null) {
                        // A quick lookup fills in the order id, so later passes ask for that order
                        // directly.
                        mOrderId = od.getId();
                        mStatus = od.getStatus();
                        // Rechecked because cancel() may have been called during the network call.
                        if (!isCancelled()) {
                            if (mOldStatus != mStatus) {
                                Logger.l("order status changed: " + mOldStatus + ", " + mStatus);
                                mOldStatus = mStatus;
                                if (mListener != null) {
                                    mListener.onOrderStatusChanged();
                                }
                            } else if (mItemsListener != null) {
                                Logger.l("lastOrder: " + od.getSubTotal());
                                // Reorder and item checks run only on passes where the status did
                                // not change.
                                if (isStatusReorderItemsChanged()) {
                                    // Any processing status other than NO_PENDING locks the screen
                                    // into reorder mode.
                                    isSecondOrderLockMode = od.getProcessingStatus() != REORDER_STATUS_NO_PENDING;
                                    mItemsListener.enterReorderItemMode(isSecondOrderLockMode);
                                }
                                if (isOrderItemsChanged()) {
                                    // Carries selection and reorder quantities from the previous
                                    // snapshot into the new items before listeners redraw; the
                                    // refreshed details then become the new snapshot.
                                    buildNewOrderDetails(mLastOrder);
                                    mItemsListener.onOrderItemsChanged();
                                    mLastOrder = TableController.getInstance().getOrderDetails();
                                }
                            }
                        }
                    }
                    // The first non-null result becomes the baseline for later item comparisons.
                    if (mLastOrder == null) {
                        mLastOrder = od;
                    }
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
            if (!isCancelled()) {
                try {
                    // Paused passes sleep half the interval, e.g. 4000 ms becomes 2000 ms, so
                    // polling restarts soon after onResume.
                    Thread.sleep(mPaused ? pollingInterval / 2 : pollingInterval);
                } catch (InterruptedException e) {
                    Logger.l(e);
                }
            }
        }
        Logger.l("Stop order checker");
    }

    public void stopChecker() {
        // Setting mPaused first makes a pass that is already past the cancel check skip its
        // request.
        mPaused = true;
        cancel();
        sInstance = null;
    }

    /**
     * True when lock mode and the server's processing status disagree: lock on with status 0, or
     * lock off with any other status.
     */
    private boolean isStatusReorderItemsChanged() {
		OrderDetails currentDetails = TableController.getInstance().getOrderDetails();
		int processingStatus = currentDetails.getProcessingStatus();
		return isSecondOrderLockMode
				&& processingStatus == REORDER_STATUS_NO_PENDING
				|| !isSecondOrderLockMode
				&& processingStatus != REORDER_STATUS_NO_PENDING;
	}

    /**
     * Changed when subtotal, item count or percent differ, or when an item at the same position
     * has another quantity or name; the loop relies on the counts already being equal. No snapshot
     * means no change.
     */
    private boolean isOrderItemsChanged() {
    	OrderDetails currentDetails = TableController.getInstance().getOrderDetails();
        if (mLastOrder != null) {
            if (mLastOrder.getSubTotal() != currentDetails.getSubTotal()) {
                Logger.l("subTotalServer changed");
                return true;
            } else if (mLastOrder.getItems().size() != currentDetails.getItems().size()) {
                Logger.l("items count changed");
                return true;
            } else if(mLastOrder.getPercent() != currentDetails.getPercent()) {
                Logger.l("percent changed changed");
                return true;
            } else {
                for (int i = 0; i < currentDetails.getItems().size() ; i++) {
                    OrderItem oldItem = mLastOrder.getItems().get(i);
                    OrderItem  newItem = currentDetails.getItems().get(i);
                    if (oldItem.getQuantity() != newItem.getQuantity()) {
                        return true;
                    }
                    if (!oldItem.getName().equals(newItem.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * For each new item, the first earlier item that isEqual to it hands over its selected flag
     * and reorder quantity; unmatched items keep theirs, and nothing happens if either order is
     * null.
     */
    public static void buildNewOrderDetails(OrderDetails lastOrderDetails) {
        OrderDetails newOrderDetails = TableController.getInstance().getOrderDetails();
        if (lastOrderDetails != null && newOrderDetails != null) {
            ArrayList<OrderItem> newOrderItems = newOrderDetails.getItems();
            ArrayList<OrderItem> lastOrderItems = lastOrderDetails.getItems();
            for (int i=0; i<newOrderItems.size(); i++) {
                OrderItem itemFromNewOrderItems = newOrderItems.get(i);
                for (int j=0; j<lastOrderItems.size(); j++) {
                    OrderItem itemFromLastOrderItems = lastOrderItems.get(j);
                    if (itemFromNewOrderItems.isEqual(itemFromLastOrderItems)) {
                        itemFromNewOrderItems.setSelected(itemFromLastOrderItems.isSelected());
                        itemFromNewOrderItems.setReorderQuantity(itemFromLastOrderItems.getReorderQuantity());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called on the polling thread, not the UI thread.
     */
    public interface OnOrderStatusChangedListener {
        public void onOrderStatusChanged();
    }

    /**
     * Also called on the polling thread; enterReorderItemMode gets the new lock state.
     */
    public interface OnOrderItemsChangeListener {

        public void onOrderItemsChanged();
        public void enterReorderItemMode(boolean secondOrderLock);
    }
}

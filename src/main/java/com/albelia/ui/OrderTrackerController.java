/*
 * Contract for whatever tracks an open order: it exposes the order and its id, starts and stops
 * tracking, and registers an item-change listener.
 */
package com.albelia.ui;

import com.albelia.data.OrderDetails;
import com.albelia.utils.OrderStatusChecker;

public interface OrderTrackerController {

    public OrderDetails getOrderDetails();

    public boolean isOrderOpen();

    public void startOrderTracker();

    public void stopOrderTracker();

    public void setOnItemsUpdateListener(OrderStatusChecker.OnOrderItemsChangeListener listener);

    public int getOrderId();
}

/* Stand-in for QuickSDK (sign-in and billing service, not rebuilt): see QuickSDK.java. */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/** Billing answers unpaid: the pay notifier's failure. Keeps the last order and role. */
public class Payment {
    private static final Payment instance = new Payment();
    private OrderInfo lastOrder;
    private GameRoleInfo lastRoleInfo;

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        lastOrder = orderInfo;
        lastRoleInfo = roleInfo;
        QuickSDK.getInstance().payNotifier.onFailed(orderInfo.getCpOrderID(), "unpaid", "");
    }

    public OrderInfo getLastOrder() {
        return lastOrder;
    }

    public GameRoleInfo getLastRoleInfo() {
        return lastRoleInfo;
    }
}

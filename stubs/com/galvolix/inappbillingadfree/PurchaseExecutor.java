/*
 * Stand-in for the billing library's purchase executor: only the result codes and the listener
 * that the app's callers use. See InAppBillingManager.
 */
package com.galvolix.inappbillingadfree;

public class PurchaseExecutor {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    public interface PurchaseListener {
        void onFinished(int result);

        void onError(Exception e);
    }
}

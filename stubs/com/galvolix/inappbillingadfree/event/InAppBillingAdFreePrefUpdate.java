/*
 * Stand-in for the billing library's event posted through EventBus when the ad-free state is known
 * or changes.
 */
package com.galvolix.inappbillingadfree.event;

public class InAppBillingAdFreePrefUpdate {

    private final boolean mPurchased;

    public InAppBillingAdFreePrefUpdate(boolean purchased) {
        mPurchased = purchased;
    }

    public boolean isPurchased() {
        return mPurchased;
    }
}

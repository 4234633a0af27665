/*
 * Stand-in for the billing library's event of the same name, posted through EventBus.
 */
package com.galvolix.inappbillingadfree.event;

public class InAppBillingServiceConnected {
}

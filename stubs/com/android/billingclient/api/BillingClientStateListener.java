/*
 * Stand-in for Play Billing 1.x's connection listener (Play Billing is not served here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}

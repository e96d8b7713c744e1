/*
 * Stand-in for Play Billing 1.x's consume listener (Play Billing is not served here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}

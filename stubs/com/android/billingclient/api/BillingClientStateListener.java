// Stand-in for Google Play's billing library: see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponse);

    void onBillingServiceDisconnected();
}

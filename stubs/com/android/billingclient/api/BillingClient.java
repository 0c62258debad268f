// Stand-in for Google Play's billing library, which no registry here serves: a local store that sells the
// products below and holds what is bought. A purchase ends unpaid unless a test's own call lets it through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    /** What the store sells, all of type SUBS: product id and price. */
    private static final String[][] PRODUCTS = {
        {"android.purchased.subs.monthly", "$2.99"},
        {"android.purchased.subs.3months", "$7.99"},
        {"android.purchased.subs.6months", "$13.99"},
    };

    private static final List<Purchase> held = new CopyOnWriteArrayList<>();
    private static volatile boolean paymentAllowed = false;
    private static volatile boolean reachable = true;

    // For tests only: let payment go through, make the store unreachable, or set the store back as at first.
    public static void allowPayment(boolean allowed) {
        paymentAllowed = allowed;
    }

    public static void setReachable(boolean up) {
        reachable = up;
    }

    public static void reset() {
        held.clear();
        paymentAllowed = false;
        reachable = true;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always reports setup OK on the main looper, unlike the library, which can report an
        // error or a disconnect.
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The skuType argument is ignored here, while the library returns only purchases of the
        // requested type.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(held));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        // Answers on a new background thread, whereas the library delivers this callback on the
        // main thread.
        new Thread(() -> {
            if (!reachable) {
                detailsListener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            for (String[] product : PRODUCTS) {
                if (SkuType.SUBS.equals(params.skuType) && params.skusList.contains(product[0])) {
                    details.add(new SkuDetails(product[0], product[1]));
                }
            }
            detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
        }).start();
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paymentAllowed) {
            mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        final List<Purchase> bought = Collections.singletonList(new Purchase(params.skuDetails.getSku()));
        held.addAll(bought);
        mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, bought));
        return BillingResponse.OK;
    }
}

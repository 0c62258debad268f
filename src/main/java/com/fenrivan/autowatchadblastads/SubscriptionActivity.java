/*
 * Shows a screen for buying one of three subscription plans through the Play Billing client.
 * onCreate disables the buy buttons and starts checkSubscriptionStatus. That method connects the
 * billing client, marks already-owned plans through onPurchasesUpdated, then loads each plan's
 * details and price. The details list it stores in currentSkuDetailsList is what buySubscription
 * later reads. That is why each button is enabled only once its own details have arrived. Purchase
 * results from the billing flow come back to onPurchasesUpdated, which also sets the activity
 * result for the caller.
 */
package com.fenrivan.autowatchadblastads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener{
    /**
     * Result code handed to setResult whenever at least one purchase is reported, so the activity
     * that started this screen can match it.
     */
    private static final int RESULT_CODE = 34;

    /**
     * Product ids sent in the details query and compared with SkuDetails.getSku() and
     * Purchase.getSku(). They also serve as switch case labels in onPurchasesUpdated, so they must
     * stay compile-time constants.
     */
    private static final String MONTHLY_SUBSCRIPTION_ID = "android.purchased.subs.monthly";
    private static final String THREE_MONTHS_SUBSCRIPTION_ID = "android.purchased.subs.3months";
    private static final String SIX_MONTHS_SUBSCRIPTION_ID = "android.purchased.subs.6months";



    private BillingClient billingClient;
    /**
     * Assigned only by the details callback after a successful query and stays null until then.
     * buySubscription iterates it, so nothing may call that method before the list is loaded.
     */
    List<SkuDetails> currentSkuDetailsList = null;


    Button btnBuyMonthly;
    Button btnBuy3Months;
    Button btnBuy6Months;
    LinearLayout layoutLoadSuccess;
    RelativeLayout layoutLoadFail;
    Button btnRetry;

    Boolean isPerchaseSuccess = false;
    Boolean isPerchasing = false;

    TextView txtTrialRemain;

    TextView txtMonthlySubscribled;
    TextView txt3MonthsSubscribled;
    TextView txt6MonthsSubscribled;


    TextView txtMonthlyPrice;
    TextView txt3MonthsPrice;
    TextView txt6MonthsPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtTrialRemain = findViewById(R.id.txtTrialRemain);

        txtMonthlyPrice = findViewById(R.id.txtMonthlyPrice);
        txt3MonthsPrice = findViewById(R.id.txt3MonthsPrice);
        txt6MonthsPrice = findViewById(R.id.txt6MonthsPrice);

        txtMonthlySubscribled = findViewById(R.id.txtMonthlySubscribled);
        txt3MonthsSubscribled = findViewById(R.id.txt3MonthsSubscribled);
        txt6MonthsSubscribled = findViewById(R.id.txt6MonthsSubscribled);

        // Each "subscribed" label stays hidden until onPurchasesUpdated reports a purchase with
        // the matching id.
        txtMonthlySubscribled.setVisibility(View.GONE);
        txt3MonthsSubscribled.setVisibility(View.GONE);
        txt6MonthsSubscribled.setVisibility(View.GONE);

        btnBuyMonthly = findViewById(R.id.btnBuyMonthly);
        btnBuy3Months = findViewById(R.id.btnBuy3Months);
        btnBuy6Months = findViewById(R.id.btnBuy6Months);

        // Buttons start disabled so buySubscription cannot run against a null details list. Each
        // one is enabled only when the details for its own id come back.
        btnBuyMonthly.setEnabled(false);
        btnBuy3Months.setEnabled(false);
        btnBuy6Months.setEnabled(false);


        btnBuyMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(MONTHLY_SUBSCRIPTION_ID);
            }
        });

        btnBuy3Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(THREE_MONTHS_SUBSCRIPTION_ID);
            }
        });

        btnBuy6Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(SIX_MONTHS_SUBSCRIPTION_ID);
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // TrialTime defaults to 0 when unset. The label shows 10 minus the stored value, for
        // example a stored 3 gives "Remain 7 times", and a stored 12 would give "Remain -2 times".
        int TrialTime = preferences.getInt("TrialTime",0);
        txtTrialRemain.setVisibility(View.VISIBLE);
        txtTrialRemain.setText("Remain " + (10 - TrialTime) + " times");

        layoutLoadFail = findViewById(R.id.layoutLoadFail);
        // The fail panel starts hidden. The details callback later shows either it or
        // layoutLoadSuccess, never both.
        layoutLoadFail.setVisibility(View.GONE);
        layoutLoadSuccess = findViewById(R.id.layoutLoadSuccess);
        btnRetry = findViewById(R.id.btnRetry);

        // Retry runs the whole connect-then-query sequence again, not just the details query.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSubscriptionStatus();
            }
        });

        // The activity is registered as the purchases listener, so results of launchBillingFlow
        // arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(SubscriptionActivity.this).setListener(SubscriptionActivity.this).build();


        // The first check starts on a new thread. The view changes inside the details callback are
        // posted with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
               checkSubscriptionStatus();
            }
        }).start();



    }

    /**
     * Walks the stored details list and launches the purchase flow for the first entry whose sku
     * equals subId, then stops. If no entry matches, for example because the query did not return
     * that id, the click does nothing.
     */
    public void buySubscription(String subId){

        for (SkuDetails skuDetails:currentSkuDetailsList) {

            if(subId.equals(skuDetails.getSku())){

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails) // SkuDetails info you retrieved earlier.
                        .build();
                billingClient.launchBillingFlow(SubscriptionActivity.this, flowParams);
                break;
            }
        }
    }

    /**
     * Connects the billing client and acts only when setup reports OK; any other setup response
     * leaves the screen unchanged. Owned subscriptions are read synchronously first, then details
     * for all three ids are requested asynchronously.
     */
    public void checkSubscriptionStatus(){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponse) {
                if (billingResponse == BillingClient.BillingResponse.OK) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    // The owned-purchase result is passed through the same handler as a fresh
                    // purchase. Plans bought earlier are therefore marked owned, and the activity
                    // result is set, exactly as after a new buy.
                    onPurchasesUpdated(result.getResponseCode(),result.getPurchasesList());

                    List<String> skuList = new ArrayList<> ();
                    skuList.add(MONTHLY_SUBSCRIPTION_ID);
                    skuList.add(THREE_MONTHS_SUBSCRIPTION_ID);
                    skuList.add(SIX_MONTHS_SUBSCRIPTION_ID);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    // On an OK response with a non-null list, the list is stored
                                    // and each returned plan gets its price and an enabled button.
                                    // Any id missing from the list keeps its button disabled.
                                    // Otherwise the fail panel with Retry is shown.
                                    if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList!= null){
                                        currentSkuDetailsList = skuDetailsList;
                                        for (SkuDetails skuDetails:skuDetailsList) {
                                            String sku = skuDetails.getSku();
                                            // getPrice returns the store's already formatted price
                                            // text. The label prepends "Price ", so a returned
                                            // "$1.99" is shown as "Price $1.99".
                                            String price = skuDetails.getPrice();

                                            if (MONTHLY_SUBSCRIPTION_ID.equals(sku)) {
                                                 runOnUiThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         txtMonthlyPrice.setText("Price " + price);
                                                         btnBuyMonthly.setEnabled(true);

                                                     }
                                                 });

                                            } else if (THREE_MONTHS_SUBSCRIPTION_ID.equals(sku)) {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txt3MonthsPrice.setText("Price " + price);
                                                        btnBuy3Months.setEnabled(true);

                                                    }
                                                });

                                            } else if (SIX_MONTHS_SUBSCRIPTION_ID.equals(sku)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txt6MonthsPrice.setText("Price " + price);
                                                        btnBuy6Months.setEnabled(true);

                                                    }
                                                });

                                            }
                                        }

                                        // The success panel is shown whenever the query succeeds,
                                        // even when the returned list is empty and every button
                                        // stays disabled.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutLoadFail.setVisibility(View.GONE);
                                                layoutLoadSuccess.setVisibility(View.VISIBLE);
                                            }
                                        });

                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutLoadFail.setVisibility(View.VISIBLE);
                                                layoutLoadSuccess.setVisibility(View.GONE);
                                            }
                                        });

                                    }


                                }
                            });


                }
            }

            // Disconnection is ignored here; the only way to connect again is the Retry button,
            // which calls startConnection anew.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }


    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                switch (purchase.getSku()){
                    case MONTHLY_SUBSCRIPTION_ID:
                        txtMonthlySubscribled.setVisibility(View.VISIBLE);
                        btnBuyMonthly.setVisibility(View.GONE);
                        break;
                    case THREE_MONTHS_SUBSCRIPTION_ID:
                        txt3MonthsSubscribled.setVisibility(View.VISIBLE);
                        btnBuy3Months.setVisibility(View.GONE);
                        break;
                    case SIX_MONTHS_SUBSCRIPTION_ID:
                        txt6MonthsSubscribled.setVisibility(View.VISIBLE);
                        btnBuy6Months.setVisibility(View.GONE);
                        break;
                }
            }

            // A result Intent carrying IsSubscrible = true is set only when the list holds at
            // least one purchase. An empty list sets no result.
            if(purchases.size()>0){
                Intent result = new Intent();
                result.putExtra("IsSubscrible",true);
                setResult(RESULT_CODE, result);

            }

        }
        // Set on every call, whatever the response code or list contents.
        isPerchasing = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes the screen, so the caller receives whatever result
        // onPurchasesUpdated set, if any.
        finish(); // close this activity
        return true;
    }
}

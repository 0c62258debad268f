/*
 * Drives SubscriptionActivity under Robolectric against the local billing store in the stubs,
 * checking the trial label, the loaded prices, the failure screen and retry, paid and unpaid
 * purchases, a held subscription shown on reopening, and the up arrow. The store keeps its
 * purchases and flags in static fields, so each test sets them first and then starts an activity,
 * waiting with Launch.waitFor for answers that arrive from other threads.
 */
package com.fenrivan.autowatchadblastads;

import static com.fenrivan.autowatchadblastads.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    /**
     * The store's static state outlives a test, so each one starts empty and reachable, with
     * payment refused.
     */
    @Before
    public void emptyStore() {
        BillingClient.reset();
    }

    /**
     * setup() takes the activity through create, start and resume, which starts the billing
     * connection.
     */
    private static SubscriptionActivity start() {
        return Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    }

    /**
     * The six-month button is the one the tests treat as the sign that plan details have loaded.
     */
    private static SubscriptionActivity loaded() throws InterruptedException {
        SubscriptionActivity activity = start();
        waitFor(() -> activity.btnBuy6Months.isEnabled());
        return activity;
    }

    /**
     * The store posts its purchase result to the main looper, so idling is needed before any
     * assert sees it.
     */
    private static void buy(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLoaded(SubscriptionActivity activity) {
        assertEquals("Price $2.99", activity.txtMonthlyPrice.getText().toString());
        assertEquals("Price $7.99", activity.txt3MonthsPrice.getText().toString());
        assertEquals("Price $13.99", activity.txt6MonthsPrice.getText().toString());
        assertTrue(activity.btnBuyMonthly.isEnabled() && activity.btnBuy3Months.isEnabled());
        assertEquals(View.VISIBLE, activity.layoutLoadSuccess.getVisibility());
        assertEquals(View.GONE, activity.layoutLoadFail.getVisibility());
    }

    private static void assertSubscribed(SubscriptionActivity activity, View label, View button) {
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(34, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IsSubscrible", false));
    }

    @Test
    public void opensWithTrialLeftAndNothingBuyable() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("TrialTime", 3).commit();
        // Only create() runs, so the test sees the screen before any plan details arrive.
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).create().get();

        assertEquals("Remain 7 times", activity.txtTrialRemain.getText().toString());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.GONE, activity.txtMonthlySubscribled.getVisibility());
        assertEquals(View.GONE, activity.txt6MonthsSubscribled.getVisibility());
        assertEquals(View.GONE, activity.layoutLoadFail.getVisibility());
        assertFalse(activity.btnBuyMonthly.isEnabled() || activity.btnBuy3Months.isEnabled()
                || activity.btnBuy6Months.isEnabled());
    }

    @Test
    public void loadsThePlans() throws InterruptedException {
        assertLoaded(loaded());
    }

    @Test
    public void showsFailureThenRetryLoads() throws InterruptedException {
        // While unreachable, the store answers the details query with SERVICE_UNAVAILABLE and a
        // null list.
        BillingClient.setReachable(false);
        SubscriptionActivity activity = start();
        waitFor(() -> activity.layoutLoadFail.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.layoutLoadSuccess.getVisibility());

        BillingClient.setReachable(true);
        // The store is reachable again, so the retry's new query returns all three plans.
        activity.btnRetry.performClick();
        waitFor(() -> activity.layoutLoadFail.getVisibility() == View.GONE);
        assertLoaded(activity);
    }

    @Test
    public void paidPurchaseShowsSubscribedAndSetsResult() throws InterruptedException {
        // With payment allowed, the store adds the purchase to its held list and reports OK.
        BillingClient.allowPayment(true);
        SubscriptionActivity activity = loaded();
        buy(activity.btnBuy3Months);
        assertSubscribed(activity, activity.txt3MonthsSubscribled, activity.btnBuy3Months);
    }

    @Test
    public void unpaidFlowChangesNothing() throws InterruptedException {
        // Payment is still refused here, so the store reports USER_CANCELED with a null purchase
        // list, and the screen and result must stay as they were.
        SubscriptionActivity activity = loaded();
        buy(activity.btnBuyMonthly);
        assertEquals(View.GONE, activity.txtMonthlySubscribled.getVisibility());
        assertEquals(View.VISIBLE, activity.btnBuyMonthly.getVisibility());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void subscriptionHeldShowsAtStart() throws InterruptedException {
        BillingClient.allowPayment(true);
        // The bought purchase stays in the store's static list, so the second activity finds it
        // when it queries purchases at start.
        buy(loaded().btnBuy6Months);
        SubscriptionActivity reopened = start();
        waitFor(() -> reopened.txt6MonthsSubscribled.getVisibility() == View.VISIBLE);
        assertSubscribed(reopened, reopened.txt6MonthsSubscribled, reopened.btnBuy6Months);
    }

    @Test
    public void upArrowCloses() {
        SubscriptionActivity activity = start();
        // clickMenuItem returns true only if the activity handled the home item, and handling it
        // must finish the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests that drive App.billingSystem by hand: a FakeBillingClient is put in place with
 * useClient, the callback Play would call is invoked directly, and the main looper is run so
 * posted values land. Each test then checks BillingRepository's flags, its price map or the fake's
 * acknowledged tokens.
 */
package com.evnovio.recorder.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.FakeBillingClient
import com.jalbevex.listeningdevice.billingResult
import com.jalbevex.listeningdevice.marketProduct
import com.jalbevex.listeningdevice.purchase
import com.jalbevex.listeningdevice.startApp
import com.jalbevex.listeningdevice.useClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BillingSystemTest {

    private val week = BillingSettings.subIdWeek
    private val month = BillingSettings.subIdMonth
    /**
     * JUnit builds a new instance per test, so acknowledged holds only this test's tokens.
     */
    private val client = FakeBillingClient()
    private val billing get() = App.billingSystem

    @Before
    fun unpaid() {
        // Both flags are reset before every test, so a purchase stored by an earlier test cannot
        // leak in.
        BillingRepository.subscriptionSaveUpdate(week, false)
        BillingRepository.subscriptionSaveUpdate(month, false)
    }

    /**
     * endMakePurchaseEvent is set by postValue, which lands only when the main looper runs;
     * reading value directly bypasses SingleLiveEvent's once-only delivery.
     */
    private fun update(code: Int, purchases: MutableList<Purchase>?): Boolean? {
        billing.useClient(client)
        billing.onPurchasesUpdated(billingResult(code), purchases)
        ShadowLooper.idleMainLooper()
        return billing.endMakePurchaseEvent.value
    }

    /** Rule: OK with a purchased purchase stores it, acknowledges it if not yet, and posts true. */
    @Test
    fun purchasedIsStoredAcknowledgedAndPostsTrue() {
        // The weekly purchase is already acknowledged, so storePurchase stops early for it and
        // only the monthly token reaches acknowledgePurchase.
        val done = update(BillingResponseCode.OK, mutableListOf(purchase(week, acknowledged = true), purchase(month)))
        assertEquals(true, done)
        assertTrue(BillingRepository.appIsPurchasedLocal())
        assertEquals(listOf("token-$month"), client.acknowledged)
    }

    /** Rule: a pending purchase is not stored and posts false. */
    @Test
    fun pendingIsNotStored() {
        // State 4 is pending, so the PURCHASED filter leaves nothing and false is posted.
        assertEquals(false, update(BillingResponseCode.OK, mutableListOf(purchase(week, state = 4))))
        assertFalse(BillingRepository.appIsPurchasedLocal())
    }

    /** Rule: USER_CANCELED, or OK without purchases, posts false and stores nothing. */
    @Test
    fun canceledOrEmptyPostsFalse() {
        assertEquals(false, update(BillingResponseCode.USER_CANCELED, null))
        assertEquals(false, update(BillingResponseCode.OK, null))
        assertFalse(BillingRepository.appIsPurchasedLocal())
    }

    /** Rule: a set-up connection stores what the account owns now (the rest as not bought) and posts prices. */
    @Test
    fun setupStoresOwnedAndPrices() {
        // The month purchase is stored as bought, and the price map holds only the week's entry.
        billing.useClient(FakeBillingClient(listOf(purchase(month, acknowledged = true)), listOf(marketProduct(week, "$4.99").productDetails)))
        billing.onBillingSetupFinished(billingResult(BillingResponseCode.OK))
        ShadowLooper.idleMainLooper()
        assertTrue(BillingRepository.appIsPurchasedLocal())
        assertEquals("$4.99", BillingRepository.skuDetailsOfAllSubs.value!![week]!!.price)
        // A fake that owns nothing: each listed id is stored false, which undoes the month stored
        // above.
        billing.useClient(FakeBillingClient())
        billing.onBillingSetupFinished(billingResult(BillingResponseCode.OK))
        assertFalse(BillingRepository.appIsPurchasedLocal())
    }

    /** Rule: with billing unavailable (no Play Store) the app stays unpaid and makePurchase returns false. */
    @Test
    fun unavailableBillingStaysUnpaid() {
        val start = startApp(paid = false)
        // Under Robolectric the real client reports BILLING_UNAVAILABLE, which
        // onBillingSetupFinished logs under this tag.
        assertTrue(ShadowLog.getLogsForTag("BillingSystem").any { it.msg.startsWith("billing setup: ${BillingResponseCode.BILLING_UNAVAILABLE}") })
        // Prices are set by hand, so makePurchase's false does not come from absent product
        // details.
        BillingRepository.skuDetailsOfAllSubs.value = mapOf(week to marketProduct(week, "$4.99"))
        assertFalse(App.billingSystem.makePurchase(start.activity, week))
        assertFalse(BillingRepository.appIsPurchasedLocal())
    }
}

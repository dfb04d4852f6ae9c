/*
 * Drives the purchases screen under Robolectric. Prices arrive through
 * BillingRepository.skuDetailsOfAllSubs, buy clicks go to a FakeBillingClient placed into
 * App.billingSystem, and purchase results come back through onPurchasesUpdated. Other tests cover
 * leaving the screen on a first or later start, the legal links, and how the ShowAndroidRate
 * remote value decides whether the rate dialog shows. The rate tests set remote values before
 * startApp, and clearRemoteValues empties them after every test.
 */
package com.jalbevex.listeningdevice

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.evnovio.recorder.billing.BillingRepository
import com.evnovio.recorder.billing.BillingSettings
import com.jalbevex.listeningdevice.HearingAidKit.click
import com.jalbevex.listeningdevice.HearingAidKit.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val week = BillingSettings.subIdWeek
    private val month = BillingSettings.subIdMonth
    /**
     * A getter, so every use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Null when the controller has no current destination.
     */
    private fun at(start: AppStart) = start.nav.currentDestination?.id

    /** Clears the remote values, so that the next test's start puts the app's own defaults in force. */
    @After
    fun clearRemoteValues() = remoteDefaults(emptyMap())

    private fun ratePromptShown(): Boolean {
        // Counts as shown only for a visible AlertDialog whose positive button carries the rate
        // text; any other latest dialog, or none, gives false.
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return false
        return dialog.isShowing && dialog.getButton(AlertDialog.BUTTON_POSITIVE).text ==
                app.getString(R.string.rate_us_i_love_it)
    }

    /** Job 2: prices from billing unlock and fill the week and month buttons. */
    @Test
    fun pricesFillButtons() {
        // Emptied before start, so the screen opens with no prices and the buy buttons stay
        // disabled.
        BillingRepository.skuDetailsOfAllSubs.value = emptyMap()
        val start = startApp(paid = false)
        assertEquals(R.id.purchases_fragment, at(start))
        assertFalse(start.view<Button>(R.id.btn_buy_week).isEnabled)
        BillingRepository.skuDetailsOfAllSubs.value =
            mapOf(week to marketProduct(week, "$4.99"), month to marketProduct(month, "$9.99"))
        // The price update reaches the screen only once the main looper runs.
        ShadowLooper.idleMainLooper()
        val weekButton = start.view<Button>(R.id.btn_buy_week)
        assertTrue(weekButton.isEnabled)
        // The week label must contain the trial price text, with or without more around it; the
        // month label must equal its price text exactly.
        assertTrue(weekButton.text.toString().contains(app.getString(R.string.price_with_trial, "$4.99")))
        assertEquals(app.getString(R.string.price_month, "$9.99"), start.view<Button>(R.id.btn_buy_month).text.toString())
        assertEquals(View.INVISIBLE, start.view<View>(R.id.progress_purchases_unavailable_one).visibility)
    }

    /** Job 2: each buy button launches its own product's flow; a finished purchase closes the screen. */
    @Test
    fun buyLaunchesFlowAndFinishedPurchaseCloses() {
        val start = startApp(paid = false)
        val client = FakeBillingClient()
        App.billingSystem.useClient(client)
        // Only the month product is priced, so the week click that follows must neither launch a
        // flow nor show the spinner.
        BillingRepository.skuDetailsOfAllSubs.value = mapOf(month to marketProduct(month, "$9.99"))
        ShadowLooper.idleMainLooper()
        start.click(R.id.btn_buy_week)
        assertEquals(0, client.flows.size)
        assertEquals(View.GONE, start.view<View>(R.id.pb_purchasing).visibility)
        start.click(R.id.btn_buy_month)
        assertEquals(1, client.flows.size)
        assertEquals(View.VISIBLE, start.view<View>(R.id.pb_purchasing).visibility)
        // Replacing the map with the week product alone is enough for the week button to launch
        // its flow.
        BillingRepository.skuDetailsOfAllSubs.value = mapOf(week to marketProduct(week, "$4.99"))
        start.click(R.id.btn_buy_week)
        assertEquals(2, client.flows.size)

        // An OK result carrying a week purchase plays the store's callback; the screen must then
        // move to age and the local flag must record the purchase.
        App.billingSystem.onPurchasesUpdated(billingResult(BillingResponseCode.OK), mutableListOf(purchase(week)))
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.age_fragment, at(start))
        assertTrue(BillingRepository.appIsPurchasedLocal())
    }

    /** Job 2: a canceled purchase hides the spinner and keeps the screen. */
    @Test
    fun canceledPurchaseStays() {
        val start = startApp(paid = false)
        App.billingSystem.useClient(FakeBillingClient())
        BillingRepository.skuDetailsOfAllSubs.value = mapOf(week to marketProduct(week, "$4.99"))
        start.click(R.id.btn_buy_week)
        // USER_CANCELED arrives with a null purchase list.
        App.billingSystem.onPurchasesUpdated(billingResult(BillingResponseCode.USER_CANCELED), null)
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.purchases_fragment, at(start))
        assertEquals(View.GONE, start.view<View>(R.id.pb_purchasing).visibility)
    }

    /** Job 2: on a first start "continue with free" (no close icon) clears the flag and opens age. */
    @Test
    fun firstStartContinueWithFreeOpensAge() {
        // notFirstStart = false makes this the first start, where the close icon is gone and only
        // continue with free leads on.
        val start = startApp(notFirstStart = false, paid = false)
        assertEquals(View.GONE, start.view<View>(R.id.iv_close).visibility)
        start.click(R.id.tv_continue_with_free)
        assertEquals(R.id.age_fragment, at(start))
        // The first-start flag is read with true as fallback, so false proves it was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SP_first_start", true))
    }

    /** Job 2: later, close goes forward when purchases was the start screen, back (also on Back) otherwise. */
    @Test
    fun laterCloseGoesForwardFromStartThenBack() {
        // A later start with age 0 hides continue with free, and close from this start screen
        // leads forward to the hearing aid screen.
        val start = startApp(paid = false, age = 0)
        assertEquals(View.GONE, start.view<View>(R.id.tv_continue_with_free).visibility)
        start.click(R.id.iv_close)
        assertEquals(R.id.hearing_aid_fragment, at(start))
        start.click(R.id.layout_noise_suppression)
        assertEquals(R.id.purchases_fragment, at(start))
        start.activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.hearing_aid_fragment, at(start))
        start.click(R.id.layout_noise_suppression)
        start.click(R.id.iv_close)
        assertEquals(R.id.hearing_aid_fragment, at(start))
        // Closing a purchases screen opened from the hearing aid screen goes back rather than
        // pushing a second hearing aid entry.
        assertEquals(1, start.nav.backStack.count { it.destination.id == R.id.hearing_aid_fragment })
    }

    /** Job 2: privacy and terms open their links. */
    @Test
    fun privacyAndTermsOpenLinks() {
        val start = startApp(paid = false)
        // Each link view must start an ACTION_VIEW intent whose data string is the matching string
        // resource.
        for ((id, link) in listOf(R.id.tv_privacy_policy to R.string.privacy_link, R.id.tv_terms_of_use to R.string.terms_link)) {
            start.click(id)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(app.getString(link), intent.dataString)
        }
    }

    /** Rule: ShowAndroidRate=2 arms the rate prompt on later opens. */
    @Test
    fun rateValue2ArmsOnLaterOpen() {
        remoteDefaults(mapOf("ShowAndroidRate" to 2))
        // A later start with value 2 shows the prompt at once.
        startApp(paid = false)
        assertTrue(ratePromptShown())
    }

    /** Rule: ShowAndroidRate=1 arms the rate prompt on a first start. */
    @Test
    fun rateValue1ArmsOnFirstStart() {
        remoteDefaults(mapOf("ShowAndroidRate" to 1))
        // Value 1 on the first start shows the prompt.
        startApp(notFirstStart = false, paid = false)
        assertTrue(ratePromptShown())
    }

    /** Rule: ShowAndroidRate=1 does not arm the rate prompt on later opens. */
    @Test
    fun rateValue1DoesNotArmOnLaterOpen() {
        remoteDefaults(mapOf("ShowAndroidRate" to 1))
        // The same value 1 on a later start leaves no rate dialog showing.
        startApp(paid = false)
        assertFalse(ratePromptShown())
    }
}

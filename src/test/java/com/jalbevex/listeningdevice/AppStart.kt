package com.jalbevex.listeningdevice

import android.app.Activity
import android.content.Intent
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.evnovio.recorder.billing.BillingRepository
import com.evnovio.recorder.billing.BillingSettings
import com.evnovio.recorder.billing.BillingSystem
import com.evnovio.recorder.billing.ExtSkuDetails
import com.android.billingclient.api.*
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** MainActivity as started from the launcher, with its controller and NavController. */
class AppStart(
    val controller: ActivityController<MainActivity>,
    val activity: MainActivity,
    val nav: NavController
)

/**
 * Starts MainActivity from the app's launcher intent and waits (real time, for the first start's
 * splash) until navigation has a destination. Stored first: SP_first_start=false when notFirstStart;
 * the weekly and monthly subscription flags when paid is not null; "SP Chosen Age" (0..2) when age
 * is not null. Test code alone sets them.
 */
fun startApp(notFirstStart: Boolean = true, paid: Boolean? = null, age: Int? = null): AppStart {
    val app = RuntimeEnvironment.getApplication()
    val sp = PreferenceManager.getDefaultSharedPreferences(app)
    if (notFirstStart) sp.edit().putBoolean("SP_first_start", false).commit()
    if (paid != null) {
        BillingRepository.subscriptionSaveUpdate(BillingSettings.subIdWeek, paid)
        BillingRepository.subscriptionSaveUpdate(BillingSettings.subIdMonth, paid)
    }
    if (age != null) sp.edit().putInt("SP Chosen Age", age).commit()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    val activity = controller.get()
    val nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
    var i = 0
    while (nav.currentDestination == null && i++ < 100) {
        Thread.sleep(100)
        ShadowLooper.idleMainLooper()
    }
    ShadowLooper.idleMainLooper()
    return AppStart(controller, activity, nav)
}

/**
 * Sets Remote Config's in-app defaults through the library, as a fetch would set remote values,
 * and runs the main looper until they are in force. The app's own defaults, which its start sets,
 * land first, or they would replace these.
 */
fun remoteDefaults(values: Map<String, Any>) {
    val config = FirebaseRemoteConfig.getInstance()
    assertTrue(RecorderKit.idleUntil(10000) { config.all.isNotEmpty() })
    val task = config.setDefaultsAsync(values)
    assertTrue(RecorderKit.idleUntil(10000) { task.isComplete })
    assertTrue(task.isSuccessful)
}

/** The next start of AppService the app asked for; AppMetrica starts its own service too, from its threads. */
fun nextAppServiceStart(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
    .first { it.component?.className == AppService::class.java.name }

/** A subscription product as the market describes it, with one offer at this formatted price. */
fun marketProduct(id: String, price: String): ExtSkuDetails {
    val json = """{"productId":"$id","type":"subs","title":"t","name":"n","description":"d",
        "packageName":"com.listeningdevice.hearingaid","subscriptionOfferDetails":[{"basePlanId":"b",
        "offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[{"priceAmountMicros":1,
        "priceCurrencyCode":"USD","formattedPrice":"$price","billingPeriod":"P1W","recurrenceMode":1,
        "billingCycleCount":0}]}]}"""
    val ctor = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
    ctor.isAccessible = true
    return ExtSkuDetails(ctor.newInstance(json))
}

/** A purchase of these products as Play reports it (purchaseState 4 is pending). */
fun purchase(vararg ids: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
    """{"productIds":[${ids.joinToString { "\"$it\"" }}],"purchaseState":$state,""" +
            """"purchaseToken":"token-${ids.first()}","acknowledged":$acknowledged}""", "sig"
)

fun billingResult(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

/**
 * Stands in for the Play Store's side of BillingClient: it records launched flows and
 * acknowledgements and answers queries with the given purchases and products.
 */
class FakeBillingClient(
    private val owned: List<Purchase> = emptyList(),
    private val products: List<ProductDetails> = emptyList()
) : BillingClient() {
    val flows = mutableListOf<BillingFlowParams>()
    val acknowledged = mutableListOf<String>()
    private val ok = billingResult(BillingClient.BillingResponseCode.OK)

    override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult = ok.also { flows += p }
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        acknowledged += p.purchaseToken
        l.onAcknowledgePurchaseResponse(ok)
    }
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
        l.onQueryPurchasesResponse(ok, owned)
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) =
        l.onProductDetailsResponse(ok, products)
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
    override fun endConnection() {}
    override fun isFeatureSupported(f: String) = ok
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) =
        throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) =
        throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = throw UnsupportedOperationException()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = throw UnsupportedOperationException()
}

/** Puts this client in place of the one the billing system connected (Play's answers come from it). */
fun BillingSystem.useClient(client: BillingClient) {
    val field = BillingSystem::class.java.getDeclaredField("billingClient")
    field.isAccessible = true
    field.set(this, client)
}

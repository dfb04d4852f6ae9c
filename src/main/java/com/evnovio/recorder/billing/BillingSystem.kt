package com.evnovio.recorder.billing

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.jalbevex.listeningdevice.App

/**
 * Play Billing for the app's subscriptions. Owned subscriptions and product prices are read once a
 * connection is set up and kept in BillingRepository; a purchase's outcome is posted on
 * endMakePurchaseEvent.
 */
class BillingSystem : PurchasesUpdatedListener, BillingClientStateListener {

    private val billingRepository = BillingRepository
    private val billingSettings: ABillingSettings = billingRepository.billingSettings

    /**
     * true once a purchase has gone through, false when it was canceled or failed.
     */
    val endMakePurchaseEvent = SingleLiveEvent<Boolean>()

    /**
     * A closed BillingClient cannot connect again, so each startConnection after an
     * endConnection builds a new one.
     */
    private var billingClient: BillingClient? = null

    fun startConnection() {
        if (billingClient != null) return
        val client = BillingClient.newBuilder(App.context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient = client
        client.startConnection(this)
    }

    fun endConnection() {
        billingClient?.endConnection()
        billingClient = null
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Without a Play Store to answer, the code here is BILLING_UNAVAILABLE: nothing is
        // queried, the stored purchase state stays as it is and no prices arrive.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "billing setup: ${billingResult.responseCode} ${billingResult.debugMessage}")
            return
        }
        queryOwnedSubscriptions()
        queryProductDetails()
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "billing service disconnected")
    }

    /**
     * Stores, for each subscription id, whether the account owns it now, so an expired or
     * refunded subscription is stored as not bought.
     */
    private fun queryOwnedSubscriptions() {
        val client = billingClient ?: return
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "query purchases: ${billingResult.responseCode} ${billingResult.debugMessage}")
                return@queryPurchasesAsync
            }
            val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            billingSettings.listSubsFromMarket.forEach { id ->
                if (owned.none { id in it.products }) billingRepository.subscriptionSaveUpdate(id, false)
            }
            billingRepository.subFromGoogle = null
            owned.forEach { storePurchase(it) }
        }
    }

    private fun queryProductDetails() {
        val client = billingClient ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(billingSettings.listProductsFromMarket)
            .build()
        client.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "query products: ${billingResult.responseCode} ${billingResult.debugMessage}")
                return@queryProductDetailsAsync
            }
            billingRepository.skuDetailsOfAllSubs.postValue(
                productDetailsList.associate { it.productId to ExtSkuDetails(it) }
            )
        }
    }

    /**
     * Launches the purchase flow for the product with this id. Returns false when it could not be
     * started: not connected, or the product's details have not arrived.
     */
    fun makePurchase(activity: Activity, id: String): Boolean {
        val client = billingClient ?: return false
        val details = billingRepository.skuDetailsOfAllSubs.value?.get(id) ?: return false
        val offerToken = details.offerToken ?: return false
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details.productDetails)
            .setOfferToken(offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        val billingResult = client.launchBillingFlow(activity, flowParams)
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            // USER_CANCELED or an error: the purchase did not happen.
            Log.d(TAG, "purchase: ${billingResult.responseCode} ${billingResult.debugMessage}")
            endMakePurchaseEvent.postValue(false)
            return
        }
        // A pending purchase (paid later, e.g. in cash) is not stored until it completes.
        val completed = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        completed.forEach { storePurchase(it) }
        endMakePurchaseEvent.postValue(completed.isNotEmpty())
    }

    /**
     * Marks each of the purchase's subscriptions as bought and acknowledges the purchase if it is
     * not yet: Google Play refunds a purchase left unacknowledged for three days.
     */
    private fun storePurchase(purchase: Purchase) {
        purchase.products.forEach { id -> billingRepository.subscriptionSaveUpdate(id, true) }
        billingRepository.subFromGoogle = purchase
        if (purchase.isAcknowledged) return
        val client = billingClient ?: return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        client.acknowledgePurchase(params) { billingResult ->
            Log.d(TAG, "acknowledge: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    companion object {
        private const val TAG = "BillingSystem"
    }
}

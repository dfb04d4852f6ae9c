/*
 * Holds the Google Play billing setup for two subscriptions, weekly and monthly. Each id is
 * exposed as a plain string and as a product query entry of type SUBS.
 */
package com.evnovio.recorder.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams

object BillingSettings : ABillingSettings() {
    override val billingName: ABillingSettings.BillingName = ABillingSettings.BillingName.GOOGLE
    /**
     * The id vals must stay above the lists, because the object's properties are set from top to
     * bottom and the lists read them while being built.
     */
    override val subIdWeek: String = "device_listening_access_weekly"
    override val subIdMonth: String = "device_listening_access_monthly"
    override val listSubsFromMarket: List<String> = listOf(subIdWeek, subIdMonth)
    /**
     * Entries follow the order of listSubsFromMarket, weekly then monthly, and every entry is
     * typed SUBS.
     */
    override val listProductsFromMarket: List<QueryProductDetailsParams.Product> = listOf(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(subIdWeek)
            .setProductType(BillingClient.ProductType.SUBS)
            .build(),
        QueryProductDetailsParams.Product.newBuilder().setProductId(subIdMonth)
            .setProductType(BillingClient.ProductType.SUBS).build()
    )
}

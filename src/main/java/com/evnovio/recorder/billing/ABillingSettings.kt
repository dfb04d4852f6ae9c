package com.evnovio.recorder.billing

import com.android.billingclient.api.QueryProductDetailsParams

/**
 * What a billing setup names: the market it sells through, the subscription ids, and the
 * products to ask the market for.
 */
abstract class ABillingSettings {
    abstract val billingName: BillingName
    abstract val subIdWeek: String
    abstract val subIdMonth: String
    /**
     * Ids of the subscriptions whose owned state is stored, each under its own id.
     */
    abstract val listSubsFromMarket: List<String>
    abstract val listProductsFromMarket: List<QueryProductDetailsParams.Product>

    enum class BillingName {
        GOOGLE
    }
}

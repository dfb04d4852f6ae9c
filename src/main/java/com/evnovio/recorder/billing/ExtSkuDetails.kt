package com.evnovio.recorder.billing

import com.android.billingclient.api.ProductDetails

/**
 * One subscription product as the market describes it. The purchases screen reads its price; the
 * purchase flow is launched with the same offer the price comes from.
 */
class ExtSkuDetails(val productDetails: ProductDetails) {

    private val offer: ProductDetails.SubscriptionOfferDetails? =
        productDetails.subscriptionOfferDetails?.firstOrNull()

    /**
     * The offer's last pricing phase is the one that recurs, after any free trial or introductory
     * phase, so its formatted price (with currency, e.g. "$4.99") is the subscription's price.
     */
    val price: String? = offer?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice

    val offerToken: String? = offer?.offerToken
}

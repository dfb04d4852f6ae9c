/*
 * Keeps the subscription state: one boolean per subscription id in the default shared preferences,
 * a LiveData of SKU details keyed by id, and the latest Purchase in a volatile field so that other
 * threads see a newly assigned value.
 */
package com.evnovio.recorder.billing

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.android.billingclient.api.Purchase
import com.jalbevex.listeningdevice.App

object BillingRepository {
    val billingSettings: ABillingSettings = BillingSettings
    val skuDetailsOfAllSubs = MutableLiveData<Map<String, ExtSkuDetails>>()
    @Volatile
    var subFromGoogle: Purchase? = null
    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.context)

    fun subscriptionSaveUpdate(key: String, isPurchase: Boolean) {
        // apply() makes the new value readable from sp at once but writes it to disk in the
        // background.
        sp.edit().putBoolean(key, isPurchase).apply()
    }

    /**
     * Any id never saved reads as false, so the app counts as purchased only after a true flag is
     * stored for the weekly or monthly id.
     */
    fun appIsPurchasedLocal(): Boolean {
        return (sp.getBoolean(BillingSettings.subIdWeek, false)
                || sp.getBoolean(BillingSettings.subIdMonth, false))
    }   
}

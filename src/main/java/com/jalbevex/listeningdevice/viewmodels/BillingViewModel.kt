/*
 * Exposes billing to the UI by wrapping the app-wide billing repository and billing system held on
 * App. Creating the view model opens the billing connection and clearing it closes that
 * connection, so purchases and the SKU details LiveData are meant to be used between those two
 * points. Purchase results come back through the billing system's single-event stream.
 */
package com.jalbevex.listeningdevice.viewmodels

import android.app.Activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.jalbevex.listeningdevice.App
import com.evnovio.recorder.billing.ABillingSettings
import com.evnovio.recorder.billing.BillingRepository
import com.evnovio.recorder.billing.BillingSystem
import com.evnovio.recorder.billing.ExtSkuDetails
import com.evnovio.recorder.billing.SingleLiveEvent

class BillingViewModel : ViewModel() {

    private val billingRepository: BillingRepository = App.billingRepository
    private val billingSettings: ABillingSettings = billingRepository.billingSettings
    private val billingSystem: BillingSystem = App.billingSystem

    /**
     * The same event object owned by the billing system, so observers here see whatever it emits,
     * not a copy.
     */
    val endMakePurchaseEvent: SingleLiveEvent<Boolean> = billingSystem.endMakePurchaseEvent

    val skuDetailsOfAllSubs: MutableLiveData<Map<String, ExtSkuDetails>> = billingRepository.skuDetailsOfAllSubs

    init {
        billingSystem.startConnection()
    }

    override fun onCleared() {
        super.onCleared()
        billingSystem.endConnection()
    }

    fun makePurchase(activity: Activity, id: String): Boolean = billingSystem.makePurchase(activity, id)

    fun appPurchased(): Boolean = billingRepository.appIsPurchasedLocal()

}

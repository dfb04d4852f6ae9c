/*
 * Sets up process-wide state at each process start. It stores itself so the static context getter
 * can return the application context, creates the billing objects, and calls getInstance on the
 * profile and device managers. It also starts Firebase Remote Config and Yandex Metrica, and
 * registers the low-importance notification channel that AppService posts its foreground
 * notification to.
 */
package com.jalbevex.listeningdevice

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.evnovio.recorder.billing.BillingRepository
import com.evnovio.recorder.billing.BillingSystem
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Set first so that anything created below can read context. That read throws if it
        // runs before this line.
        application = this
        // Refers to the BillingRepository object itself; only BillingSystem gets a new instance
        // here.
        billingRepository = BillingRepository
        billingSystem = BillingSystem()
        // Both results are discarded, so these calls matter only for what getInstance does when it
        // is called.
        ProfileManager.getInstance()
        DeviceManager.getInstance()
        initFirebaseRemoteConfig()

        val configYandexActivate =
            YandexMetricaConfig.newConfigBuilder(API_KEY_YANDEX).build()
        YandexMetrica.activate(context, configYandexActivate)
        YandexMetrica.enableActivityAutoTracking(this)

        // The id must match the one AppService passes to NotificationCompat.Builder; creating a
        // channel whose id already exists does not reset its importance, so repeating this on
        // every start keeps user changes.
        val channelBabyMonitor =
            NotificationChannel(
                "baby_monitor_notification_id",
                "baby_monitor_notification_name",
                NotificationManager.IMPORTANCE_LOW
            )
        this.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channelBabyMonitor)
    }

    /**
     * None of the returned tasks is awaited, so this returns before the fetch ends and values read
     * right after startup may still be the XML defaults.
     */
    private fun initFirebaseRemoteConfig() {
        FirebaseApp.initializeApp(this@App)
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        firebaseConfig.setConfigSettingsAsync(configSettings)
        firebaseConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        firebaseConfig.fetchAndActivate()
    }

    companion object {
        /**
         * Both are assigned in onCreate; reading either before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var billingRepository: BillingRepository
        lateinit var billingSystem: BillingSystem
        private lateinit var application: App
        private const val API_KEY_YANDEX = "00000000-0000-0000-0000-000000000000"

        @JvmStatic
        val context: Context
            get() = application.applicationContext
    }
}

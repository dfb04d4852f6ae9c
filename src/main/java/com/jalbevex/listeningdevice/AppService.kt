/*
 * Runs a foreground service whose single notification reflects two independent flags, one for a
 * running profile and one for the dictaphone. Start commands arrive through onStartCommand as the
 * int extra "service_key_command". Stop commands arrive as "action_stop_app_service" broadcasts to
 * the inner receiver, which is registered in onCreate and unregistered in onDestroy. Both paths
 * redraw through runNotification, and the service stops itself once both flags are false.
 */
package com.jalbevex.listeningdevice

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.utils.Constants.Companion.START_DICTAPHONE
import com.jalbevex.listeningdevice.utils.Constants.Companion.START_PROFILE
import com.jalbevex.listeningdevice.utils.Constants.Companion.STOP_DICTAPHONE
import com.jalbevex.listeningdevice.utils.Constants.Companion.STOP_PROFILE
import com.jalbevex.listeningdevice.utils.getResourceIdByName

/**
 * Сервис для работы Foreground в режиме Background с помощью "Notifications Avatar".
 * Появляется во время воспроизведения Увеличителя тона или Записи с микрофона.
 * С выбранным профилем Записи.
 * 1 -> START_PROFILE
 * 2 -> START_DICTAPHONE
 * 3 -> STOP_PROFILE
 * 4 -> STOP_DICTAPHONE
 * Для остановки используем [stopServiceReceiver]
 * */
class AppService : Service() {

    private var mFlagProfileWorking = false
    private var mFlagDictaphoneWorking = false
    /**
     * Set on START_PROFILE and never cleared on stop; the profile flag alone decides whether it is
     * shown.
     */
    private var mProfile: Profile? = null
    private val stopServiceReceiver = StopServiceReceiver()

    override fun onCreate() {
        super.onCreate()
        val intentFilter = IntentFilter("action_stop_app_service")
        registerReceiver(stopServiceReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stopServiceReceiver)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The key is -1 when the extra is absent. Keys other than the two starts change no flag
        // but still redraw the notification from the current flags.
        val serviceKey = intent.getIntExtra("service_key_command", -1)

        if (serviceKey == START_PROFILE) {
            mFlagProfileWorking = true
            // Throws NullPointerException if a START_PROFILE intent carries no profile.
            mProfile = intent.getParcelableExtra("key_intent_profile")!!
        }
        if (serviceKey == START_DICTAPHONE) mFlagDictaphoneWorking = true

        var imageId = R.drawable.ic_small_notification_icon
        var text = getString(R.string.service_title_recorder)
        // A running profile wins over the dictaphone: with both started, the icon and text stay
        // the profile's.
        if (mFlagProfileWorking && mProfile != null) {
            // For example, imageNumber 3 looks up the resource named ic_svg_profile_icon_3.
            imageId = getResourceIdByName("ic_svg_profile_icon_" + mProfile!!.imageNumber)
            text = mProfile!!.name
        }

        runNotification(imageId, text)
        // The system does not restart the service with a null intent, which matters because the
        // intent parameter is non-null.
        return START_NOT_STICKY
    }

    private fun runNotification(imageID: Int, title: String) {
        val contentView =  RemoteViews(packageName, R.layout.layout_dectone_notification)
            .apply {
                setImageViewResource(R.id.iv_notification_large, imageID)
                setTextViewText(R.id.tv_notification_profile_title, getText(R.string.app_name))
                setTextViewText(R.id.tv_notification_description_title, title)
            }

        val openActivityIntent = Intent(this, MainActivity::class.java)
        // True only when the dictaphone runs alone; with a profile also running it is false.
        openActivityIntent.putExtra(
            "key_intent_dictaphone",
            mFlagDictaphoneWorking && !mFlagProfileWorking)
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent on each
        // redraw, so the new extra takes effect; Android 12 and later require an explicit
        // mutability flag.
        val contentIntent = PendingIntent.getActivity(this, 0,
            openActivityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(
            this,
            "baby_monitor_notification_id")

        builder.setSmallIcon(R.drawable.ic_small_notification_icon)
            .setContentIntent(contentIntent)
            .setCustomContentView(contentView)
        // Reusing NOTIFICATION_ID on every call replaces the shown notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, builder.build())
    }

    /**
     * Declared inner so it can change the service's flags and call runNotification and stopSelf.
     */
    inner class StopServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val intentKey = intent.getIntExtra("service_key_command", -1)

            if (action != null && action == "action_stop_app_service" && intentKey != -1) {
                if (intentKey == STOP_PROFILE) mFlagProfileWorking = false
                if (intentKey == STOP_DICTAPHONE) mFlagDictaphoneWorking = false

                // Example: STOP_PROFILE while the dictaphone runs switches to the generic recorder
                // notification. STOP_DICTAPHONE with a profile still running leaves the profile
                // notification unchanged. Once both flags are false, the service stops and
                // onDestroy unregisters this receiver.
                if (mFlagDictaphoneWorking) {
                    runNotification(R.drawable.ic_small_notification_icon,
                        getString(R.string.service_title_recorder))
                } else if(!mFlagProfileWorking) this@AppService.stopSelf()
            }
        }
    }

    companion object {
        private const val TAG = "AppService"
        private const val NOTIFICATION_ID = 1728
    }
}

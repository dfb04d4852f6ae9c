/*
 * Robolectric tests of how AppService's foreground notification follows a running profile and the
 * recorder. A profile start is replayed from the service start the app requested. The recorder
 * starts through a start command with service_key_command 2 and stops through the
 * action_stop_app_service broadcast with command 4. Each test reads the last foreground
 * notification's title and target, and whether the service stopped itself.
 */
package com.jalbevex.listeningdevice

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its name is the title the profile notification must show.
     */
    private val profile = Profile.getDefaultProfile35()

    /** Starts the profile as the hearing-aid screen does and runs the service start it requests. */
    private fun startProfile(): ServiceController<AppService> {
        assertTrue(MediaManager.getDectoneEffect().startProfile(profile))
        // nextAppServiceStart skips AppMetrica's own service starts; startCommand(0, 1) delivers
        // that intent with no flags and start id 1, and the recorder's start uses id 2.
        return Robolectric.buildService(AppService::class.java, nextAppServiceStart())
            .create().startCommand(0, 1)
    }

    /** The service start and stop broadcast the recorder sends. */
    private fun recorderStarts(service: ServiceController<AppService>) =
        service.withIntent(Intent(app, AppService::class.java).putExtra("service_key_command", 2)).startCommand(0, 2)

    private fun recorderStops() = broadcast(Intent("action_stop_app_service").putExtra("service_key_command", 4))

    /**
     * Broadcasts reach receivers through the main looper, so it is run before returning.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun notification(service: ServiceController<AppService>): Notification =
        shadowOf(service.get()).lastForegroundNotification

    /**
     * The title is read by inflating the notification's custom contentView into a throwaway
     * FrameLayout and finding its title TextView.
     */
    private fun title(n: Notification) =
        n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.tv_notification_description_title).text.toString()

    /**
     * Both notifications must open MainActivity, and the dictaphone extra tells them apart: the
     * tests expect false for the profile's and true for the recorder's.
     */
    private fun opensRecorder(n: Notification): Boolean {
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return intent.getBooleanExtra("key_intent_dictaphone", false)
    }

    /** Job 13: a running profile shows one notification with its name that opens MainActivity; stopping it ends the service. */
    @Test
    fun profileNotificationUntilProfileStops() {
        val service = startProfile()
        val n = notification(service)
        assertEquals(profile.name, title(n))
        assertFalse(opensRecorder(n))
        // Exactly one notification is posted while only the profile runs.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        MediaManager.getDectoneEffect().stopProfile()
        // Runs the main looper so the service can react to the profile stopping.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** Rule: with profile and recorder running, stopping the profile switches to the recorder notification; stopping the recorder ends it. */
    @Test
    fun profileStopLeavesRecorderNotification() {
        val service = startProfile()
        recorderStarts(service)
        // With both running, the profile's notification takes precedence over the recorder's.
        assertEquals(profile.name, title(notification(service)))
        MediaManager.getDectoneEffect().stopProfile()
        ShadowLooper.idleMainLooper()
        val n = notification(service)
        assertEquals(app.getString(R.string.service_title_recorder), title(n))
        assertTrue(opensRecorder(n))
        // The recorder still runs, so the service must not stop itself yet.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        recorderStops()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    /** Rule: stopping the recorder while the profile runs keeps the profile notification and the service. */
    @Test
    fun recorderStopKeepsProfile() {
        val service = startProfile()
        recorderStarts(service)
        recorderStops()
        assertEquals(profile.name, title(notification(service)))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The service stops itself only once the profile also stops.
        MediaManager.getDectoneEffect().stopProfile()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}

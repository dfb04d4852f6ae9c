package com.jalbevex.listeningdevice

import android.app.NotificationManager
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun bar(start: AppStart) =
        start.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)

    /** Job 1: a first start keeps the splash for 3 s, then shows purchases without the bottom bar; App made the channel. */
    @Test
    fun firstStartWaitsThenShowsPurchases() {
        val app = RuntimeEnvironment.getApplication()
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel("baby_monitor_notification_id")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)

        val t0 = System.currentTimeMillis()
        val start = startApp(notFirstStart = false, paid = false)
        assertTrue(System.currentTimeMillis() - t0 >= 3000)
        assertEquals(R.id.purchases_fragment, start.nav.currentDestination?.id)
        assertEquals(View.GONE, bar(start).visibility)
    }

    /** Job 1: paid with no age stored opens the age screen; a later start is not held as loading. */
    @Test
    fun paidWithoutAgeOpensAge() {
        val start = startApp(paid = true)
        assertEquals(R.id.age_fragment, start.nav.currentDestination?.id)
        assertFalse(ViewModelProvider(start.activity)[MainViewModel::class.java].appIsLoading.value)
        assertEquals(View.GONE, bar(start).visibility)
    }

    /** Job 1: paid with an age opens the hearing aid; the bar shows on its three screens only. */
    @Test
    fun paidWithAgeOpensHearingAidAndBarShowsOnTopScreens() {
        val start = startApp(paid = true, age = 1)
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        assertEquals(View.VISIBLE, bar(start).visibility)
        for (id in listOf(R.id.recorder_fragment, R.id.settings_fragment)) {
            bar(start).findViewById<View>(id).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(id, start.nav.currentDestination?.id)
            assertEquals(View.VISIBLE, bar(start).visibility)
        }
        bar(start).findViewById<View>(R.id.hearing_aid_fragment).performClick()
        ShadowLooper.idleMainLooper()
        start.nav.navigate(R.id.action_hearing_aid_fragment_to_purchases_fragment)
        ShadowLooper.idleMainLooper()
        assertTrue(start.nav.currentDestination?.id == R.id.purchases_fragment)
        assertEquals(View.GONE, bar(start).visibility)
    }
}

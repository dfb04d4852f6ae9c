package com.jalbevex.listeningdevice

import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RatePromptTest {

    private val hour = 3_600_000L
    private val sp: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Arms the prompt as the purchases screen does; returns the dialog it showed, if any. */
    private fun arm(start: AppStart): AlertDialog? {
        ShadowDialog.reset()
        ViewModelProvider(start.activity)[MainViewModel::class.java].setAppRateState(true)
        ShadowLooper.idleMainLooper()
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
    }

    private fun schedule(count: Int, hoursAgo: Long) {
        sp.edit().putInt("SP_RA_COUNT_SHOWN", count)
            .putLong("SP_RA_LAST_SHOWN", System.currentTimeMillis() - hoursAgo * hour).commit()
    }

    /** Job 12: the prompt shows; "I love it" asks Play for the review flow (no Play Store here: it logs, the schedule goes on). */
    @Test
    fun iLoveItRequestsReviewFlow() {
        val start = startApp(paid = true, age = 0)
        val dialog = arm(start)!!
        assertEquals(start.activity.getString(R.string.rate_us_i_love_it), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var i = 0
        while (ShadowLog.getLogsForTag("RateUpException").isEmpty() && i++ < 50) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(ShadowLog.getLogsForTag("RateUpException").single().msg.contains("Review"))
        assertTrue(sp.getBoolean("SP_RA_NEED", true))
    }

    /** Job 12: "next time" closes the prompt. */
    @Test
    fun nextTimeClosesPrompt() {
        val dialog = arm(startApp(paid = true, age = 0))!!
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    /** Rule: the first arming shows at once and starts the count (0 -> 1, time stored). */
    @Test
    fun firstArmingShowsAndCounts() {
        val start = startApp(paid = true, age = 0)
        val before = System.currentTimeMillis()
        assertNotNull(arm(start))
        assertEquals(1, sp.getInt("SP_RA_COUNT_SHOWN", 0))
        assertTrue(sp.getLong("SP_RA_LAST_SHOWN", 0) >= before)
    }

    /** Rule: the second show waits 24 h after the first. */
    @Test
    fun secondShowWaits24Hours() {
        val start = startApp(paid = true, age = 0)
        schedule(1, 23)
        assertNull(arm(start))
        assertEquals(1, sp.getInt("SP_RA_COUNT_SHOWN", 0))
        schedule(1, 24)
        assertNotNull(arm(start))
        assertEquals(2, sp.getInt("SP_RA_COUNT_SHOWN", 0))
    }

    /** Rule: shows 3 and 4 wait 72 h each. */
    @Test
    fun laterShowsWait72Hours() {
        val start = startApp(paid = true, age = 0)
        schedule(2, 71)
        assertNull(arm(start))
        schedule(2, 72)
        assertNotNull(arm(start))
        assertEquals(3, sp.getInt("SP_RA_COUNT_SHOWN", 0))
    }

    /** Rule: the fifth show (count 4) is the last: it clears SP_RA_NEED and nothing shows after. */
    @Test
    fun fifthShowIsTheLast() {
        val start = startApp(paid = true, age = 0)
        schedule(4, 72)
        assertNotNull(arm(start))
        assertFalse(sp.getBoolean("SP_RA_NEED", true))
        schedule(0, 1000)
        assertNull(arm(start))
    }

    /** Rule: a count above 4 never shows. */
    @Test
    fun countAboveFourNeverShows() {
        val start = startApp(paid = true, age = 0)
        schedule(5, 1000)
        assertNull(arm(start))
    }
}

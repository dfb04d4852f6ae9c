package com.jalbevex.listeningdevice

import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AgeTest {

    /** Scrolls the age list by dy (0 for none), taps save and returns the stored group, on the hearing aid. */
    private fun saveAfterScroll(dy: Int): Int {
        val start = startApp(paid = true)
        assertEquals(R.id.age_fragment, start.nav.currentDestination?.id)
        val list = start.activity.findViewById<RecyclerView>(R.id.rv_age)
        val groups = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_age).text.toString() }
        assertEquals(listOf("<35", "35-55", "55+"), groups)
        list.scrollBy(0, dy)
        ShadowLooper.idleMainLooper()
        start.activity.findViewById<View>(R.id.btn_save_age).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("SP Chosen Age", -1)
    }

    /** Job 3: the list shows the three age groups; scrolled to its bottom, save stores the last group and opens the hearing aid. */
    @Test
    fun saveStoresCentredGroupAndOpensHearingAid() {
        assertEquals(2, saveAfterScroll(10000))
    }

    /** Rule: the list opens with the middle group centred, so saving at once stores it. */
    @Test
    fun listOpensOnMiddleGroup() {
        assertEquals(1, saveAfterScroll(0))
    }
}

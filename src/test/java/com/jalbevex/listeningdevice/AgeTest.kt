package com.jalbevex.listeningdevice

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

    /** Job 3: the list shows the three age groups; save stores the centred group and opens the hearing aid. */
    @Test
    fun saveStoresCentredGroupAndOpensHearingAid() {
        val start = startApp(paid = true)
        assertEquals(R.id.age_fragment, start.nav.currentDestination?.id)
        val list = start.activity.findViewById<RecyclerView>(R.id.rv_age)
        val groups = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_age).text.toString() }
        assertEquals(listOf("<35", "35-55", "55+"), groups)
        start.activity.findViewById<android.view.View>(R.id.btn_save_age).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("SP Chosen Age", -1))
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
    }
}

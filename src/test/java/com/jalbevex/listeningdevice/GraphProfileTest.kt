package com.jalbevex.listeningdevice

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.jalbevex.listeningdevice.HearingTestSetup.AT_52_5
import com.jalbevex.listeningdevice.HearingTestSetup.AT_90
import com.jalbevex.listeningdevice.HearingTestSetup.click
import com.jalbevex.listeningdevice.HearingTestSetup.dialogTexts
import com.jalbevex.listeningdevice.HearingTestSetup.openHearingTest
import com.jalbevex.listeningdevice.HearingTestSetup.runHearingTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GraphProfileTest {

    /** Clears the remote values, so that the next test's start puts the app's own defaults in force. */
    @After
    fun clearRemoteValues() = remoteDefaults(emptyMap())

    /** Runs the hearing test (left ear -52.5, right ear -90 everywhere) and saves it as [name]. */
    private fun openGraph(name: String): AppStart {
        val start = openHearingTest()
        runHearingTest(start, AT_52_5, AT_90)
        start.activity.findViewById<android.widget.EditText>(R.id.et_profile_name).setText(name)
        click(start, R.id.btn_save_profile)
        assertEquals(R.id.graph_profile_fragment, start.nav.currentDestination?.id)
        return start
    }

    private fun lines(start: AppStart) = start.activity.findViewById<LineChart>(R.id.line_chart).data.dataSets
        .map { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } }

    private fun text(start: AppStart, id: Int) = start.activity.findViewById<TextView>(id).text.toString()

    /**
     * Job 7: the audiogram draws each ear at threshold + 90 with its degree and description; the
     * ear filters hide and show a line; complete returns to the hearing aid, which lists the new
     * profile, with no rate prompt by default.
     */
    @Test
    fun showsAudiogramDegreesAndFiltersThenCompletes() {
        val start = openGraph("Dad")
        val left = listOf(0f) + List(8) { 37.5f }
        val right = List(9) { 0f }
        assertEquals(listOf(left, right), lines(start))
        assertEquals("Mild hearing loss", text(start, R.id.hl_degreeL))
        assertEquals("Average threshold from 26 to 40 dB.", text(start, R.id.hl_descriptionL))
        assertEquals("Normal hearing", text(start, R.id.hl_degreeR))
        assertEquals("Average threshold up to 15 dB.", text(start, R.id.hl_descriptionR))

        click(start, R.id.btn_left_filter)
        assertEquals(listOf(emptyList(), right), lines(start))
        assertEquals(ContextCompat.getColor(start.activity, R.color.color_accent),
            start.activity.findViewById<TextView>(R.id.tv_left_filter).currentTextColor)
        click(start, R.id.btn_right_filter)
        assertEquals(listOf(emptyList(), List(9) { -1f }), lines(start))
        click(start, R.id.btn_left_filter)
        assertEquals(listOf(left, emptyList()), lines(start))

        click(start, R.id.btn_complete)
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        val tiles = start.activity.findViewById<RecyclerView>(R.id.rv_profiles)
        assertTrue((1 until tiles.childCount).any {
            tiles.getChildAt(it).findViewById<TextView>(R.id.tv_profile_name).text == "Dad"
        })
        assertTrue(dialogTexts().isEmpty())
    }

    /** Job 7: with the remote ShowAndroidRate at 3, complete shows the rate prompt once armed. */
    @Test
    fun completeArmsRatePromptWhenRemoteSaysThree() {
        val start = openGraph("Mum")
        remoteDefaults(mapOf("ShowAndroidRate" to 3))
        click(start, R.id.btn_complete)
        assertTrue(start.activity.getString(R.string.rate_us_title) in dialogTexts())
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(start.activity).getInt("SP_RA_COUNT_SHOWN", 0))
    }
}

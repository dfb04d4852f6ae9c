/*
 * Checks the My profiles screen opened from Settings. A stored profile built from LEFT and RIGHT
 * appears first, followed by the built-in 55+ profile that the age setting brings in. One test
 * reads the chart curves, the hearing-loss degree and description, the ear toggles and switching
 * profiles. The other deletes the stored profile along with its file and checks that the built-in
 * one offers no delete.
 */
package com.jalbevex.listeningdevice

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.jalbevex.listeningdevice.HearingAidKit.click
import com.jalbevex.listeningdevice.HearingAidKit.clickProfile
import com.jalbevex.listeningdevice.HearingAidKit.idle
import com.jalbevex.listeningdevice.HearingAidKit.tab
import com.jalbevex.listeningdevice.HearingAidKit.text
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.utils.getApplicationStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Left ear 60 dB and right ear 30 dB over the normal thresholds at 500, 1k, 2k and 4k Hz. */
private val LEFT = doubleArrayOf(-30.0, -30.0, -19.95, -21.44, -25.54, -30.0, -29.93, -30.0)
private val RIGHT = doubleArrayOf(-30.0, -30.0, -49.95, -51.44, -55.54, -30.0, -59.93, -30.0)

/** Stores a tested profile, then opens My profiles from Settings with the 55+ age. */
private fun openProfilesInfo(): Pair<AppStart, Profile> {
    val profile = Profile.createNewProfile(Profile.ModelNew().apply {
        // The clones give the profile its own arrays, so nothing done to them reaches the
        // constants the assertions compare against.
        left = LEFT.clone()
        right = RIGHT.clone()
        testedEars = Profile.TestedEars.BOTH
        name = "Mine"
        imageNumber = 4
    })
    ProfileManager.getInstance().putProfile(profile)
    // age = 2 is the 55+ age, which adds the built-in profile after the stored one.
    val start = startApp(paid = true, age = 2)
    start.tab(R.id.settings_fragment)
    start.click(R.id.btn_my_profiles)
    assertEquals(R.id.profiles_info_fragment, start.nav.currentDestination?.id)
    return start to profile
}

/**
 * Data set 0 holds the left curve and 1 the right, as the assertions below compare them with LEFT
 * and RIGHT.
 */
private fun AppStart.curve(index: Int) = view<LineChart>(R.id.line_chart).data.dataSets[index]

private fun AppStart.tile(position: Int) =
    view<RecyclerView>(R.id.rv_profiles).findViewHolderForAdapterPosition(position)!!.itemView

@RunWith(RobolectricTestRunner::class)
class ProfilesInfoTest {

    /** Job 11: the first profile's curves, degree and description show; ear toggles hide curves; choosing another profile shows its data. */
    @Test
    fun showsSelectedProfileAndEarToggles() {
        val (start) = openProfilesInfo()
        assertEquals(listOf("Mine", "55+"), (0..1).map {
            start.tile(it).findViewById<TextView>(R.id.tv_profile_name).text.toString()
        })
        // The curve has nine entries for eight thresholds.
        assertEquals(9, start.curve(0).entryCount)
        // Chart entry 3 carries array index 2, plotted as 90 plus the threshold, so -19.95 shows
        // as 70.05.
        assertEquals(90f + LEFT[2].toFloat(), start.curve(0).getEntryForIndex(3).y)
        assertEquals(90f + RIGHT[2].toFloat(), start.curve(1).getEntryForIndex(3).y)
        assertEquals("Moderately severe hearing loss", start.text(R.id.hl_degreeL))
        assertEquals("Mild hearing loss", start.text(R.id.hl_degreeR))
        assertEquals("Average threshold from 26 to 40 dB.", start.text(R.id.hl_descriptionR))

        // Turning off the left toggle empties the left data set but leaves the right curve as it
        // was.
        start.click(R.id.tb_left_filter)
        assertEquals(0, start.curve(0).entryCount)
        assertFalse(start.view<CompoundButton>(R.id.tb_left_filter).isChecked)
        assertEquals(90f + RIGHT[2].toFloat(), start.curve(1).getEntryForIndex(3).y)
        start.click(R.id.tb_left_right)
        assertEquals(0, start.curve(0).entryCount)
        // After tb_left_right the left set is still empty and the right curve's entry reads -1.
        assertEquals(-1f, start.curve(1).getEntryForIndex(3).y)

        // Choosing the 55+ tile turns the left toggle back on and plots that profile's own
        // thresholds.
        start.clickProfile(1)
        val aged = Profile.getDefaultProfile55()
        assertTrue(start.view<CompoundButton>(R.id.tb_left_filter).isChecked)
        assertEquals(90f + aged.left[2].toFloat(), start.curve(0).getEntryForIndex(3).y)
        assertEquals("Mild hearing loss", start.text(R.id.hl_degreeL))
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesInfoDeleteTest {

    /** Job 11: a stored profile is deleted after confirming, file and all; the built-in age profile offers no delete. */
    @Test
    fun deletesStoredProfileOnly() {
        val (start, profile) = openProfilesInfo()
        // The stored profile lives in a file named after its uuid with the .ag.txt ending.
        val file = File(getApplicationStorage(), profile.uuid + ".ag.txt")
        assertTrue(file.exists())
        assertEquals(View.VISIBLE, start.tile(0).findViewById<View>(R.id.iv_remove_profile).visibility)

        start.tile(0).findViewById<View>(R.id.iv_remove_profile).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation names the profile in quotes.
        assertEquals("Delete the profile \"Mine\"?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)

        assertFalse(file.exists())
        // With the stored profile gone the manager is empty, and the list keeps only the built-in
        // 55+ tile, which has no remove icon.
        assertTrue(ProfileManager.getInstance().isProfilesEmpty())
        assertEquals(1, start.view<RecyclerView>(R.id.rv_profiles).adapter!!.itemCount)
        assertEquals("55+", start.text(R.id.tv_profile_name))
        assertEquals(View.GONE, start.tile(0).findViewById<View>(R.id.iv_remove_profile).visibility)
    }
}

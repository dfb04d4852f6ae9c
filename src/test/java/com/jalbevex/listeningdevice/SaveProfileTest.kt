/*
 * Runs a full hearing test with HearingTestSetup, then saves its result from the save-profile
 * screen and checks what the save leaves behind. That includes the profile in ProfileManager, its
 * <uuid>.ag.txt file in application storage, the last-profile uuid in ProfileSettings, a
 * preference flag, and the move to the graph screen. The helpers named and save wrap the profile
 * lookup and the typing plus tap on the save button. The second test seeds a profile first, so the
 * save must run into a name clash.
 */
package com.jalbevex.listeningdevice

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.HearingTestSetup.AT_52_5
import com.jalbevex.listeningdevice.HearingTestSetup.AT_90
import com.jalbevex.listeningdevice.HearingTestSetup.click
import com.jalbevex.listeningdevice.HearingTestSetup.dialogTexts
import com.jalbevex.listeningdevice.HearingTestSetup.openHearingTest
import com.jalbevex.listeningdevice.HearingTestSetup.pressDialog
import com.jalbevex.listeningdevice.HearingTestSetup.runHearingTest
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.utils.getApplicationStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveProfileTest {

    /**
     * This returns every match rather than the first, so the tests can show that a refused save
     * left no duplicate.
     */
    private fun named(name: String) = ProfileManager.getInstance().getProfilesList().filter { it.name == name }

    private fun save(start: AppStart, name: String) {
        start.activity.findViewById<EditText>(R.id.et_profile_name).setText(name)
        click(start, R.id.btn_save_profile)
    }

    /**
     * Job 6: after the test, the typed name and the tapped icon make <uuid>.ag.txt with both ears'
     * thresholds; it becomes the last profile and the graph opens.
     */
    @Test
    fun savesNamedProfileWithIconThenShowsGraph() {
        val start = openHearingTest()
        runHearingTest(start, AT_52_5, AT_90)
        assertEquals(R.id.save_profile_fragment, start.nav.currentDestination?.id)
        // The icon at adapter position 2 shows up as "3" in the file's S block below. The idle
        // lets the selection settle before saving.
        start.activity.findViewById<RecyclerView>(R.id.rv_profile_icons).findViewHolderForAdapterPosition(2)!!
            .itemView.findViewById<View>(R.id.layout_profile).performClick()
        ShadowLooper.idleMainLooper()
        save(start, "Mum")
        assertEquals(R.id.graph_profile_fragment, start.nav.currentDestination?.id)
        val saved = named("Mum").single()
        // The file lists both ears' thresholds for these eight frequencies, each printed with six
        // decimals.
        val hz = listOf("125", "250", "500", "1000", "2000", "3000", "4000", "8000")
        // The layout is an L line, eight left rows at -52.5 from AT_52_5, an R line and eight
        // right rows at -90 from AT_90. An S block follows with uuid, name, icon, creation time
        // and headset name.
        assertEquals(listOf("L") + hz.map { "$it.000000=-52.500000" } + "R" + hz.map { "$it.000000=-90.000000" } +
                listOf("S", saved.uuid, "Mum", "3", saved.dateCreate.toString(), Profile.NAME_HEADSET),
            File(getApplicationStorage(), saved.uuid + ".ag.txt").readLines())
        assertEquals(saved.uuid, ProfileSettings.getInstance().uuidLastProfile)
        // The first successful save sets this flag; a missing key reads as false, so an absent
        // flag fails.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(start.activity).getBoolean("SP Create First Profile", false))
    }

    /** Job 6: a taken name is refused with an alert and nothing saved; an empty one gets the first free ProfileN. */
    @Test
    fun takenNameIsRefusedAndEmptyNameGetsProfileN() {
        val start = openHearingTest()
        // Seeding Profile1 before the test makes that name taken for both checks below.
        ProfileManager.getInstance().putProfile(Profile.createNewProfile(Profile.ModelNew().apply {
            testedEars = Profile.TestedEars.BOTH
            name = "Profile1"
        }))
        runHearingTest(start, AT_52_5, AT_52_5)
        save(start, "Profile1")
        assertTrue(start.activity.getString(R.string.ad_message_same_name_profile) in dialogTexts())
        // Dismissing the alert must leave the user on the save screen with no second Profile1
        // created.
        pressDialog(BUTTON_POSITIVE)
        assertEquals(R.id.save_profile_fragment, start.nav.currentDestination?.id)
        assertEquals(1, named("Profile1").size)
        // With Profile1 taken, the empty name must get Profile2.
        save(start, "")
        assertEquals(R.id.graph_profile_fragment, start.nav.currentDestination?.id)
        assertTrue(File(getApplicationStorage(), named("Profile2").single().uuid + ".ag.txt").exists())
    }
}

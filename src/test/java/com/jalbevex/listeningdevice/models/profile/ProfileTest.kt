package com.jalbevex.listeningdevice.models.profile

import android.os.Parcel
import com.jalbevex.listeningdevice.HearingAidKit.plugWiredHeadset
import com.jalbevex.listeningdevice.HearingAidKit.prefs
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

private fun model(ears: Profile.TestedEars?, left: DoubleArray?, right: DoubleArray?) = Profile.ModelNew().apply {
    this.left = left
    this.right = right
    testedEars = ears
    name = "Mine"
    imageNumber = 5
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /** Rule: a new profile copies only the tested ear's values, gets a fresh uuid and a date in seconds; a Parcel carries its tested ears too. */
    @Test
    fun newProfileTakesTestedEarWithFreshUuid() {
        val values = DoubleArray(8) { -40.0 - it }
        val model = model(Profile.TestedEars.ONLY_LEFT, values, DoubleArray(8))
        val profile = Profile.createNewProfile(model)
        values[0] = 0.0
        assertEquals(-40.0, profile.left[0], 0.0)
        assertNull(profile.right)
        assertEquals(Profile.TestedEars.ONLY_LEFT, profile.testEar)
        assertEquals(listOf("Mine", 5, false), listOf(profile.name, profile.imageNumber, profile.flagDectone))
        assertEquals(profile.uuid, UUID.fromString(profile.uuid).toString())
        assertNotEquals(profile.uuid, Profile.createNewProfile(model).uuid)
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - profile.dateCreate) <= 1)
        assertNull(profile.deviceName)

        val parcel = Parcel.obtain()
        profile.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val passed = Profile.CREATOR.createFromParcel(parcel)
        assertEquals(Profile.TestedEars.ONLY_LEFT, passed.testEar)
        assertArrayEquals(profile.left, passed.left, 0.0)
    }

    /** Rule: a missing or wrongly sized array for a tested ear, or no tested ears, refuses the profile. */
    @Test
    fun newProfileRefusesIncompleteEars() {
        assertThrows(IllegalArgumentException::class.java) {
            Profile.createNewProfile(model(Profile.TestedEars.BOTH, DoubleArray(8), DoubleArray(7)))
        }
        assertThrows(IllegalArgumentException::class.java) {
            Profile.createNewProfile(model(Profile.TestedEars.ONLY_RIGHT, DoubleArray(8), null))
        }
        assertThrows(NullPointerException::class.java) {
            Profile.createNewProfile(model(null, DoubleArray(8), DoubleArray(8)))
        }
    }

    /** Rule: each age group gets its built-in profile after the stored ones; the create entry is none of them. */
    @Test
    fun ageGetsItsBuiltInProfile() {
        val defaults = mapOf(
            0 to Profile.getDefaultProfile35(), 1 to Profile.getDefaultProfile35_54(),
            2 to Profile.getDefaultProfile55(), 3 to Profile.getDefaultProfile55()
        )
        for ((age, expected) in defaults) {
            prefs.edit().putInt("SP Chosen Age", age).commit()
            val aged = MainViewModel().listProfiles.value!!.last()
            assertEquals(expected.uuid, aged.uuid)
            assertEquals(expected.name, aged.name)
            assertArrayEquals(expected.left, aged.left, 0.0)
        }
        val empty = Profile.getEmptyProfile()
        assertTrue(defaults.values.none { it.uuid == empty.uuid })
        assertArrayEquals(Profile.getDefaultProfile55().right, empty.right, 0.0)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileDeviceTest {

    /** Rule: a profile made with a wired headset plugged in is marked as a headset profile. */
    @Test
    fun headsetProfileIsMarked() {
        plugWiredHeadset()
        val profile = Profile.createNewProfile(model(Profile.TestedEars.BOTH, DoubleArray(8), DoubleArray(8)))
        assertEquals(Profile.NAME_HEADSET, profile.deviceName)
    }
}

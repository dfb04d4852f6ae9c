/*
 * Writes settings, a hearing profile and a saved recording through the app's own paths. It then
 * builds fresh ProfileSettings, ProfileManager and RecordsRepository instances and checks that
 * each reads the same values back from storage. The profile is written while the default locale is
 * Germany, so the stored numbers must survive a decimal comma.
 */
package com.jalbevex.listeningdevice

import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.RecorderKit.openRecorder
import com.jalbevex.listeningdevice.RecorderKit.recordAndSave
import com.jalbevex.listeningdevice.media.recorder.RecordsRepository
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {

    /** The instance the next start creates (the app keeps one per process). */
    private fun <T> nextStart(c: Class<T>): T = c.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()

    /** Settings, a profile (its .ag.txt written under a decimal-comma locale) and a record saved on the recorder screen are read back at the next start. */
    @Test
    fun settingsProfilesAndRecordsAreReadBack() {
        recordAndSave(openRecorder(), "Kept", 1000)
        // single() fails unless exactly one record exists, so this also checks that saving made no
        // duplicate.
        val record = MediaManager.getRecordsRepository().allRecords.value!!.single()

        ProfileSettings.getInstance().apply {
            setBass(0.25); setTreb(-0.5); setBalance(0.75); setAFS(false); setRS(true)
            setDenoiser(2); setDenoiserFlag(true); setOutputGain(0.375)
            setCompressionType(3); setCompressionAuto(true); setFormulaType(6)
            setAdvancedTest(false); setDynamicTresholds(true); setFreqCompression(true); setUuidLastProfile("u-1")
        }

        val locale = Locale.getDefault()
        // The locale is switched before createNewProfile and putProfile and restored in finally,
        // so a failing assertion cannot leave later tests formatting numbers with a comma.
        Locale.setDefault(Locale.GERMANY)
        val profile = Profile.createNewProfile(Profile.ModelNew().apply {
            testedEars = Profile.TestedEars.BOTH; name = "Home"; imageNumber = 3
            left = DoubleArray(8) { -10.5 - it }; right = DoubleArray(8) { -20.25 - it }
        })
        profile.addDectoneValues(DoubleArray(8) { it * 1.5 }, DoubleArray(8) { it * -2.5 })
        try {
            assertTrue(ProfileManager.getInstance().putProfile(profile))
        } finally {
            Locale.setDefault(locale)
        }

        val s = nextStart(ProfileSettings::class.java)
        // Each expected value lines up with a getter. setDenoiser(2) shows in both denoiserNDK and
        // denoiserGUI, and setCompressionType(3) reads back as 3 on the GUI side but 4 on the NDK
        // side.
        assertEquals(
            listOf(0.25, -0.5, 0.75, false, true, 2, 2, true, 0.375, 3, true, 4, 6, false, true, true, "u-1"),
            listOf(s.bass, s.treb, s.balance, s.afs, s.rs, s.denoiserNDK, s.denoiserGUI, s.denoiserFlagGUI, s.outputGain,
                s.compressionTypeGUI, s.compressionAuto, s.compressionTypeNDK, s.formulaType, s.advancedTest,
                s.dynamicTresholds, s.freqCompression, s.uuidLastProfile)
        )

        val p = nextStart(ProfileManager::class.java).getProfileByUuid(profile.uuid)
        assertEquals(listOf("Home", 3, profile.dateCreate, Profile.TestedEars.BOTH, true),
            listOf(p.name, p.imageNumber, p.dateCreate, p.testEar, p.flagDectone))
        // The threshold arrays are compared within 1e-9, so a text round trip may not change any
        // value beyond that.
        assertArrayEquals(profile.left, p.left, 1e-9)
        assertArrayEquals(profile.right, p.right, 1e-9)
        assertArrayEquals(profile.leftDectone, p.leftDectone, 1e-9)
        assertArrayEquals(profile.rightDectone, p.rightDectone, 1e-9)

        val records = nextStart(RecordsRepository::class.java).allRecords
        // The fresh repository fills allRecords later, so the looper runs for up to 3 s until the
        // value is non-null.
        assertTrue(idleUntil(3000) { records.value != null })
        val read = records.value!!.single()
        // toString stands in for comparing the fields one by one; the amplitude bytes are compared
        // on their own below.
        assertEquals(record.toString(), read.toString())
        assertArrayEquals(record.amplitudes, read.amplitudes)
    }
}

package com.jalbevex.listeningdevice.models.profile

import com.jalbevex.listeningdevice.HearingAidKit.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    private val settings = ProfileSettings.getInstance()

    /** Rule: bass, treble and balance take -1..1 inclusive and refuse anything else, keeping the old value. */
    @Test
    fun equalizerAndBalanceStayWithinMinusOneToOne() {
        val bands = listOf<Pair<(Double) -> Unit, () -> Double>>(
            settings::setBass to settings::getBass,
            settings::setTreb to settings::getTreb,
            settings::setBalance to settings::getBalance
        )
        for ((set, get) in bands) {
            set(-1.0)
            assertEquals(-1.0, get(), 0.0)
            set(1.0)
            for (wrong in listOf(1.01, -1.01)) {
                assertThrows(IllegalArgumentException::class.java) { set(wrong) }
                assertEquals(1.0, get(), 0.0)
            }
        }
    }

    /** Rule: auto compression sends level 4 to the engine, also when a level is chosen meanwhile, and turning it off restores the chosen level. */
    @Test
    fun autoCompressionKeepsChosenLevel() {
        settings.setCompressionAuto(false)
        settings.setCompressionType(3)
        settings.setCompressionAuto(true)
        assertEquals(4, settings.getCompressionTypeNDK())
        settings.setCompressionType(2)
        assertEquals(4, settings.getCompressionTypeNDK())
        assertEquals(2, settings.getCompressionTypeGUI())
        settings.setCompressionAuto(false)
        assertEquals(2, settings.getCompressionTypeNDK())
    }

    /** Rule: with noise suppression off the engine gets level 0, also for a level set meanwhile, and turning it on restores the stored level. */
    @Test
    fun denoiserOffSendsZeroAndKeepsLevel() {
        settings.setDenoiserFlag(true)
        settings.setDenoiser(2)
        settings.setDenoiserFlag(false)
        assertEquals(0, settings.getDenoiserNDK())
        settings.setDenoiser(3)
        assertEquals(0, settings.getDenoiserNDK())
        assertEquals(3, settings.getDenoiserGUI())
        settings.setDenoiserFlag(true)
        assertEquals(3, settings.getDenoiserNDK())
    }

    /** Rule: on a start the stored settings are read back with the same mapping, and unset ones take their defaults. */
    @Test
    fun startReadsStoredSettings() {
        prefs.edit().clear().putBoolean("SP Compression Auto", true).putInt("SP Compression Type", 1)
            .putBoolean("SP Denoiser Flag", false).putInt("SP Denoiser Value", 4).putFloat("SP Bass", -0.5f).commit()
        val started = ReflectionHelpers.callConstructor(ProfileSettings::class.java)
        assertEquals(4, started.getCompressionTypeNDK())
        assertEquals(1, started.getCompressionTypeGUI())
        assertEquals(0, started.getDenoiserNDK())
        assertEquals(4, started.getDenoiserGUI())
        assertEquals(-0.5, started.getBass(), 0.0)
        assertEquals(1, started.getFormulaType())
        assertEquals(0.5, started.getOutputGain(), 0.0)
        assertTrue(started.getAFS())
        assertFalse(started.getOVS())
    }
}

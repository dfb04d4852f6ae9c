package com.jalbevex.listeningdevice

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jalbevex.listeningdevice.HearingTestSetup.click
import com.jalbevex.listeningdevice.HearingTestSetup.createTile
import com.jalbevex.listeningdevice.HearingTestSetup.deviceAudio
import com.jalbevex.listeningdevice.HearingTestSetup.dialogTexts
import com.jalbevex.listeningdevice.HearingTestSetup.openHearingTest
import com.jalbevex.listeningdevice.HearingTestSetup.pressDialog
import com.jalbevex.listeningdevice.HearingTestSetup.visible
import com.jalbevex.listeningdevice.HearingTestSetup.wiredHeadset
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.viewmodels.MainViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

/** Tone indices in the order the test plays them, with their frequencies. */
private val ORDER = intArrayOf(3, 4, 5, 6, 7, 2, 1, 0)
private val HZ = doubleArrayOf(1000.0, 2000.0, 3000.0, 4000.0, 8000.0, 500.0, 250.0, 125.0)

@RunWith(RobolectricTestRunner::class)
class HearingTestTest {

    private fun model(start: AppStart) =
        ViewModelProvider(start.activity)[MainViewModel::class.java].profileModelNew

    private fun db(start: AppStart) = start.activity.findViewById<TextView>(R.id.tv_db).text.toString()

    /** Asserts one write is the sine of hz at db on one ear only, the other ear silent. */
    private fun assertTone(samples: ShortArray, rate: Int, hz: Double, left: Boolean, db: Double) {
        val amp = 32767.0 * 10.0.pow(db / 20.0)
        for (n in 0 until samples.size / 2) {
            val expected = (sin(hz * 2.0 * Math.PI * n / rate) * amp).toInt()
            val (on, off) = if (left) samples[2 * n] to samples[2 * n + 1] else samples[2 * n + 1] to samples[2 * n]
            assertEquals("frame $n", 0, off.toInt())
            assertTrue("frame $n: $on != $expected at $hz Hz $db dB", abs(on - expected) <= 1)
        }
    }

    /**
     * Job 5: from the create tile, each of the 8 tones plays on the left then the right ear from
     * -55 dBFS; "not heard" raises 5 dB, the second crossing stores the level - 2.5 at the tone's
     * index; after step 16 the save screen opens.
     */
    @Test
    fun playsEveryToneOnEachEarAndOpensSave() {
        val writes = ToneWrites()
        val start = openHearingTest()
        assertEquals(R.id.hearing_test_fragment, start.nav.currentDestination?.id)
        click(start, R.id.btn_start_test)
        assertEquals("35 dB", db(start))
        var track = 0
        for (step in 1..16) {
            val j = (step - 1) / 2
            val left = step % 2 == 1
            val raises = j + if (left) 1 else 2
            for (r in 0..raises) {
                assertTone(writes.await(++track), writes.sampleRate, HZ[j], left, -55.0 + 5 * r)
                click(start, if (r < raises) R.id.btn_not_hear else R.id.btn_hear)
            }
        }
        assertEquals(R.id.save_profile_fragment, start.nav.currentDestination?.id)
        val left = DoubleArray(8)
        val right = DoubleArray(8)
        for (j in 0..7) {
            left[ORDER[j]] = -52.5 + 5 * j
            right[ORDER[j]] = -47.5 + 5 * j
        }
        assertArrayEquals(left, model(start).left, 0.0)
        assertArrayEquals(right, model(start).right, 0.0)
        assertEquals(Profile.TestedEars.BOTH, model(start).testedEars)
    }

    /**
     * Rule: "heard" lowers 10 dB and a first "heard" is no crossing; only the "not heard" after it
     * counts; "not heard" at 0 dBFS stores 0, "heard" at the -90 floor stores -90.
     */
    @Test
    fun levelStepsCrossingsAndLimits() {
        val start = openHearingTest()
        click(start, R.id.btn_start_test)
        for ((id, shown) in listOf(R.id.btn_hear to "25 dB", R.id.btn_hear to "15 dB",
                R.id.btn_not_hear to "20 dB", R.id.btn_not_hear to "25 dB")) {
            click(start, id)
            assertEquals(shown, db(start))
        }
        click(start, R.id.btn_hear)
        assertEquals(-67.5, model(start).left[3], 0.0)
        assertEquals("35 dB", db(start))
        repeat(11) { click(start, R.id.btn_not_hear) }
        assertEquals("90 dB", db(start))
        click(start, R.id.btn_not_hear)
        assertEquals(0.0, model(start).right[3], 0.0)
        repeat(4) { click(start, R.id.btn_hear) }
        assertEquals("0 dB", db(start))
        click(start, R.id.btn_hear)
        assertEquals(-90.0, model(start).left[4], 0.0)
        assertEquals("35 dB", db(start))
        click(start, R.id.iv_close_ht)
        pressDialog(BUTTON_POSITIVE)
    }

    /**
     * Job 5: close (and back) leaves at once when idle but asks during a test; cancel keeps the
     * test, OK stops the tone and returns to the hearing aid.
     */
    @Test
    fun closeAsksFirstDuringTest() {
        val writes = ToneWrites()
        val start = openHearingTest()
        click(start, R.id.iv_close_ht)
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        assertTrue(dialogTexts().isEmpty())
        createTile(start)
        click(start, R.id.btn_start_test)
        click(start, R.id.iv_close_ht)
        val ask = start.activity.getString(R.string.ad_message_abort_hearing_test)
        assertTrue(ask in dialogTexts())
        pressDialog(BUTTON_NEGATIVE)
        assertEquals(R.id.hearing_test_fragment, start.nav.currentDestination?.id)
        assertTrue(visible(start, R.id.btn_hear))
        assertFalse(writes.silent())
        start.activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(ask in dialogTexts())
        pressDialog(BUTTON_POSITIVE)
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        assertTrue(writes.silent())
    }

    /** Job 5: without RECORD_AUDIO, the denied request leaves the hearing test. */
    @Test
    fun deniedMicrophoneLeaves() {
        val start = openHearingTest(grant = false)
        val request = shadowOf(start.activity).lastRequestedPermission
        assertEquals(android.Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        start.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
    }
}

/** Its own JVM: the volume receiver of AudioSettings belongs to the first test's Application. */
@RunWith(RobolectricTestRunner::class)
class HearingTestAbortTest {

    private fun volume(value: Int) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Job 5: unplugging or lowering the volume mid-test aborts it with a warning and silence; the
     * test will not start without a headset or below maximum volume; a new start begins anew with
     * the first tone on the left ear.
     */
    @Test
    fun deviceOrVolumeChangeAborts() {
        val writes = ToneWrites()
        val headset = wiredHeadset()
        val start = openHearingTest(headset)
        val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        click(start, R.id.btn_start_test)
        deviceAudio().removeOutputDevice(headset, true)
        ShadowLooper.idleMainLooper()
        assertTrue(start.activity.getString(R.string.message_abort_hearing_test_device) in dialogTexts())
        assertTrue(visible(start, R.id.btn_start_test))
        assertFalse(visible(start, R.id.btn_hear))
        assertTrue(writes.silent())
        pressDialog(BUTTON_POSITIVE)
        click(start, R.id.btn_start_test)
        assertTrue(start.activity.getString(R.string.plug_headphones) in dialogTexts())
        pressDialog(BUTTON_POSITIVE)
        assertFalse(visible(start, R.id.btn_hear))

        deviceAudio().addOutputDevice(headset, true)
        click(start, R.id.btn_start_test)
        assertTrue(visible(start, R.id.btn_hear))
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
        volume(max - 1)
        assertTrue(start.activity.getString(R.string.message_abort_hearing_test_volume) in dialogTexts())
        assertFalse(visible(start, R.id.btn_hear))
        assertTrue(writes.silent())
        pressDialog(BUTTON_POSITIVE)
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(start, R.id.btn_start_test)
        assertTrue(start.activity.getString(R.string.set_volume_max) in dialogTexts())
        pressDialog(BUTTON_POSITIVE)
        volume(max)
        click(start, R.id.btn_start_test)
        assertTrue(visible(start, R.id.btn_hear))
        click(start, R.id.btn_not_hear)
        click(start, R.id.btn_hear)
        assertEquals(-52.5, ViewModelProvider(start.activity)[MainViewModel::class.java].profileModelNew.left[3], 0.0)
    }
}

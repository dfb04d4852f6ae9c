package com.jalbevex.listeningdevice

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/** The user's way into the hearing test and the views, dialogs and devices on its way. */
object HearingTestSetup {
    /** The AudioManager that DeviceManager (created once per JVM) watches for devices. */
    fun deviceAudio(): ShadowAudioManager =
        shadowOf(ReflectionHelpers.getField<AudioManager>(DeviceManager.getInstance(), "mAudioManager"))

    /** A wired headset as an output (sink) device; the builder leaves the port's role unset. */
    fun wiredHeadset(): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(device, "mPort"), "mRole", 2)
        return device
    }

    /**
     * Paid app with an age, RECORD_AUDIO granted, music volume at maximum and a wired headset in; the
     * create tile of the hearing-aid screen opens the hearing test.
     */
    fun openHearingTest(headset: AudioDeviceInfo = wiredHeadset(), grant: Boolean = true): AppStart {
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val am = app.getSystemService(AudioManager::class.java)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        deviceAudio().addOutputDevice(headset, true)
        return startApp(paid = true, age = 0).also { createTile(it) }
    }

    /** Taps the create tile, the first of the hearing-aid screen's profiles. */
    fun createTile(start: AppStart) {
        val tiles = start.activity.findViewById<RecyclerView>(R.id.rv_profiles)
        tiles.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.layout_profile).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun click(start: AppStart, id: Int) {
        start.activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Runs all 16 steps, answering every left step with [left] and every right step with [right]. */
    fun runHearingTest(start: AppStart, left: List<Int>, right: List<Int>) {
        click(start, R.id.btn_start_test)
        repeat(8) { (left + right).forEach { click(start, it) } }
    }

    /** The answers that store -52.5 (not heard, heard) and -90 (heard down to the floor). */
    val AT_52_5 = listOf(R.id.btn_not_hear, R.id.btn_hear)
    val AT_90 = List(5) { R.id.btn_hear }

    fun visible(start: AppStart, id: Int) = start.activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The texts on the latest dialog while it shows, else empty. */
    fun dialogTexts(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(dialog.window!!.decorView)
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest alert dialog. */
    fun pressDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        val button = if (dialog is androidx.appcompat.app.AlertDialog) dialog.getButton(which)
        else (dialog as android.app.AlertDialog).getButton(which)
        button.performClick()
        ShadowLooper.idleMainLooper()
    }
}

/** The first write of every AudioTrack, as 16-bit samples, in the order the tracks start. */
class ToneWrites : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val first = Collections.synchronizedMap(LinkedHashMap<AudioTrack, ShortArray>())
    var sampleRate = 0

    init {
        ShadowAudioTrack.addAudioDataListener(this)
    }

    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        sampleRate = format.sampleRate
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer()
        val samples = ShortArray(buffer.remaining()).also { buffer.get(it) }
        first.putIfAbsent(track, samples)
        written++
    }

    @Volatile
    private var written = 0L

    /** True when no track writes anything for 300 ms, after letting a stopped one finish. */
    fun silent(): Boolean {
        Thread.sleep(200)
        val before = written
        Thread.sleep(300)
        return before == written
    }

    /** Waits for the n-th track (1-based) and returns its first write. */
    fun await(n: Int): ShortArray {
        var i = 0
        while (first.size < n && i++ < 500) Thread.sleep(10)
        assertTrue("tone $n never written", first.size >= n)
        return synchronized(first) { first.values.elementAt(n - 1) }
    }
}

/*
 * Drives the record player screen under Robolectric and checks the exact samples the AudioTrack
 * receives against the saved record file. PlayerAudioTap collects every track write in one shared
 * buffer. Through hold it can stall the writer so that a pause lands mid-playback, and it splits
 * the collected stereo bytes into left-channel samples. Each test reads and clears that buffer
 * with playedLeft between steps. The tests cover play, pause, seek, gain and sharing; refused and
 * confirmed deletion; paid controls for an unpaid user; and the waveform's second labels.
 */
package com.jalbevex.listeningdevice

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.HearingAidKit.audioManager
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.RecorderKit.latestDialog
import com.jalbevex.listeningdevice.RecorderKit.openPlayer
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.ui.customs.PlayerVisualizer
import com.jalbevex.listeningdevice.viewmodels.PlayerViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Collects what the AudioTrack receives; while hold is set, a write does not return (the track is busy). */
open class PlayerAudioTap {
    /**
     * Written from the audio listener's thread and read from the test thread, so every access
     * synchronizes on it.
     */
    private val out = ByteArrayOutputStream()
    @Volatile var hold = false

    /**
     * Runs before each test of every subclass, so each test's track reports into this buffer.
     */
    @Before
    fun listen() {
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            synchronized(out) { out.write(bytes) }
            // Blocking here keeps the player's write call from returning, so the icon shows pause
            // and the test can act while playback is under way. An interrupt restores the flag and
            // stops the wait.
            while (hold) try { Thread.sleep(5) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
    }

    /** Left channel of the stereo samples received since the last call. */
    fun playedLeft(): ShortArray = synchronized(out) {
        // Bytes are read in native order, as the track got them, and samples alternate left and
        // right, so the left channel is every even short. For example, 8 bytes give 4 shorts, 2
        // frames, and left takes shorts 0 and 2. The reset makes the next call see only newer
        // writes.
        val b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer()
        out.reset()
        ShortArray(b.remaining() / 2) { b.get(it * 2) }
    }

    fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

    /** True once the track has received something since playedLeft(). */
    fun writing() = synchronized(out) { out.size() > 0 }

    /** Runs the main looper until the track has received this many stereo frames since playedLeft() and play shows again: the end. */
    fun awaitEnd(play: View, frames: Int) = assertTrue(idleUntil(10000) {
        // A 16-bit stereo frame is 4 bytes, hence the division. Also requiring the play icon means
        // playback has really stopped, not merely caught up with the frame count.
        synchronized(out) { out.size() } / 4 >= frames && icon(play) == R.drawable.png_play_recording
    })

    fun touch(v: View, action: Int, x: Float, y: Float) {
        // Down time 0 and meta state 0; each event gets the current uptime as its event time.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }
}

/** The audio part of a record file: 16-bit little-endian samples before the trailer. */
private fun audioOf(file: File): ShortArray {
    val bytes = file.readBytes()
    // The last 13 bytes begin with a big-endian length of the metadata stored before them, and the
    // audio is what remains. For example, a 3000-byte file whose length field holds 87 leaves 2900
    // bytes, which is 1450 samples.
    val size = bytes.size - 13 - ByteBuffer.wrap(bytes, bytes.size - 13, 4).int
    val b = ByteBuffer.wrap(bytes, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return ShortArray(b.remaining()).also { b.get(it) }
}

private fun assertScaled(expected: ShortArray, from: Int, gain: Double, played: ShortArray) {
    assertTrue(played.size >= 256)
    // Only the first 256 played samples are checked, each within 1 of the record sample times
    // gain, which allows for rounding.
    for (i in 0 until 256) assertTrue("sample $i", abs(played[i] - expected[from + i] * gain) <= 1)
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest : PlayerAudioTap() {

    /** Player job: play and pause (also on a short loss of audio focus) through the profile's processing, seek by dragging the waveform from where playback is, paid gain, noise suppression and super boost, share, close. */
    @Test
    fun playPauseSeekGainToggleShareClose() {
        val (start, file) = openPlayer(true, "Walk", 1500)
        val rec = audioOf(file)
        val play = start.view<View>(R.id.iv_record_play)

        // With hold set the track write stalls, so the second click is sure to find playback
        // running when it pauses.
        hold = true
        play.performClick()
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_pause_recording })
        play.performClick()
        hold = false
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_play_recording })
        hold = true
        play.performClick()
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_pause_recording })
        // Fires a transient focus loss through the listener of the player's last focus request.
        // Releasing hold then lets the stalled write return so that the play icon can come back.
        shadowOf(audioManager()).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        hold = false
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_play_recording })
        val first = playedLeft()
        // Playback stopped before the end, so the rest must arrive after the next play resumes
        // from that point.
        assertTrue(first.size < rec.size)
        play.performClick()
        // Resuming must deliver exactly the remaining frames, so the two parts together cover the
        // record once.
        awaitEnd(play, rec.size - first.size)
        val all = first + playedLeft()
        // Every sample matches the record at half scale, the gain in force before the slider is
        // moved.
        for (i in rec.indices) assertTrue("sample $i", abs(all[i] - rec[i] * 0.5) <= 1)
        // The record ends with its audio: the metadata trailer is not played, and progress stops there.
        val peak = rec.maxOf { abs(it.toInt()) } * 0.5 + 1
        assertTrue(all.copyOfRange(rec.size, all.size).all { abs(it.toInt()) <= peak })
        val player = start.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!
        val progress = ViewModelProvider(player)[PlayerViewModel::class.java].progress
        // Progress is in milliseconds at 44100 samples a second; for example, 66150 samples give
        // 1500 ms.
        assertEquals(rec.size * 1000L / 44100, progress.value)

        // Dragging the waveform 30 px left seeks 750 ms on from where playback stands.
        playedLeft()
        hold = true
        play.performClick()
        // Waiting for writing() makes sure some audio has gone out, so the paused position is past
        // zero.
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_pause_recording && writing() })
        play.performClick()
        hold = false
        // Progress below the record's length confirms the pause stopped mid-record and left a
        // position to seek from.
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_play_recording && progress.value!! < rec.size * 1000L / 44100 })
        // Converts the paused position plus 750 ms into a sample index; at 400 ms that is 1150 ms,
        // or 50715 samples.
        val from = ((progress.value!! + 750) * 44100 / 1000).toInt()
        // Drops what was played before the seek, so the next read begins at the seek point.
        playedLeft()
        val wave = start.view<View>(R.id.player_visualizer)
        touch(wave, MotionEvent.ACTION_DOWN, 300f, 50f)
        touch(wave, MotionEvent.ACTION_MOVE, 270f, 50f)
        touch(wave, MotionEvent.ACTION_UP, 270f, 50f)
        play.performClick()
        awaitEnd(play, rec.size - from)
        assertScaled(rec, from, 0.5, playedLeft())

        val gain = start.view<View>(R.id.sb_mic_gain)
        // Touching the slider at its right end sets the gain to its top, which the preference
        // check below reads as 1.0.
        touch(gain, MotionEvent.ACTION_DOWN, gain.width - 1f, gain.height.toFloat())
        touch(gain, MotionEvent.ACTION_MOVE, gain.width - 1f, gain.height.toFloat())
        play.performClick()
        // Playback ended last time, so it restarts at the first sample; the whole record is
        // expected, now unscaled.
        awaitEnd(play, rec.size)
        assertScaled(rec, 0, 1.0, playedLeft())

        // Both toggles are stored in preferences: the output gain, the denoiser flag and formula
        // type 6 are checked below.
        start.view<View>(R.id.layout_noise_suppression).performClick()
        start.view<View>(R.id.layout_super_boost).performClick()
        val sp = PreferenceManager.getDefaultSharedPreferences(start.activity)
        assertEquals(1.0f, sp.getFloat("SP Output Gain", 0f))
        assertTrue(sp.getBoolean("SP Denoiser Flag", false))
        assertEquals(6, sp.getInt("SP Formula Type", 1))
        assertEquals(R.drawable.ic_svg_noise_suppression_on, icon(start.view(R.id.iv_noise_suppression)))
        assertEquals(R.drawable.ic_svg_super_boost_on, icon(start.view(R.id.iv_super_boost)))

        start.view<View>(R.id.iv_share_record).performClick()
        val share = shadowOf(start.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must resolve through the content resolver to the same bytes as the record
        // file.
        assertArrayEquals(file.readBytes(), start.activity.contentResolver.openInputStream(uri)!!.readBytes())

        start.view<View>(R.id.iv_close).performClick()
        // Lets navigation settle before the destination is read.
        idleUntil(300)
        assertEquals(R.id.recorder_fragment, start.nav.currentDestination!!.id)
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerDeleteTest : PlayerAudioTap() {

    /** Delete: refused while playing; the dialog's cancel keeps the record; OK deletes the file and closes the player. */
    @Test
    fun deleteOnlyWhenStoppedAndConfirmed() {
        val (start, file) = openPlayer(true, "Walk", 1000)
        val play = start.view<View>(R.id.iv_record_play)
        val delete = start.view<View>(R.id.iv_delete_record)
        // With hold set the player stays in its playing state, so delete is tried while audio is
        // still going out.
        hold = true
        play.performClick()
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_pause_recording })
        delete.performClick()
        assertEquals(start.activity.getString(R.string.deleting_impossible), ShadowToast.getTextOfLatestToast())
        hold = false
        assertTrue(idleUntil(2000) { icon(play) == R.drawable.png_play_recording })

        delete.performClick()
        // The negative button must keep the file and show the cancel toast.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil(100)
        assertEquals(start.activity.getString(R.string.player_deleting_canceled), ShadowToast.getTextOfLatestToast())
        assertTrue(file.exists())

        delete.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(500)
        assertFalse(file.exists())
        assertEquals(R.id.recorder_fragment, start.nav.currentDestination!!.id)
        // With the only record deleted, the recorder list lays out no rows.
        assertEquals(0, start.view<RecyclerView>(R.id.rv_records).childCount)
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerUnpaidTest : PlayerAudioTap() {

    /** Gain, noise suppression and super boost send an unpaid user to the purchases screen and change nothing. */
    @Test
    fun paidControlsOpenPurchases() {
        val (start, _) = openPlayer(false, "Walk", 1000)
        for (id in listOf(R.id.layout_noise_suppression, R.id.layout_super_boost, R.id.sb_mic_gain)) {
            val v = start.view<View>(id)
            // The slider gets only a move event; for an unpaid user that alone must lead to
            // purchases.
            if (id != R.id.sb_mic_gain) v.performClick()
            else touch(v, MotionEvent.ACTION_MOVE, v.width - 1f, v.height.toFloat())
            idleUntil(100)
            assertEquals(R.id.purchases_fragment, start.nav.currentDestination!!.id)
            // Back returns to the player so the next control can be tried.
            start.activity.onBackPressedDispatcher.onBackPressed()
            idleUntil(100)
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(start.activity)
        // Each preference still holds its starting value, not the 1.0, true and 6 that the paid
        // test produces.
        assertEquals(0.5f, sp.getFloat("SP Output Gain", 0.5f))
        assertFalse(sp.getBoolean("SP Denoiser Flag", false))
        assertEquals(1, sp.getInt("SP Formula Type", 1))
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerScaleTest {

    /** Rule: the waveform's time scale labels every whole second, at any screen density. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun secondsAreLabelledAtAnyDensity() {
        // Built without an activity and given a fixed 400 by 200 px frame under the xhdpi
        // qualifier, so the labels are checked at a density other than the default.
        val wave = PlayerVisualizer(RuntimeEnvironment.getApplication(), null)
        wave.layout(0, 0, 400, 200)
        wave.setData(MicRecord().apply { amplitudes = ByteArray(30) { 50 } })
        wave.setProgress(1500)
        val labels = mutableListOf<String>()
        // The canvas records every text drawn, so labels holds the time-scale captions in drawing
        // order, along with any other text the view draws.
        wave.onDraw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { labels += text }
        })
        assertEquals(listOf("00:00", "00:01", "00:02"), labels)
    }
}

package com.jalbevex.listeningdevice

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.media.recorder.RecordsRepository
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.sin

/** Helpers of the recorder, player, persistence and device tests. */
object RecorderKit {
    /** Runs the main looper for ms of real time, or until done() holds; returns done(). */
    fun idleUntil(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        return done()
    }

    /** Grants RECORD_AUDIO and feeds the microphone a 441 Hz sine at 44.1 kHz, paced in real time. */
    fun micSine() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var n = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) a[off + i] = (8000 * sin(2 * Math.PI * n++ / 100)).toInt().toShort()
                    try { Thread.sleep(size * 1000L / 44100) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
                    return size
                }
            }
        }
    }

    /** Not first start, age chosen: opens the recorder tab (past the purchases screen when unpaid) with a sine on the microphone. */
    fun openRecorder(paid: Boolean = true): AppStart {
        micSine()
        val start = startApp(paid = paid, age = 0)
        if (!paid) start.view<View>(R.id.iv_close).performClick()
        start.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.recorder_fragment
        idleUntil(0)
        return start
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Records ms on the recorder screen, stops, names the record and waits for the save. */
    fun recordAndSave(start: AppStart, title: String, ms: Long): File {
        start.view<View>(R.id.iv_start_recording).performClick()
        idleUntil(ms)
        start.view<View>(R.id.iv_stop_recording).performClick()
        latestDialog().findViewById<EditText>(R.id.edit_text)!!.setText(title)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val file = File(RecordsRepository.getRecordsDirPath(), "$title.aac")
        idleUntil(5000) { trailer(file)?.contains(title) == true }
        return file
    }

    /** The JSON of a record file's trailer, or null when the file has none. */
    fun trailer(file: File): String? {
        if (!file.exists() || file.length() < 13) return null
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(raf.length() - 8)
            if (raf.readLong() != 1234567890L) return null
            raf.seek(raf.length() - 13)
            val size = raf.readInt()
            val json = ByteArray(size)
            raf.seek(raf.length() - 13 - size)
            raf.readFully(json)
            return String(json)
        }
    }

    /** Saves a record of ms on the recorder screen and opens it in the player. */
    fun openPlayer(paid: Boolean, title: String, ms: Long): Pair<AppStart, File> {
        val start = openRecorder(paid)
        val file = recordAndSave(start, title, ms)
        val list = start.view<RecyclerView>(R.id.rv_records)
        idleUntil(2000) { list.childCount == 1 }
        list.getChildAt(0).performClick()
        idleUntil(300)
        return start to file
    }
}

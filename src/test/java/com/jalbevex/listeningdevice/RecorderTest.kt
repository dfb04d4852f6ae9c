/*
 * Drives the recorder tab under Robolectric while RecorderKit feeds the microphone a real-time
 * sine. Each test opens the tab with openRecorder, taps the real buttons and polls the main looper
 * with idleUntil, because samples arrive paced by the clock and a save finishes only after some
 * wall time. A saved record counts as complete once RecorderKit.trailer finds its JSON trailer;
 * the timer text "00:00:0" marks an idle recorder. The three classes cover saving and listing,
 * permission and cancel, and review mode, which reads the SP_RA_NEED preference that the rate
 * prompt also uses.
 */
package com.jalbevex.listeningdevice

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.RecorderKit.latestDialog
import com.jalbevex.listeningdevice.RecorderKit.openRecorder
import com.jalbevex.listeningdevice.RecorderKit.recordAndSave
import com.jalbevex.listeningdevice.RecorderKit.trailer
import com.jalbevex.listeningdevice.media.recorder.RecordsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The list check below reads childCount, which counts only rows the RecyclerView has attached, so
 * a tall screen leaves room for both records.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class RecorderTest {

    /** Recorder job: record with a running timer, pause and resume, stop, name and save; the list shows the newest first and a tap opens the player. */
    @Test
    fun recordPauseResumeSaveListAndOpen() {
        val start = openRecorder()
        // Audio goes into this working file while recording, so its length shows whether samples
        // are still being written.
        val temp = File(RecordsRepository.getInternalRecordsDirPath(), "temp_record")
        val timer = start.view<TextView>(R.id.tv_recording_time)

        start.view<View>(R.id.iv_start_recording).performClick()
        // The timer leaves "00:00:0" only once samples have arrived, so the wait is bounded at 3 s
        // of real time rather than a fixed idle.
        assertTrue(idleUntil(3000) { timer.text != "00:00:0" })
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_stop_recording).visibility)
        assertEquals(View.GONE, start.view<View>(R.id.iv_start_recording).visibility)

        // The same button pauses here and resumes below.
        start.view<View>(R.id.iv_play_recording).performClick()
        idleUntil(300)
        // The snapshot is taken 300 ms after the pause so that in-flight writes have settled; 600
        // ms later both file size and timer text must be unchanged.
        val paused = temp.length() to timer.text
        idleUntil(600)
        assertEquals(paused, temp.length() to timer.text)
        start.view<View>(R.id.iv_play_recording).performClick()
        // After resuming, both the file and the timer must move past the paused snapshot.
        assertTrue(idleUntil(3000) { temp.length() > paused.first && timer.text != paused.second })

        start.view<View>(R.id.iv_stop_recording).performClick()
        // No name is typed, so the positive button saves under the default name, which is Record_1
        // for the first record.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val first = File(RecordsRepository.getRecordsDirPath(), "Record_1.aac")
        // The trailer is written last, so its presence is the signal that the save has finished.
        assertTrue(idleUntil(5000) { trailer(first) != null })
        assertTrue(trailer(first)!!.contains("\"mTitle\":\"Record_1\""))
        assertEquals("00:00:0", timer.text)
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_start_recording).visibility)

        recordAndSave(start, "Evening", 1000)
        val list = start.view<RecyclerView>(R.id.rv_records)
        idleUntil(2000) { list.childCount == 2 }
        val names = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_record_name).text.toString()
        }
        // Newest first: the later record, Evening, comes before Record_1.
        assertEquals(listOf("Evening.aac", "Record_1.aac"), names)

        // Row 1 is Record_1, so the player must open with that name.
        list.getChildAt(1).performClick()
        idleUntil(0)
        assertEquals(R.id.records_player_fragment, start.nav.currentDestination!!.id)
        assertEquals("Record_1.aac", start.view<TextView>(R.id.tv_record_name).text)
    }
}

@RunWith(RobolectricTestRunner::class)
class RecorderCancelTest {

    /** Without RECORD_AUDIO the first tap only asks for it; stop (here after a pause) then the dialog's second button drops the recording. */
    @Test
    fun permissionFirstThenStopAndCancel() {
        val start = openRecorder()
        val app = RuntimeEnvironment.getApplication()
        // openRecorder granted RECORD_AUDIO through micSine, so it is denied again here to test
        // the request path.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start.view<View>(R.id.iv_start_recording).performClick()
        idleUntil(800)
        // The first tap only requests the permission; the timer staying at "00:00:0" shows nothing
        // was recorded.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(start.activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("00:00:0", start.view<TextView>(R.id.tv_recording_time).text)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start.view<View>(R.id.iv_start_recording).performClick()
        assertTrue(idleUntil(3000) { start.view<TextView>(R.id.tv_recording_time).text != "00:00:0" })
        start.view<View>(R.id.iv_play_recording).performClick()
        idleUntil(300)
        start.view<View>(R.id.iv_stop_recording).performClick()
        // The negative button of the save dialog discards the recording instead of naming it.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil(1000)
        assertEquals("00:00:0", start.view<TextView>(R.id.tv_recording_time).text)
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_start_recording).visibility)
        // No file in the records folder may carry a trailer, meaning nothing was saved.
        assertNull(File(RecordsRepository.getRecordsDirPath()).listFiles()!!.firstOrNull { trailer(it) != null })
        assertEquals(0, start.view<RecyclerView>(R.id.rv_records).childCount)
    }
}

@RunWith(RobolectricTestRunner::class)
class RecorderReviewTest {

    /** Recorder job in review mode (remote ReviewMode 2): a tap on start asks for stars instead of recording; two stars lead to a mail and end the asking. */
    @Test
    fun reviewModeAsksForStarsInsteadOfRecording() {
        // The remote default must be set before openRecorder, so the screen starts in review mode
        // and shows layout_review.
        remoteDefaults(mapOf("ReviewMode" to 2))
        val start = openRecorder()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(View.VISIBLE, start.view<View>(R.id.layout_review).visibility)
        start.view<View>(R.id.iv_start_recording).performClick()
        // Picking two stars leads to a mail chooser rather than the review flow.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_star2).performClick()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // The low rating clears SP_RA_NEED, which ends the asking; the default of true makes a
        // missing key fail the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SP_RA_NEED", true))
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_start_recording).visibility)
    }
}

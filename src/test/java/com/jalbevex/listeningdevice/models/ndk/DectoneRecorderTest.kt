/*
 * Drives DectoneRecorder's state machine against a fake INdkRecorder, so no audio is captured. The
 * fake's ok flag decides the result of every engine call, and stops counts stopRecorder calls,
 * which shows when the recorder undoes a step. refused asserts that a set of calls all return
 * false and leave the state as it was.
 */
package com.jalbevex.listeningdevice.models.ndk

import com.evnovio.petralex.Tick
import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.media.interfaces.IDectoneRecorder.State
import com.jalbevex.listeningdevice.media.interfaces.INdkRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DectoneRecorderTest {

    /** An engine whose calls all succeed or all fail. */
    private class Engine : INdkRecorder {
        /**
         * Flipped within a test so that only the engine calls made after the flip fail.
         */
        var ok = true
        var stops = 0
        override fun setPath(path: String?) {}
        override fun startRecordToBuffer() = ok
        override fun routeRecordToFile() = ok
        override fun pauseRecorder() = ok
        override fun resumeRecorder() = ok
        override fun stopRecorder(): Boolean { stops++; return ok }
        override fun saveRecord() = ""
        override fun addMark() = 0.0
        override fun getAllAmplitudes() = FloatArray(0)
        override fun getLastAmplitudes(len: Int) = FloatArray(3)
        override fun getCurrentTick() = Tick()
    }

    private val engine = Engine()
    /**
     * Uses the app's real records repository, so saveRecord goes through it.
     */
    private val recorder = DectoneRecorder(engine, MediaManager.getRecordsRepository())

    /**
     * The state is captured before the calls, so a call that returns false but still moves the
     * state fails the check.
     */
    private fun refused(vararg calls: () -> Boolean) {
        val state = recorder.state
        for (call in calls) assertFalse(call())
        assertEquals(state, recorder.state)
    }

    /** Each state allows only its own transitions; other calls answer false and keep the state; a save ends idle. */
    @Test
    fun transitionsEachStateAllows() {
        refused(recorder::pauseRecorder, recorder::resumeRecorder, recorder::stopRecorder)
        // Saving from idle with nothing recorded leaves the recorder idle and headRegistry empty.
        recorder.saveRecord("x")
        assertEquals(State.IDLE, recorder.state)
        assertEquals(0, recorder.headRegistry.size)

        assertTrue(recorder.startRecordToBuffer())
        assertEquals(State.RECORDING_TO_BUFFER, recorder.state)
        refused(recorder::startRecordToBuffer, recorder::pauseRecorder, recorder::resumeRecorder)
        assertEquals(3, recorder.headRegistry.size)
        assertTrue(recorder.stopRecorder())
        assertEquals(State.IDLE, recorder.state)

        // Starts buffering first, because routing to file is tested here from RECORDING_TO_BUFFER.
        recorder.startRecordToBuffer()
        assertTrue(recorder.routeRecordToFile())
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        refused(recorder::startRecordToBuffer, recorder::routeRecordToFile, recorder::resumeRecorder)
        assertTrue(recorder.pauseRecorder())
        assertEquals(State.PAUSED, recorder.state)
        refused(recorder::startRecordToBuffer, recorder::routeRecordToFile, recorder::pauseRecorder)
        assertTrue(recorder.resumeRecorder())
        assertEquals(State.RECORDING_TO_FILE, recorder.state)
        assertTrue(recorder.stopRecorder())
        assertEquals(State.IDLE, recorder.state)

        // Routes straight from idle, then pauses, so the save below starts from PAUSED.
        recorder.routeRecordToFile()
        recorder.pauseRecorder()
        recorder.saveRecord("Name")
        // The save finishes asynchronously, so the return to IDLE is polled for up to 3 s.
        assertTrue(idleUntil(3000) { recorder.state == State.IDLE })
    }

    /** Engine failures: from idle a failed start throws and a failed route to file is undone; a failed resume stays paused. */
    @Test
    fun engineFailures() {
        engine.ok = false
        // Unlike the other transitions, a failed start from idle throws rather than returning
        // false.
        assertThrows(IllegalStateException::class.java) { recorder.startRecordToBuffer() }
        assertFalse(recorder.routeRecordToFile())
        // Exactly one stopRecorder call over both failed calls: the failed route from idle undoes
        // its start.
        assertEquals(1, engine.stops)
        assertEquals(State.IDLE, recorder.state)

        engine.ok = true
        // The engine succeeds for the route and the pause, and fails only for the resume that
        // follows.
        recorder.routeRecordToFile()
        recorder.pauseRecorder()
        engine.ok = false
        assertFalse(recorder.resumeRecorder())
        assertEquals(State.PAUSED, recorder.state)
    }
}

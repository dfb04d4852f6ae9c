/*
 * Checks RecordsRepository's asynchronous save: validation, the move from the temp path into the
 * records folder, the trailer and the published allRecords list. The singleton fills allRecords in
 * the background, so @Before waits for a first value. save turns the callback API into a blocking
 * Boolean. Later list updates are polled with idleUntil, because they arrive after the save
 * callback.
 */
package com.jalbevex.listeningdevice.media.recorder

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.RecorderKit.trailer
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository
import com.jalbevex.listeningdevice.models.audio.MicRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecordsRepositoryTest {
    private val repo = RecordsRepository.getInstance()

    @Before
    fun loaded() {
        // Waits up to 3000 ms, so no test reads allRecords while it is still null.
        assertTrue(idleUntil(3000) { repo.allRecords.value != null })
    }

    /**
     * The latch is counted down on success and on failure alike, so await returns either way. The
     * 5-second timeout fails the test instead of hanging it. CountDownLatch.await makes the ok
     * written on the callback thread visible here.
     */
    private fun save(record: MicRecord): Boolean {
        val done = CountDownLatch(1)
        var ok = false
        repo.saveRecordAsync(record, object : IRecordsRepository.Result {
            override fun onSuccess() { ok = true; done.countDown() }
            override fun onFail() = done.countDown()
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return ok
    }

    /**
     * Every record built here shares the one repo.tempPath, so each must be saved before the next
     * call overwrites the file. The length is 1000 because a zero length fails validation.
     */
    private fun atTemp(title: String, audio: ByteArray) = MicRecord().apply {
        path = repo.tempPath
        File(path).writeBytes(audio)
        this.title = title
        length = 1000
    }

    /** Save path: a record at the temp path moves into the records folder under its title (or a date name), gets its trailer, and is listed newest first; a list already shown stays as it was. */
    @Test
    fun tempRecordIsMovedSavedAndListedNewestFirst() {
        // shown is the list object published now. shownBefore is a copy, so 129 can prove that the
        // repository publishes a new list rather than changing the old one.
        val shown = repo.allRecords.value!!
        val shownBefore = shown.toList()
        val audio = ByteArray(400) { it.toByte() }
        val first = atTemp("Alpha", audio)
        val temp = File(first.path)
        assertTrue(save(first))
        // Gives the two saves different times, so that newest-first order is defined.
        Thread.sleep(5)
        // An empty title makes the repository name the record from the date, in the form checked
        // at 126.
        val second = atTemp("", audio)
        assertTrue(save(second))

        assertEquals(File(RecordsRepository.getRecordsDirPath(), "Alpha.aac").path, first.path)
        assertFalse(temp.exists())
        // Only the first 400 bytes are the audio; the trailer follows them.
        assertArrayEquals(audio, File(first.path).readBytes().copyOf(400))
        assertTrue(trailer(File(first.path))!!.contains("\"mTitle\":\"Alpha\""))
        assertTrue(second.title, second.title.matches(Regex("\\d{4}_\\d\\d_\\d\\d_\\d\\d:\\d\\d:\\d\\d")))
        assertEquals("${second.title}.aac", second.fileName)
        // The newest two entries must be the second record, then the first.
        assertTrue(idleUntil(1000) { repo.allRecords.value!!.take(2) == listOf(second, first) })
        assertEquals(shownBefore, shown)
    }

    /** Validation: zero length, an empty title, file name, UID or path, or a path outside the records folder fails the save and writes nothing. */
    @Test
    fun invalidRecordsFailAndAreNotWritten() {
        // This file lies outside the records folder. Its unchanged 10 bytes at 147 show that no
        // trailer was appended to it.
        val outside = File(App.context.cacheDir, "x.aac").apply { writeBytes(ByteArray(10)) }
        // A lambda rather than a value, so each invalid variant starts from a fresh record and
        // differs in exactly one field.
        val valid = {
            MicRecord().apply {
                title = "T"; length = 1000; fileName = "T.aac"; uid = "u"
                path = File(RecordsRepository.getRecordsDirPath(), "T.aac").path
            }
        }
        val invalid = listOf(
            valid().apply { length = 0 }, valid().apply { title = "" }, valid().apply { fileName = "" },
            valid().apply { uid = "" }, valid().apply { path = "" }, valid().apply { path = outside.path }
        )
        for (record in invalid) assertFalse(record.toString(), save(record))
        assertEquals(10, outside.length())
        // None of the failed saves created T.aac. The valid save at 150 then succeeds even though
        // no file exists at its path.
        assertFalse(File(valid().path).exists())
        val record = valid()
        assertTrue(save(record))
        assertTrue(idleUntil(1000) { record in repo.allRecords.value!! })
    }
}

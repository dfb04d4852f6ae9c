/*
 * Checks the trailer that DectoneRecord.create appends to an audio file and that the DectoneRecord
 * constructor parses back. Each test writes raw bytes into app storage under Robolectric, calls
 * create, and then reads the file tail with ByteBuffer to check the layout. Files without a valid
 * trailer must give neither a track nor metadata, and must be left out of
 * InnerFileMetaDAO.allRecords.
 */
package com.jalbevex.listeningdevice.media.recorder

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.models.audio.MicRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class DectoneRecordTest {

    /** Trailer: audio, then the UTF-8 JSON, its byte length, type 100 and the file id; read back it gives the same metadata. */
    @Test
    fun trailerIsAppendedAfterAudioAndReadBack() {
        val file = File(App.context.filesDir, "a.aac")
        // The bytes follow (i * 7) so that a shifted, truncated or overwritten audio part would
        // differ from the copy compared at 34.
        val audio = ByteArray(1000) { (it * 7).toByte() }
        file.writeBytes(audio)
        val meta = MicRecord().apply {
            // The title has multi-byte UTF-8 characters ("ë" is 2 bytes, "♪" is 3), so the length
            // field checked at 36 must count encoded bytes, not characters.
            title = "Zoë ♪"; length = 1234; date = 99; uid = "u"; fileName = "a.aac"; path = file.path
            amplitudes = byteArrayOf(1, -1, 127)
        }
        assertTrue(DectoneRecord.create(meta))

        val bytes = file.readBytes()
        assertArrayEquals(audio, bytes.copyOf(1000))
        // The tail is 13 bytes: a 4-byte int, a 1-byte type and an 8-byte long. ByteBuffer is
        // big-endian by default, so these fields are read big-endian.
        val end = ByteBuffer.wrap(bytes, bytes.size - 13, 13)
        // The JSON lies between the 1000 audio bytes and the 13-byte tail, so its length must be
        // size - 13 - 1000.
        assertEquals(bytes.size - 13 - 1000, end.int)
        assertEquals(100.toByte(), end.get())
        assertEquals(1234567890L, end.long)

        val read = DectoneRecord(file.path)
        assertNotNull(read.fdTrack)
        assertEquals(meta.toString(), read.metaData.toString())
        assertArrayEquals(meta.amplitudes, read.metaData.amplitudes)
        // A path below a regular file cannot be opened, and create must answer false for it
        // instead of throwing.
        assertFalse(DectoneRecord.create(MicRecord().apply { path = File(file, "x").path }))
    }

    /** Files without a trailer (empty, shorter than the id, plain audio) give no track and no metadata, and are left out of the records list. */
    @Test
    fun filesWithoutTrailerAreSkipped() {
        val dir = RecordsRepository.getRecordsDirPath()
        File(dir, "empty").writeBytes(ByteArray(0))
        // Five bytes are fewer than the 8-byte id at the end, so this file cannot hold a trailer.
        File(dir, "short").writeBytes(ByteArray(5))
        val plain = File(dir, "plain.aac").apply { writeBytes(ByteArray(500) { 1 }) }
        val ok = File(dir, "ok.aac").apply { writeBytes(ByteArray(100)) }
        // Only ok.aac gets a trailer, so it is the single title the list at 59 may contain.
        DectoneRecord.create(MicRecord().apply { title = "ok"; path = ok.path })

        assertNull(DectoneRecord(plain.path).fdTrack)
        assertNull(DectoneRecord(plain.path).metaData)
        assertEquals(listOf("ok"), InnerFileMetaDAO().allRecords.map { it.title })
    }
}

/*
 * Checks DectoneProcessor's channel contract and its fixed buffer size. configure changes the
 * Format passed in and returns it, so the same Format object goes through configure, reset and
 * configure again.
 */
package com.jalbevex.listeningdevice.media.recorder.processors

import com.evnovio.player.Format
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DectoneProcessorTest {
    /** Buffers: configure takes mono only and turns the format stereo (reset makes it mono again); exactly 256 frames in, 512 interleaved out; inactive copies each frame to both channels. */
    @Test
    fun bufferRules() {
        val processor = DectoneProcessor()
        val format = Format(48000, 1)
        // 256 distinct samples from -12800 to 12700, so each output pair can be matched to its own
        // input frame.
        val input = ShortArray(256) { (it * 100 - 12800).toShort() }
        assertSame(format, processor.configure(format))
        assertEquals(2, format.channelCount)
        // The format is already stereo after the first configure, so configuring it again is
        // refused.
        assertThrows(IllegalStateException::class.java) { processor.configure(format) }
        processor.reset()
        // reset restores 44100 Hz mono, not the 48000 Hz first given.
        assertEquals(listOf(44100, 1), listOf(format.sampleRate, format.channelCount))
        processor.configure(format)

        // One frame short, one frame over, and a stereo-sized buffer are all rejected.
        for (size in listOf(255, 257, 512)) {
            assertThrows(IllegalStateException::class.java) { processor.process(ShortArray(size), format) }
        }
        assertEquals(512, processor.process(input, format).size)
        processor.setActive(false)
        val copy = processor.process(input, format)
        for (i in 0 until 256) assertEquals(listOf(input[i], input[i]), listOf(copy[2 * i], copy[2 * i + 1]))
    }
}

package com.jalbevex.listeningdevice.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalysisAudiogramTest {

    /** Normal-hearing means at the four indices the average uses (500, 1000, 2000 and 4000 Hz). */
    private val normal = mapOf(2 to -79.95, 3 to -81.44, 4 to -85.54, 6 to -89.93)

    /** An audiogram [loss] dB above normal at the four averaged indices, 0 dBFS elsewhere. */
    private fun audiogram(loss: Double) = DoubleArray(8) { i -> normal[i]?.plus(loss) ?: 0.0 }

    /**
     * Rule: the mean loss at indices 2, 3, 4 and 6 picks the degree at bounds 15/25/40/55/70/90;
     * only degree 4 and up validates; the other indices do not count.
     */
    @Test
    fun degreeBoundaries() {
        val context = RuntimeEnvironment.getApplication()
        val degrees = listOf(14.99 to "Normal hearing", 15.01 to "Slight hearing loss",
            24.99 to "Slight hearing loss", 25.01 to "Mild hearing loss", 40.01 to "Moderate hearing loss",
            54.99 to "Moderate hearing loss", 55.01 to "Moderately severe hearing loss",
            70.01 to "Severe hearing loss", 89.99 to "Severe hearing loss", 90.01 to "Profound hearing loss")
        for ((loss, degree) in degrees) {
            val analysis = AnalysisAudiogram(audiogram(loss))
            assertEquals("$loss dB", degree, analysis.getHLDegree(context))
            assertEquals("$loss dB", loss > 55, analysis.audiogramValidation())
        }
        assertEquals("Average threshold from 71 to 90 dB.", AnalysisAudiogram(audiogram(80.0)).getHLDescription(context))
    }

    /** Rule: a threshold better than normal counts as no loss, not as a negative one. */
    @Test
    fun betterThanNormalCountsAsZero() {
        val audiogram = audiogram(48.0)
        audiogram[2] = -90.0
        audiogram[3] = -90.0
        assertEquals("Slight hearing loss", AnalysisAudiogram(audiogram).getHLDegree(RuntimeEnvironment.getApplication()))
    }
}

/*
 * Checks ProfileManager's text storage of hearing profiles. putProfile writes one <uuid>.ag.txt
 * per profile into application storage, and a ProfileManager built through reflection reloads
 * every such file it accepts. The helper lines builds the expected frequency lines, and profile
 * builds profiles with known values, so file text and reloaded fields can be compared exactly.
 */
package com.jalbevex.listeningdevice.models.profile

import com.jalbevex.listeningdevice.HearingTestSetup.deviceAudio
import com.jalbevex.listeningdevice.HearingTestSetup.wiredHeadset
import com.jalbevex.listeningdevice.utils.getApplicationStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    /**
     * The eight frequencies in profile-array order; index i of a profile array belongs to hz[i].
     */
    private val hz = listOf("125", "250", "500", "1000", "2000", "3000", "4000", "8000")

    /**
     * Formats with Locale.ROOT, so the decimal is always a dot. For example, index 0 with -40.25
     * gives "125.000000=-40.250000", and a second value is added after another "=".
     */
    private fun lines(values: (Int) -> DoubleArray) =
        hz.mapIndexed { i, f -> "$f.000000=" + values(i).joinToString("=") { "%.6f".format(Locale.ROOT, it) } }

    /** A ProfileManager made now, which loads the profile files stored at this moment. */
    private fun reloaded(): Map<String, Profile> =
        ReflectionHelpers.callConstructor(ProfileManager::class.java).profilesList.associateBy { it.uuid }

    /**
     * Left values run -40.25, -41.25, …, right values -60.5, -59.5, …. The image number 7
     * reappears in the tail lines.
     */
    private fun profile(ears: Profile.TestedEars, name: String) = Profile.createNewProfile(Profile.ModelNew().apply {
        testedEars = ears
        this.name = name
        imageNumber = 7
        left = DoubleArray(8) { -40.25 - it }
        right = DoubleArray(8) { -60.5 + it }
    })

    /**
     * Rule: profiles are written as <uuid>.ag.txt with dotted decimals in any locale, an untested
     * ear's block left empty and Dectone values as a third field, and read back as written.
     */
    @Test
    fun writesAndReadsBackEachLayout() {
        // A wired headset becomes an output device, and the main looper is run so that the change
        // is seen before the profiles are made. Their deviceName is then NAME_HEADSET, as the tail
        // expects.
        deviceAudio().addOutputDevice(wiredHeadset(), true)
        ShadowLooper.idleMainLooper()
        val both = profile(Profile.TestedEars.BOTH, "both")
        val left = profile(Profile.TestedEars.ONLY_LEFT, "left")
        val dectone = profile(Profile.TestedEars.ONLY_RIGHT, "dectone")
        // Dectone values only for the right ear (0, 1.5, 3, …). They become the third field of
        // each R line.
        dectone.addDectoneValues(null, DoubleArray(8) { it * 1.5 })
        val locale = Locale.getDefault()
        // German formats numbers with a decimal comma, so saving under it shows that writing
        // ignores the default locale. The finally restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            listOf(both, left, dectone).forEach { assertTrue(ProfileManager.getInstance().putProfile(it)) }
        } finally {
            Locale.setDefault(locale)
        }
        // The tail starts with "S", followed by uuid, name, image number, creation date in
        // seconds, and device name.
        val tail = { p: Profile -> listOf("S", p.uuid, p.name, "7", p.dateCreate.toString(), Profile.NAME_HEADSET) }
        val text = { p: Profile -> File(getApplicationStorage(), p.uuid + ".ag.txt").readLines() }
        val l = lines { doubleArrayOf(both.left[it]) }
        val r = lines { doubleArrayOf(both.right[it]) }
        assertEquals(listOf("L") + l + "R" + r + tail(both), text(both))
        // A left-only profile leaves the R block empty.
        assertEquals(listOf("L") + l + "R" + tail(left), text(left))
        // both.right stands in for the right values, because every profile from profile() has the
        // same arrays. The L block is empty for this right-only profile.
        assertEquals(listOf("L", "R") + lines { doubleArrayOf(both.right[it], it * 1.5) } + tail(dectone), text(dectone))

        // getValue throws for a uuid that was not loaded, so any skipped file fails the test.
        val loaded = reloaded()
        for (p in listOf(both, left, dectone)) {
            val back = loaded.getValue(p.uuid)
            assertEquals(p.testEar, back.testEar)
            assertEquals(p.flagDectone, back.flagDectone)
            assertEquals(listOf(p.name, p.imageNumber, p.dateCreate, p.deviceName),
                listOf(back.name, back.imageNumber, back.dateCreate, back.deviceName))
            assertArrayEquals(p.left, back.left, 0.0)
            assertArrayEquals(p.right, back.right, 0.0)
            assertArrayEquals(p.rightDectone, back.rightDectone, 0.0)
        }
        // The untested right ear reloads as null, not as an empty array.
        assertNull(loaded.getValue(left.uuid).right)
    }

    /**
     * Rule: loading skips files with a bad number, decimal commas, too few or too many values and
     * names not ending .ag.txt, and accepts the Unicode minus sign.
     */
    @Test
    fun loadingRejectsMalformedFiles() {
        val dir = getApplicationStorage()
        // Each file's name also serves as its uuid and name, so loaded profiles are keyed by file
        // name. Both ears get the same values.
        fun write(file: String, values: List<String>, image: String = "1") = File(dir, file).writeText(
            (listOf("L") + values + "R" + values + listOf("S", file, file, image, "1700000000", Profile.NAME_HEADSET))
                .joinToString("\n"))
        val good = hz.map { "$it.000000=-43.200000" }
        // Uses U+2212, the Unicode minus, instead of the ASCII hyphen; it must load as -43.2.
        write("minus.ag.txt", hz.map { "$it.000000=\u221243.200000" })
        // "one" is not an integer image number, so this file is skipped.
        write("image.ag.txt", good, image = "one")
        write("comma.ag.txt", hz.map { "$it,000000=-43,200000" })
        write("short.ag.txt", good.drop(1))
        // Nine values instead of eight.
        write("long.ag.txt", good + good[0])
        // Has the right content but not the .ag.txt suffix.
        write("other.txt", good)
        val loaded = reloaded()
        // Index 7 is the 8000 Hz entry of the right ear.
        assertEquals(-43.2, loaded.getValue("minus.ag.txt").right[7], 0.0)
        // The filter keeps only keys with a dot, as these file names have, so only minus.ag.txt
        // may remain of the files written here.
        assertEquals(setOf("minus.ag.txt"), loaded.keys.filter { it.contains(".") }.toSet())
    }
}

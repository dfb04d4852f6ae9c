/*
 * Drives the settings tab and checks that each control writes the expected default
 * SharedPreferences key or ProfileSettings value. openSettings starts the app with an age and
 * closes the purchases screen when unpaid, then selects the tab. slide moves a seek bar one key
 * press at a time, so the bar's change listener fires as it does for a user; back goes through the
 * back dispatcher and asserts where it landed. Each class holds one test covering one group of
 * settings: sections and general settings, amplification, links, and own-voice suppression.
 */
package com.jalbevex.listeningdevice

import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import com.jalbevex.listeningdevice.HearingAidKit.click
import com.jalbevex.listeningdevice.HearingAidKit.clickProfile
import com.jalbevex.listeningdevice.HearingAidKit.engineOn
import com.jalbevex.listeningdevice.HearingAidKit.grantMic
import com.jalbevex.listeningdevice.HearingAidKit.idle
import com.jalbevex.listeningdevice.HearingAidKit.plugWiredHeadset
import com.jalbevex.listeningdevice.HearingAidKit.prefs
import com.jalbevex.listeningdevice.HearingAidKit.tab
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.ui.customs.MicSwitcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private fun openSettings(paid: Boolean): AppStart {
    val start = startApp(paid = paid, age = 0)
    // An unpaid start opens on purchases, so it is closed before the tab is selected.
    if (!paid) start.click(R.id.iv_close)
    start.tab(R.id.settings_fragment)
    assertEquals(R.id.settings_fragment, start.nav.currentDestination?.id)
    return start
}

private fun AppStart.checked(id: Int) = view<CompoundButton>(id).isChecked

/** Moves a seek bar to progress with the arrow keys, as a user's key presses do. */
private fun AppStart.slide(id: Int, progress: Int) {
    val bar = view<SeekBar>(id)
    // The direction is picked once, from the starting progress.
    val key = if (progress > bar.progress) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
    // Each press moves the bar one step until it equals the target. The target must be a value the
    // bar can reach, or the loop does not end.
    while (bar.progress != progress) bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    idle()
}

private fun AppStart.back(to: Int) {
    // The press goes through the dispatcher so that navigation callbacks registered by fragments
    // take part.
    activity.onBackPressedDispatcher.onBackPressed()
    idle()
    assertEquals(to, nav.currentDestination?.id)
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /** Job 10: a header opens its section and dims the others, the body closes it; general and sound switches and balance are stored. */
    @Test
    fun sectionsOpenAndGeneralAndSoundAreStored() {
        val start = openSettings(paid = true)
        start.click(R.id.layout_general_closed)
        assertEquals(View.VISIBLE, start.view<View>(R.id.layout_general).visibility)
        assertEquals(View.GONE, start.view<View>(R.id.layout_general_closed).visibility)
        // Opening one section fades the headers of the other sections to 0.4; closing restores 1.
        assertEquals(0.4f, start.view<View>(R.id.tv_sound_closed).alpha)
        start.click(R.id.switch_autorun)
        start.click(R.id.switch_adaptation)
        assertTrue(prefs.getBoolean("SP Autorun Profile", false))
        assertTrue(prefs.getBoolean("Shared Preference Dynamic Tresholds", false))
        start.click(R.id.layout_general)
        assertEquals(View.GONE, start.view<View>(R.id.layout_general).visibility)
        assertEquals(1f, start.view<View>(R.id.tv_sound_closed).alpha)

        start.click(R.id.layout_sound_closed)
        assertEquals(View.VISIBLE, start.view<View>(R.id.layout_sound).visibility)
        // AFS starts on, so the tap below turns it off, and false is read with a default of true.
        assertTrue(start.checked(R.id.switch_afs))
        start.click(R.id.switch_afs)
        start.click(R.id.switch_decrease_step_sounds)
        start.slide(R.id.sb_balance, 25)
        assertFalse(prefs.getBoolean("SP AFS", true))
        assertTrue(prefs.getBoolean("SP RS", false))
        // A balance progress of 25 is stored as -0.5.
        assertEquals(-0.5f, prefs.getFloat("SP Balance", 0f))
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsAmplificationTest {

    /** Job 10: the formula rows, compression switch and levels, frequency compression, bass and treble are stored. */
    @Test
    fun formulaCompressionAndEqualizerAreStored() {
        val start = openSettings(paid = true)
        start.click(R.id.layout_amplification_closed)
        // NAL is the default formula; tapping the POGO row stores formula type 3 and moves the
        // radio check.
        assertTrue(start.checked(R.id.rb_nal))
        start.click(R.id.layout_pogo)
        assertEquals(3, prefs.getInt("SP Formula Type", 0))
        assertTrue(start.checked(R.id.rb_pogo))
        assertFalse(start.checked(R.id.rb_nal))

        assertTrue(start.checked(R.id.rb_medium))
        start.click(R.id.layout_high)
        // High compression stores type 3. Switching amplification off stores 0, disables the level
        // rows and clears the radio.
        assertEquals(3, prefs.getInt("SP Compression Type", 0))
        assertTrue(start.checked(R.id.rb_high))
        start.click(R.id.switch_amplification)
        assertEquals(0, prefs.getInt("SP Compression Type", -1))
        assertFalse(start.view<View>(R.id.layout_auto).isEnabled)
        assertFalse(start.checked(R.id.rb_high))
        start.click(R.id.switch_amplification)
        // Switching it back on selects Auto, which ProfileSettings reports to the native side as
        // type 4.
        assertEquals(4, ProfileSettings.getInstance().getCompressionTypeNDK())
        assertTrue(start.checked(R.id.rb_auto))

        start.click(R.id.layout_frequency_closed)
        start.click(R.id.switch_fc)
        start.slide(R.id.sb_freq_low, 100)
        start.slide(R.id.sb_freq_high, 25)
        assertTrue(prefs.getBoolean("Shared Preference Frequency Compression", false))
        // Bass at progress 100 is stored as 1.0 and treble at 25 as -0.5, the same mapping as
        // balance.
        assertEquals(1f, prefs.getFloat("SP Bass", 0f))
        assertEquals(-0.5f, prefs.getFloat("SP Treb", 0f))
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsLinksTest {

    /** Job 10 (paid): no purchase row; create opens the hearing test, my profiles the list; feedback mails support. */
    @Test
    fun paidLinks() {
        grantMic()
        val start = openSettings(paid = true)
        assertEquals(View.GONE, start.view<View>(R.id.layout_item_purchase).visibility)

        start.click(R.id.layout_item_mail)
        // Feedback is sent as a chooser wrapping an ACTION_SEND intent addressed to the
        // R.string.email address.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(start.activity.getString(R.string.email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        start.click(R.id.btn_my_profiles)
        assertEquals(R.id.profiles_info_fragment, start.nav.currentDestination?.id)
        // The back press must return to settings before the create button can be tapped.
        start.back(R.id.settings_fragment)
        start.click(R.id.btn_create_profile)
        assertEquals(R.id.hearing_test_fragment, start.nav.currentDestination?.id)
    }

    /** Job 10 (unpaid): the purchase row and create profile open purchases. */
    @Test
    fun unpaidLinksOpenPurchases() {
        val start = openSettings(paid = false)
        start.click(R.id.layout_item_purchase)
        // Unpaid, both the purchase row and create profile open purchases instead of their own
        // targets.
        assertEquals(R.id.purchases_fragment, start.nav.currentDestination?.id)
        start.back(R.id.settings_fragment)
        start.click(R.id.btn_create_profile)
        assertEquals(R.id.purchases_fragment, start.nav.currentDestination?.id)
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsOwnVoiceTest {

    /** Jobs 4 and 10: own voice stays off until the mic switcher picks the headset mic of a running profile. */
    @Test
    fun ownVoiceNeedsHeadsetMic() {
        grantMic()
        // A wired headset is plugged in so the mic switcher has a headset mic to choose.
        plugWiredHeadset()
        val start = openSettings(paid = true)
        // Own-voice suppression stays disabled until the headset mic is in use.
        assertFalse(start.view<View>(R.id.switch_own_voice_suppression).isEnabled)

        start.tab(R.id.hearing_aid_fragment)
        // Starting profile 1 turns the engine on, which is what makes the mic switcher visible.
        start.clickProfile(1)
        assertTrue(engineOn)
        val switcher = start.view<MicSwitcher>(R.id.mic_switcher)
        assertEquals(View.VISIBLE, switcher.visibility)
        // The idle lets the switcher lay out, so its width and height are known for the drag.
        idle(100)
        val x = switcher.width / 2f
        // The drag starts at y = 1 and ends at 1 - height, one full switcher height upward, which
        // flips it to the headset mic.
        val top = 1f - switcher.height
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, top, 0))
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, top, 0))
        idle(300)
        assertTrue(switcher.state)
        assertTrue(ProfileSettings.getInstance().isMicHeadset())

        start.tab(R.id.settings_fragment)
        assertTrue(start.view<View>(R.id.switch_own_voice_suppression).isEnabled)
        // Once enabled, one tap turns suppression on, both in ProfileSettings and under the "SP
        // Own Voice" key.
        start.click(R.id.switch_own_voice_suppression)
        assertTrue(ProfileSettings.getInstance().getOVS())
        assertTrue(prefs.getBoolean("SP Own Voice", false))
    }
}

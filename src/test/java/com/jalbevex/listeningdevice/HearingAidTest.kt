/*
 * Robolectric tests of the hearing-aid screen: starting and stopping a profile, the checks made
 * before a start, the gain bar, the paid and unpaid options, and autorun. Each class holds one
 * test, which builds the app with startApp and drives it through HearingAidKit's taps. Each test
 * checks the native engine flag, the stored preferences and the views together. DeviceManager
 * registers only on the AudioManager of a JVM's first test, so plugWiredHeadset is called in a
 * class's first and only test. The mic permission and the headset are set before startApp wherever
 * the start must succeed.
 */
package com.jalbevex.listeningdevice

import android.Manifest
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.jalbevex.listeningdevice.HearingAidKit.audioManager
import com.jalbevex.listeningdevice.HearingAidKit.click
import com.jalbevex.listeningdevice.HearingAidKit.clickProfile
import com.jalbevex.listeningdevice.HearingAidKit.engineOn
import com.jalbevex.listeningdevice.HearingAidKit.grantMic
import com.jalbevex.listeningdevice.HearingAidKit.idle
import com.jalbevex.listeningdevice.HearingAidKit.plugWiredHeadset
import com.jalbevex.listeningdevice.HearingAidKit.prefs
import com.jalbevex.listeningdevice.HearingAidKit.text
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.ui.customs.CircularSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The resource id the ImageView's drawable was created from, so icon states compare as R.drawable
 * values.
 */
private fun AppStart.image(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

/**
 * The engine flag, the stop button and the activate button must agree, and exactly one of the two
 * buttons is visible.
 */
private fun AppStart.assertActive(active: Boolean) {
    assertEquals(active, engineOn)
    assertEquals(if (active) View.VISIBLE else View.GONE, view<View>(R.id.iv_profile_stop).visibility)
    assertEquals(if (active) View.GONE else View.VISIBLE, view<View>(R.id.btn_activate_profile).visibility)
}

@RunWith(RobolectricTestRunner::class)
class HearingAidTest {

    /** Job 4: choosing a profile with the mic, headphones and focus starts the engine and its notification; stop ends both. */
    @Test
    fun choosingProfileAmplifiesUntilStopped() {
        grantMic()
        plugWiredHeadset()
        val start = startApp(paid = true, age = 0)
        // Position 0 is the create tile, so position 1 is the first stored profile, the default
        // one checked below.
        start.clickProfile(1)

        val profile = Profile.getDefaultProfile35()
        start.assertActive(true)
        // A successful start stores the chosen profile as the current one.
        assertEquals(profile.uuid, prefs.getString("SP Current Profile", ""))
        assertEquals(profile.name, start.text(R.id.tv_profile_name_hearing_aid))

        val app = RuntimeEnvironment.getApplication()
        // AppService is built and started with the intent that nextAppServiceStart gives, so its
        // foreground notification can be read.
        val service = Robolectric.buildService(AppService::class.java, nextAppServiceStart()).create().startCommand(0, 1).get()
        // The notification's RemoteViews are inflated under a throwaway FrameLayout to read the
        // title text.
        val content = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        assertEquals(profile.name, content.findViewById<TextView>(R.id.tv_notification_description_title).text.toString())

        start.click(R.id.iv_profile_stop)
        start.assertActive(false)
        // Stopping from the screen also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidGuardsTest {

    /** Job 4: without the mic permission a request is made, without headphones a dialog shows, without focus nothing starts. */
    @Test
    fun startNeedsMicHeadphonesAndFocus() {
        // No permission has been granted yet, so the start itself requests RECORD_AUDIO.
        val start = startApp(paid = true, age = 0)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(start.activity).lastRequestedPermission.requestedPermissions[0])
        val created = prefs.getString("SP Current Profile", "")
        start.clickProfile(1)
        start.assertActive(false)
        // A refused start leaves the stored profile as it was after startApp and shows no dialog.
        assertEquals(created, prefs.getString("SP Current Profile", ""))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        grantMic()
        start.clickProfile(1)
        start.assertActive(false)
        // With the permission but no headphones, the refusal comes as a dialog asking to plug them
        // in.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(
            start.activity.getString(R.string.plug_headphones),
            dialog.findViewById<TextView>(android.R.id.message).text.toString()
        )
        dialog.dismiss()

        plugWiredHeadset()
        // Makes the next focus request fail, so this tap reaches the focus step and stops there.
        shadowOf(audioManager()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        start.clickProfile(1)
        start.assertActive(false)
        // Still only the headphones dialog: a refused focus request adds none.
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        shadowOf(audioManager()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        start.clickProfile(1)
        start.assertActive(true)
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidStopsTest {

    /** Rule: losing audio focus switches the engine off through DectoneNdk; choosing the profile again starts it anew. */
    @Test
    fun focusLossStopsAmplification() {
        grantMic()
        plugWiredHeadset()
        val start = startApp(paid = true, age = 0)
        start.clickProfile(1)
        start.assertActive(true)

        // Calls the listener of the last focus request directly, as the platform would on a loss.
        shadowOf(audioManager()).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        idle()
        // The looper is idled before this check, so any work posted by the loss has run.
        start.assertActive(false)

        start.clickProfile(1)
        start.assertActive(true)
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidGainTest {

    /** Job 4: dragging the circular bar's thumb around the arc's centre stores the output gain as a fraction of the bar and redraws the level dots. */
    @Test
    fun dragOnGainBarStoresOutputGain() {
        val start = startApp(paid = true, age = 0)
        idle(100)
        val bar = start.view<CircularSeekBar>(R.id.sb_mic_gain)
        // The bar starts at 50, which the level image shows as five dots.
        assertEquals(50, bar.progress)
        assertEquals(R.drawable.png_dots_5, start.image(R.id.iv_noise_level))

        // A tenth of the width, so the drag below lands 4 units right of and 3 units above the
        // centre, 5 units away.
        val unit = bar.width / 10f
        // The arc is drawn around (width / 2, width / 2): the bar is half a circle high plus the thumb.
        val centre = (bar.width / 2).toFloat()
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, centre, centre, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, centre + 4 * unit, centre - 3 * unit, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre + 4 * unit, centre - 3 * unit, 0))

        // The drag leaves progress at 79; the stored gain is that value over 100, 0.79, and the
        // image shows eight dots.
        assertEquals(79, bar.progress)
        assertEquals(0.79, ProfileSettings.getInstance().getOutputGain(), 1e-9)
        assertEquals(0.79f, prefs.getFloat("SP Output Gain", 0f))
        assertEquals(R.drawable.png_dots_8, start.image(R.id.iv_noise_level))
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidPaidTest {

    /** Job 4 (paid): noise suppression and super boost toggle and are stored; the create tile opens the hearing test. */
    @Test
    fun paidTogglesOptionsAndCreatesProfile() {
        grantMic()
        val start = startApp(paid = true, age = 0)
        val settings = ProfileSettings.getInstance()

        start.click(R.id.layout_noise_suppression)
        assertTrue(prefs.getBoolean("SP Denoiser Flag", false))
        // Turning noise suppression on stores the flag and gives the native denoiser value 3.
        assertEquals(3, settings.getDenoiserNDK())
        assertEquals(R.drawable.ic_svg_noise_suppression_on, start.image(R.id.iv_noise_suppression))

        start.click(R.id.layout_super_boost)
        assertEquals(6, prefs.getInt("SP Formula Type", 0))
        assertEquals(R.drawable.ic_svg_super_boost_on, start.image(R.id.iv_super_boost))
        start.click(R.id.layout_super_boost)
        // Super boost toggles the stored formula type between 6 (on) and 1 (off).
        assertEquals(1, prefs.getInt("SP Formula Type", 0))
        assertEquals(R.drawable.ic_svg_super_boost_off, start.image(R.id.iv_super_boost))

        start.clickProfile(0)
        // In a paid app the create tile opens the hearing test.
        assertEquals(R.id.hearing_test_fragment, start.nav.currentDestination?.id)
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidUnpaidTest {

    /** Job 4 (unpaid): noise suppression, super boost and the create tile open purchases and change nothing. */
    @Test
    fun unpaidOptionsOpenPurchases() {
        val start = startApp(paid = false, age = 0)
        // The unpaid start is left through the close button, which must land on the hearing-aid
        // screen.
        start.click(R.id.iv_close)
        assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        val settings = ProfileSettings.getInstance()
        // These values are read before the taps, to prove below that opening purchases changed
        // nothing.
        val denoiser = settings.getDenoiserFlagGUI()
        val formula = settings.getFormulaType()

        for (open in listOf<() -> Unit>(
            { start.click(R.id.layout_noise_suppression) },
            { start.click(R.id.layout_super_boost) },
            { start.clickProfile(0) }
        )) {
            open()
            assertEquals(R.id.purchases_fragment, start.nav.currentDestination?.id)
            // Back from purchases must return to the hearing-aid screen before the next tap is
            // tried.
            start.activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals(R.id.hearing_aid_fragment, start.nav.currentDestination?.id)
        }
        assertEquals(denoiser, settings.getDenoiserFlagGUI())
        assertEquals(formula, settings.getFormulaType())
    }
}

@RunWith(RobolectricTestRunner::class)
class HearingAidAutorunTest {

    /** Job 4: with autorun on, opening the app starts the stored profile at once. */
    @Test
    fun autorunStartsStoredProfile() {
        grantMic()
        plugWiredHeadset()
        val profile = Profile.getDefaultProfile35_54()
        // Written before startApp, so the start reads autorun as on and this profile as current.
        prefs.edit().putBoolean("SP Autorun Profile", true).putString("SP Current Profile", profile.uuid).commit()
        val start = startApp(paid = true, age = 1)
        idle()
        start.assertActive(true)
        assertEquals(profile.name, start.text(R.id.tv_profile_name_hearing_aid))
        // Drains the started-service intents until null and looks for one carrying this profile
        // under key_intent_profile.
        assertNotNull(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .firstOrNull { it.getParcelableExtra<Profile>("key_intent_profile")?.uuid == profile.uuid })
    }
}

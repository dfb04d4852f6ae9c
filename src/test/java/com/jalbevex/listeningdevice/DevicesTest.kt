/*
 * Robolectric tests that feed made-up audio devices to the shadow AudioManager and check how
 * DeviceManager picks the current output and the device ids, and how the app reacts to each
 * change. The top-level helpers build an AudioDeviceInfo whose role, input type and id are forced
 * by reflection. They then plug or unplug it with callbacks notified, which is how DeviceManager
 * learns of it. DevicesTest follows the effect and the recorder through arrivals and removals,
 * while DeviceChoiceTest checks the ranking of outputs, the lowest-id rule for inputs and the
 * switch to SCO.
 */
package com.jalbevex.listeningdevice

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalbevex.listeningdevice.HearingAidKit.view
import com.jalbevex.listeningdevice.RecorderKit.idleUntil
import com.jalbevex.listeningdevice.RecorderKit.micSine
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * A getter, so every use fetches the AudioManager of the Application in force for the running
 * test.
 */
private val audioManager get() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)

/** A device as the platform reports it: type, sink (output) or source (input), and its id (devices are told apart by id). */
private fun device(type: Int, sink: Boolean, id: Int): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(info, "mPort")
    // 2 marks the port a sink and 1 a source; the builder leaves the role unset, and isSink reads
    // it.
    ReflectionHelpers.setField(port, "mRole", if (sink) 2 else 1)
    // The builder maps every type as an output, so an input is given the platform's internal input
    // type.
    if (!sink) ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
    // The id lives in the port's handle; these are the ids DeviceManager reports as builtInMicID
    // and playDeviceID.
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    return info
}

/**
 * The true flag makes the shadow call the registered device callbacks, so DeviceManager sees each
 * plug and unplug.
 */
private fun plug(info: AudioDeviceInfo) =
    if (info.isSink) shadowOf(audioManager).addOutputDevice(info, true) else shadowOf(audioManager).addInputDevice(info, true)

private fun unplug(info: AudioDeviceInfo) =
    if (info.isSink) shadowOf(audioManager).removeOutputDevice(info, true) else shadowOf(audioManager).removeInputDevice(info, true)

@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    /** Devices job: a headset arrival lets the autorun profile start, its removal stops it; a Bluetooth arrival stops the recorder. */
    @Test
    fun arrivalsAndRemovalsStopProfileAndRecorder() {
        plug(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, true, 1))
        plug(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, false, 2))
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, true, 3)
        plug(headset)
        assertEquals(DeviceManager.DEVICE_HEADSET, DeviceManager.getInstance().currentDevice)
        // Autorun and the current profile are written before startApp, which must then start that
        // profile by itself.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("SP Autorun Profile", true)
            .putString("SP Current Profile", Profile.getDefaultProfile35().uuid).commit()
        micSine()
        val start = startApp(paid = true, age = 0)
        assertTrue(idleUntil(2000) { MediaManager.getDectoneEffect().isEffectApplied })
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_profile_stop).visibility)

        // With only the speaker left, DeviceManager reports DEVICE_NONE, and the running profile
        // must be switched off.
        unplug(headset)
        idleUntil(300)
        assertEquals(DeviceManager.DEVICE_NONE, DeviceManager.getInstance().currentDevice)
        assertFalse(MediaManager.getDectoneEffect().isEffectApplied)
        assertEquals(View.GONE, start.view<View>(R.id.iv_profile_stop).visibility)

        start.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.recorder_fragment
        idleUntil(0)
        start.view<View>(R.id.iv_start_recording).performClick()
        assertTrue(idleUntil(3000) { start.view<TextView>(R.id.tv_recording_time).text != "00:00:0" })
        plug(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true, 4))
        idleUntil(300)
        assertEquals(DeviceManager.DEVICE_BLUETOOTH_HEADSET, DeviceManager.getInstance().currentDevice)
        // The start button is back and the stop button gone, so the A2DP arrival stopped the
        // recording.
        assertEquals(View.VISIBLE, start.view<View>(R.id.iv_start_recording).visibility)
        assertEquals(View.GONE, start.view<View>(R.id.iv_stop_recording).visibility)
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceChoiceTest {

    /** DeviceManager: an arrival can only raise the chosen output, a removal picks the best left (none left: automatic); per input type the lowest id is kept; SCO is used only with the headset mic, in communication mode. */
    @Test
    fun choiceOfDevice() {
        val dm = DeviceManager.getInstance()
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, true, 1)
        plug(speaker)
        plug(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, false, 9))
        plug(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, false, 4))
        plug(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, false, 7))
        assertEquals(DeviceManager.DEVICE_NONE, dm.currentDevice)
        // Of the mic ids 9, 4 and 7, the lowest one, 4, is kept, whatever the plug order.
        assertEquals(4, dm.builtInMicID)

        val phones = device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, true, 2)
        val a2dp = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true, 3)
        plug(phones)
        assertEquals(DeviceManager.DEVICE_PHONE, dm.currentDevice)
        plug(a2dp)
        val usb = device(AudioDeviceInfo.TYPE_USB_HEADSET, true, 5)
        plug(usb)
        // USB (id 5) arrived after A2DP (id 3) but ranks lower, so the choice stays on Bluetooth
        // with play id 3.
        assertEquals(DeviceManager.DEVICE_BLUETOOTH_HEADSET, dm.currentDevice)
        assertEquals(3, dm.playDeviceID)
        unplug(a2dp)
        // Each removal falls back to the best output left: with A2DP gone it is the wired
        // headphones, then the USB headset with id 5.
        assertEquals(DeviceManager.DEVICE_PHONE, dm.currentDevice)
        unplug(phones)
        assertEquals(DeviceManager.DEVICE_HEADSET, dm.currentDevice)
        assertEquals(5, dm.playDeviceID)

        plug(a2dp)
        val sco = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, 6)
        plug(sco)
        assertEquals(DeviceManager.DEVICE_BLUETOOTH_HEADSET, dm.currentDevice)
        assertEquals(3, dm.playDeviceID)
        // SCO alone does not take over: with the phone's mic, play stays on A2DP and the mode
        // stays normal.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        ProfileSettings.getInstance().setMicIsHeadset(true)
        // Choosing the headset mic moves play to SCO (id 6), sets communication mode and turns SCO
        // on.
        assertEquals(6, dm.playDeviceID)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(audioManager.isBluetoothScoOn)

        for (output in listOf(speaker, usb, a2dp, sco)) unplug(output)
        assertEquals(DeviceManager.DEVICE_NONE, dm.currentDevice)
        // With no output left, the device falls back to DEVICE_NONE and the play id to 0.
        assertEquals(0, dm.playDeviceID)
    }
}

package com.jalbevex.listeningdevice

import android.Manifest
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovio.petralex.Petralex2Bridge
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Hearing-aid and settings tests' helpers: the phone's audio devices, the mic permission, taps on the app's views. */
object HearingAidKit {
    /** AudioPort's roles: AudioDeviceInfoBuilder leaves the role unset, and DeviceManager reads isSink()/isSource(). */
    private const val ROLE_SOURCE = 1
    private const val ROLE_SINK = 2

    val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    val engineOn: Boolean
        get() = Petralex2Bridge.INSTANCE.nativePetralexIsOn()

    fun audioManager(): AudioManager = App.context.getSystemService(AudioManager::class.java)

    /** An input's type is set as the platform maps inputs: the builder maps every type as an output. */
    private fun device(type: Int, role: Int): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mRole", role)
        if (role == ROLE_SOURCE) ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type))
        return device
    }

    /**
     * Reports a wired headset (speaker and mic; DeviceManager's device 2) to the audio device callback of
     * App's AudioManager, after the phone's own speaker and mic as a phone always has them. DeviceManager
     * registers once per JVM, on the first test's AudioManager, so this reaches it in a class's first test.
     */
    fun plugWiredHeadset() {
        val shadow = shadowOf(audioManager())
        if (audioManager().getDevices(AudioManager.GET_DEVICES_ALL).isEmpty()) {
            shadow.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, ROLE_SINK), true)
            shadow.addInputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, ROLE_SOURCE), true)
        }
        shadow.addInputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, ROLE_SOURCE), true)
        shadow.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, ROLE_SINK), true)
    }

    fun grantMic() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : View> AppStart.view(id: Int): T = activity.findViewById(id)

    fun AppStart.text(id: Int) = view<TextView>(id).text.toString()

    fun AppStart.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Taps the bottom bar's item for a top-level screen. */
    fun AppStart.tab(id: Int) {
        view<BottomNavigationView>(R.id.bottom_nav_view).findViewById<View>(id).performClick()
        idle()
    }

    /** Taps the tile at position in the screen's profile row. */
    fun AppStart.clickProfile(position: Int) {
        idle(100)
        view<RecyclerView>(R.id.rv_profiles).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<View>(R.id.layout_profile).performClick()
        idle(100)
    }
}

/*
 * Switches the wired-headset microphone input on or off by calling the hidden
 * android.media.AudioSystem class through reflection. routeAudioWiredHeadSet chooses connected or
 * disconnected from the requested mic, while routeDefault chooses it from DeviceManager's current
 * device. Both go through setDeviceConnectionStateNew, which only logs a failure.
 */
package com.jalbevex.listeningdevice.models.audio;

import android.os.Build;
import android.util.Log;

import com.jalbevex.listeningdevice.models.devices.DeviceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioSystem {

    public static final int MIC_HEADSET = 0;
    public static final int MIC_TELEPHONE = 1;

    public static void routeAudioWiredHeadSet(int micUsed) {
        // A value other than MIC_HEADSET or MIC_TELEPHONE matches no case and changes nothing.
        switch (micUsed) {
            case AudioSystem.MIC_HEADSET:
                setDeviceConnectionStateNew("DEVICE_IN_WIRED_HEADSET", 1);
                break;
            case AudioSystem.MIC_TELEPHONE:
                setDeviceConnectionStateNew("DEVICE_IN_WIRED_HEADSET", 0);
        }
    }
    public static void routeDefault() {
        // The headset input stays connected only when the current device is DEVICE_HEADSET. Any
        // other device marks it disconnected.
        if (DeviceManager.DEVICE_HEADSET != DeviceManager.getInstance().getCurrentDevice()) {
            setDeviceConnectionStateNew("DEVICE_IN_WIRED_HEADSET", 0);
        } else {
            setDeviceConnectionStateNew("DEVICE_IN_WIRED_HEADSET", 1);
        }
    }

    private static void setDeviceConnectionStateNew(String deviceName, int isConnect) {
        try {
            // routing via hidden android.media.AudioSystem API
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Field deviceField = audioSystem.getDeclaredField(deviceName);
            // The field is static, so the argument to get is ignored, and the boxed value is
            // unboxed to the device id.
            int deviceID = (Integer) deviceField.get(int.class);

            // From Android M the hidden method takes one more String, so the signature depends on
            // the SDK level. Empty strings fill the trailing String arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Method setDeviceConnectionState = audioSystem.getMethod("setDeviceConnectionState", new Class[]{int.class, int.class, String.class, String.class});
                // The method is static, so the first argument to invoke is ignored.
                setDeviceConnectionState.invoke(audioSystem, deviceID, isConnect, "", "");
            } else {
                Method setDeviceConnectionState = audioSystem.getMethod("setDeviceConnectionState", new Class[]{int.class, int.class, String.class});
                setDeviceConnectionState.invoke(audioSystem, deviceID, isConnect, "");
            }
        } catch (Exception e) {
            // Reflection or invocation errors are only logged, and callers get no signal that
            // routing did not change.
            Log.e("Dectone",  "setDeviceConnectionState failed: " + e);
        }
    }
}

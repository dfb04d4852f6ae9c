/*
 * Tracks which audio output and input devices are connected and publishes a coarse device category
 * (the DEVICE_* values) through LiveData that observers register for with setDevicesObserver. A
 * single eager instance sets itself up when the class loads. On API 27 and later it registers an
 * AudioDeviceCallback that keeps one AudioDeviceInfo per priority slot for playback and for
 * recording, and takes the highest occupied slot as current. Older versions instead listen to A2DP
 * connection and headset-plug broadcasts and keep a bitmask. The ID getters turn the current slots
 * into AudioDeviceInfo ids, with 0 meaning auto-select, and getPlayDeviceID also switches
 * Bluetooth SCO communication mode on or off.
 */
package com.jalbevex.listeningdevice.models.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.models.profile.ProfileSettings;

public class DeviceManager {
    /**
     * Slot 0 means no specific device: the ID getters return it unchanged, and it is also what the
     * slot scan yields when nothing is left.
     */
    private static final int AUTO_SELECT_DEVICE_ID = 0;
    /**
     * The categories are distinct bits (1, 2, 4, 8), so the old-API path can OR several into
     * mAllDevices, while mCurrentDevice always holds one of them or 0.
     */
    public static final int DEVICE_NONE = 0;
    public static final int DEVICE_PHONE = 1;
    public static final int DEVICE_HEADSET =2;
    public static final int DEVICE_BLUETOOTH_PHONE = 4;
    public static final int DEVICE_BLUETOOTH_HEADSET = 8;
    // Devices
    private final static int BUILTIN_SPEAKER = 1;
    /**
     * Slot numbers double as priority, since a higher slot wins when devices are added or
     * rescanned; for example A2DP (5) beats a wired headset (4), and USB_DEVICE (7) beats
     * everything.
     */
    private final static int USB_HEADSET = 2;
    private final static int WIRED_HEADPHONES = 3;
    private final static int WIRED_HEADSET = 4;
    private final static int BLUETOOTH_A2DP = 5;
    private final static int BLUETOOTH_SCO = 6;
    private final static int USB_DEVICE = 7;
    /**
     * Shares slot 1 with BUILTIN_SPEAKER without clashing, because sources go to mRecordDevices
     * and sinks to mPlayDevices.
     */
    private final static int BUILTIN_MIC = 1;
    /**
     * The highest slot number, which is where searchNewConnectedDevice starts its downward scan;
     * the maps are sized one larger so slots 0..7 fit.
     */
    private final static int NUMBER_OF_DEVICES = 7;
    //receive values from system events
    private final static int HEADSET_UNPLUG = 0;
    /**
     * Values of the "state" extra carried by ACTION_HEADSET_PLUG.
     */
    private final static int HEADSET_PLUG = 1;

    // Logging >>
    private static final String LOG_TAG = DeviceManager.class.getCanonicalName();
    private final static Boolean LOG_SHOW = true;
    // <<

    private int mAllDevices = 0;
    /**
     * Starts at 0 in the constructor, so getValue() is never null when unboxed.
     */
    private final MutableLiveData<Integer> mCurrentDevice = new MutableLiveData<>();
    /**
     * Keyed by slot number, so only one device per slot is kept and a later sink of the same type
     * replaces the earlier one.
     */
    private final ArrayMap<Integer, AudioDeviceInfo> mPlayDevices = new ArrayMap<>(NUMBER_OF_DEVICES + 1);
    private final ArrayMap<Integer, AudioDeviceInfo> mRecordDevices = new ArrayMap<>(NUMBER_OF_DEVICES + 1);
    /**
     * Built during class initialisation, so the receivers or the callback are registered on the
     * first use of the class, and the LiveData setValue in the constructor requires that to happen
     * on the main thread.
     */
    private static final DeviceManager sDeviceManager = new DeviceManager();
    private final AudioManager mAudioManager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
    private final ProfileSettings mProfileSettings = ProfileSettings.getInstance();
    /**
     * These hold slot numbers (0..7), not AudioDeviceInfo ids; the getters look the ids up in the
     * maps.
     */
    private int mCurrentPlayDevice;
    private int mCurrentRecordDevice;


    /**
     * Maps AudioDeviceInfo types to slots and is built only on API 27+; SparseIntArray.get returns
     * 0 for unlisted types, which the callbacks treat as a device to ignore.
     */
    private SparseIntArray TRANSLATE_TABLE;

    private DeviceManager() {
        mCurrentDevice.setValue(AUTO_SELECT_DEVICE_ID);
        mCurrentPlayDevice = AUTO_SELECT_DEVICE_ID;
        mCurrentRecordDevice = AUTO_SELECT_DEVICE_ID;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            TRANSLATE_TABLE = new SparseIntArray() {{
                append(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, WIRED_HEADPHONES);
                append(AudioDeviceInfo.TYPE_USB_HEADSET, USB_HEADSET);
                append(AudioDeviceInfo.TYPE_WIRED_HEADSET, WIRED_HEADSET);
                append(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, BLUETOOTH_SCO);
                append(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, BLUETOOTH_A2DP);
                append(AudioDeviceInfo.TYPE_USB_DEVICE, USB_DEVICE);
                append(AudioDeviceInfo.TYPE_BUILTIN_MIC, BUILTIN_MIC);
                append(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, BUILTIN_SPEAKER);
            }
            };
            // Must run after TRANSLATE_TABLE is filled, because the callbacks it registers read
            // the table.
            setupNewAPI();
        } else {
            setupOldAPI();
        }
    }

    public static DeviceManager getInstance(){
        return sDeviceManager;
    }

    /**
     * Seeds the state from whether A2DP is on now, then keeps it up to date from broadcasts
     * registered on the application context.
     */
    private void setupOldAPI() {
        if (LOG_SHOW) Log.d(LOG_TAG, "DEVICE_ MANAGER ->setupOldAPI");
        //BLUETOOTH
        if (mAudioManager != null) {
            if (mAudioManager.isBluetoothA2dpOn()) {
                this.mAllDevices |= DEVICE_BLUETOOTH_PHONE;
                this.mCurrentDevice.setValue(DEVICE_BLUETOOTH_PHONE);
            }
        }
        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                 String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    // action should not be null
                    return;
                }
                // A missing EXTRA_STATE gives -1, which falls to the default case and changes
                // nothing.
                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            mAllDevices |= DEVICE_BLUETOOTH_PHONE;
                            mCurrentDevice.setValue(DEVICE_BLUETOOTH_PHONE);
                            break;
                        // The fallback runs only when Bluetooth was the current device, and it
                        // uses exact mask matches, so any other remaining mask leaves the current
                        // value unchanged.
                        case BluetoothProfile.STATE_DISCONNECTED:
                            mAllDevices &= ~DEVICE_BLUETOOTH_PHONE;
                            if (mCurrentDevice.getValue() == DEVICE_BLUETOOTH_PHONE) {
                                if (mAllDevices == 0) {
                                    mCurrentDevice.setValue(0);
                                }
                                if (mAllDevices == DEVICE_PHONE) {
                                    mCurrentDevice.setValue(DEVICE_PHONE);
                                }
                                if (mAllDevices == DEVICE_HEADSET) {
                                    mCurrentDevice.setValue(DEVICE_HEADSET);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        App.Companion.getContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        //HEADSET
        BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    // action should not be null
                    return;
                }
                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // The "microphone" extra is 1 when the plugged headset has its own microphone;
                    // a missing extra gives -1 and counts as no microphone.
                    int state = intent.getIntExtra("state", -1);
                    int microphone = intent.getIntExtra("microphone", -1);
                    switch (state) {
                        case HEADSET_UNPLUG:
                            // The unplug event does not say which wired kind left, so both wired
                            // bits are cleared.
                            mAllDevices &= ~DEVICE_HEADSET;
                            mAllDevices &= ~DEVICE_PHONE;

                            // Example: mask 6 (headset plus Bluetooth phone) with the headset
                            // current; unplugging leaves 4, which is non-zero, so the current
                            // value switches to DEVICE_BLUETOOTH_PHONE.
                            if (mCurrentDevice.getValue() == DEVICE_PHONE || mCurrentDevice.getValue() == DEVICE_HEADSET) {
                                if (mAllDevices == 0) {
                                    mCurrentDevice.setValue(0);
                                } else {//it is bluetooth, the phon device is still in previous state
                                    mCurrentDevice.setValue(DEVICE_BLUETOOTH_PHONE);
                                }
                            }




                            break;
                        case HEADSET_PLUG:
                            // Example: microphone 1 sets bit 2 (DEVICE_HEADSET) and makes it
                            // current; any other value sets bit 1 (DEVICE_PHONE).
                            mAllDevices |= microphone == 1 ? DEVICE_HEADSET : DEVICE_PHONE;
                            mCurrentDevice.setValue(microphone == 1 ? DEVICE_HEADSET : DEVICE_PHONE);//microphone == 1 -> has own microphone)
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        App.Companion.getContext().registerReceiver(headsetReceiver, filter);
    }


    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    private void setupNewAPI() {
        if (LOG_SHOW) Log.d(LOG_TAG, "DEVICE_ MANAGER ->setupNewAPI");
        AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfos) {
                // Starting from the current slots means an added device becomes current only if
                // its slot is higher than the one already in use.
                int maxPlay = mCurrentPlayDevice;
                int maxRecord = mCurrentRecordDevice;

                for (AudioDeviceInfo deviceInfo : audioDeviceInfos) {
                    int key = TRANSLATE_TABLE.get(deviceInfo.getType());
                    if (key != 0) {
                        if (deviceInfo.isSink()) {
                            mPlayDevices.put(key, deviceInfo);
                            // Example: with the current play slot at 4 (wired headset), an A2DP
                            // sink with key 5 raises maxPlay to 5.
                            maxPlay = (key > maxPlay) ? key : maxPlay;//Write highest priority
                        }
                        if (deviceInfo.isSource()) {
                            // For sources, the slot keeps the device with the lowest id, and
                            // maxRecord is raised only when the new device is actually stored.
                            AudioDeviceInfo oldDevice = mRecordDevices.get(key);
                            //Keep the device with the lowest ID for each type
                            if(oldDevice == null || (oldDevice != null && oldDevice.getId() > deviceInfo.getId())) {
                                mRecordDevices.put(key, deviceInfo);
                                maxRecord = (key > maxRecord) ? key : maxRecord;//Write highest priority
                            }
                        }
                    }
                }
                mCurrentPlayDevice = maxPlay;
                mCurrentRecordDevice = maxRecord;
                // Only the play slot decides the published category; record-slot changes are not
                // reflected in mCurrentDevice.
                mCurrentDevice.setValue(DeviceManager.this.searchTableForNewAPI(mCurrentPlayDevice));
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfos) {
                for (AudioDeviceInfo deviceInfo : audioDeviceInfos) {
                    int key = TRANSLATE_TABLE.get(deviceInfo.getType());
                    if (key != 0) {
                        if (deviceInfo.isSink()) {
                            // Removal is by slot, so it clears whatever device is stored for that
                            // type, not necessarily the same instance.
                            mPlayDevices.remove(key);
                        }
                        if (deviceInfo.isSource()) {
                            mRecordDevices.remove(key);
                        }
                    }
                }
                // After removal both slots are recomputed from scratch, since the removed device
                // may have been the current one.
                mCurrentPlayDevice = searchNewConnectedDevice(mPlayDevices);
                mCurrentRecordDevice = searchNewConnectedDevice(mRecordDevices);
                mCurrentDevice.setValue(DeviceManager.this.searchTableForNewAPI(mCurrentPlayDevice));
            }
        };
        mAudioManager.registerAudioDeviceCallback(audioDeviceCallback, null);

    }

    /**
     * Returns the highest slot number still present in the map.
     */
    private int searchNewConnectedDevice(ArrayMap<Integer, AudioDeviceInfo> deviceInfos){
        int outDevice = NUMBER_OF_DEVICES;
        // Scans from the highest slot (7) down, so the highest-priority device still present wins.
        // If the map holds none of the keys 1..7, the loop ends and AUTO_SELECT_DEVICE_ID (0) is
        // returned.
        while(outDevice > AUTO_SELECT_DEVICE_ID) {
            if (deviceInfos.containsKey(outDevice))
                break;
            --outDevice;
        }
        return outDevice;
    }


    /**
     * With a null owner the observer is registered forever and stays until removeObserver is
     * called; with an owner LiveData drops it when that lifecycle is destroyed.
     */
    public void setDevicesObserver(LifecycleOwner owner, Observer<Integer> observer) {
        if (owner == null) {
            mCurrentDevice.observeForever(observer);
        } else {
            mCurrentDevice.observe(owner, observer);
        }
    }

    public void removeObserver(Observer<Integer> observer) {
        mCurrentDevice.removeObserver(observer);
    }

    public int getCurrentDevice() {
        return mCurrentDevice.getValue();
    }


    /**
     * Returns the id of the playback device for the current slot, and as a side effect starts or
     * stops SCO when the current slot is BLUETOOTH_SCO, depending on the profile's mic-headset
     * setting.
     */
    public int getPlayDeviceID() {
        if (mCurrentPlayDevice == AUTO_SELECT_DEVICE_ID)
            return AUTO_SELECT_DEVICE_ID;

        // With the mic-headset setting on and SCO current, SCO is started and its own id returned;
        // any other current slot falls through to the final lookup.
        if(mProfileSettings.isMicHeadset()) {
            if (mCurrentPlayDevice == BLUETOOTH_SCO) {
                activateBluetooth();
                return mPlayDevices.get(BLUETOOTH_SCO).getId();
            }
        }else{
            // With the setting off and SCO current, SCO is stopped and the A2DP sink of the same
            // headset is preferred when one is stored.
            if(mCurrentPlayDevice == BLUETOOTH_SCO) {
                deactivateBluetooth();
                AudioDeviceInfo bluetoothA2DP = mPlayDevices.get(BLUETOOTH_A2DP);
                if(bluetoothA2DP == null){
                    //no A2DP device available, fall back to the current play device
                    return mPlayDevices.get(mCurrentPlayDevice).getId();
                }else{
                    return bluetoothA2DP.getId();
                }

            }
        }
        return mPlayDevices.get(mCurrentPlayDevice).getId();
    }

    public int getRecordDeviceID() {
        if (mCurrentRecordDevice == AUTO_SELECT_DEVICE_ID)
            return AUTO_SELECT_DEVICE_ID;

        // Looks up the stored source for the current record slot.
        return mRecordDevices.get(mCurrentRecordDevice).getId();
    }

    /**
     * Returns the built-in mic's id (slot 1) whenever any record slot is current, not just when
     * the built-in mic is the current one.
     */
    public int getBuiltInMicID() {
        if (mCurrentRecordDevice == AUTO_SELECT_DEVICE_ID)
            return AUTO_SELECT_DEVICE_ID;
        return mRecordDevices.get(BUILTIN_MIC).getId();
    }

    private void activateBluetooth() {
        // SCO is flagged on and communication mode is set before the SCO link is started.
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.startBluetoothSco();
    }

    /**
     * Reverses activateBluetooth: SCO is flagged off, the mode goes back to normal, and the SCO
     * link is stopped.
     */
    private void deactivateBluetooth() {
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.stopBluetoothSco();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String getDeviceTypeString(int deviceType){
        switch (deviceType){
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TYPE_TELEPHONY";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";
            default:
                return "UNDEFINE";
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O_MR1)
    @SuppressLint("WrongConstant")
    private int searchTableForNewAPI(int currentPlayDevice) {
        switch (currentPlayDevice) {
            case BLUETOOTH_A2DP:
            case BLUETOOTH_SCO:
                return DEVICE_BLUETOOTH_HEADSET;
            case USB_HEADSET:
            case WIRED_HEADSET:
            case USB_DEVICE:
                return DEVICE_HEADSET;
            case WIRED_HEADPHONES:
                return DEVICE_PHONE;
            default:
                return DEVICE_NONE;
        }
    }
}

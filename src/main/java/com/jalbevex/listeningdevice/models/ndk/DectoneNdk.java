/*
 * Wraps a native hearing-amplification engine, reached through the Petralex2Bridge singleton,
 * behind effect, recorder and buffer-processing interfaces. Most calls first make sure the native
 * streams are configured and started through prepareIfNeeded. That step reads the output sample
 * rate and buffer size, picks microphone and playback device IDs, and needs a record path set
 * through setPath beforehand. Starting a profile fills the shared PetralexOptions from the profile
 * and global settings, switches the effect on, routes audio and starts a foreground service, and
 * stopping undoes this. Pause, resume, stop, save and metering calls return false, empty or last
 * values while the engine is not prepared.
 */
package com.jalbevex.listeningdevice.models.ndk;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.AppService;
import com.jalbevex.listeningdevice.media.interfaces.IDectoneEffect;
import com.jalbevex.listeningdevice.media.interfaces.IDectoneProcessor;
import com.jalbevex.listeningdevice.media.interfaces.INdkRecorder;
import com.jalbevex.listeningdevice.models.audio.AudioSettings;
import com.jalbevex.listeningdevice.models.audio.AudioSystem;
import com.jalbevex.listeningdevice.models.devices.DeviceManager;
import com.jalbevex.listeningdevice.models.profile.Profile;
import com.jalbevex.listeningdevice.models.profile.ProfileManager;
import com.jalbevex.listeningdevice.models.profile.ProfileSettings;
import com.jalbevex.listeningdevice.utils.APIKt;
import com.jalbevex.listeningdevice.utils.Constants;
import com.evnovio.petralex.Petralex2Bridge;
import com.evnovio.petralex.PetralexOptions;
import com.evnovio.petralex.Tick;

/**
 * The private constructor and static field make this a single shared instance, and its mutable
 * fields have no synchronization in this class.
 */
class DectoneNdk implements IDectoneEffect, INdkRecorder, IDectoneProcessor {
    private Profile mCurrentProfile;
    private PetralexOptions mPetralexOpts;
    /**
     * Gets true after a profile starts and false after it stops; postValue allows posting from any
     * thread, and observers receive the value on the main thread.
     */
    private final MutableLiveData<Boolean> mFlagActiveProfile = new MutableLiveData<>();

    /**
     * Written only by prepareIfNeeded and release, and it gates most native calls so they are
     * skipped before configuration.
     */
    private boolean mIsPrepared = false;
    /**
     * Filled by updateStreamDefaults just before each native configuration, so they hold the
     * values last passed to the engine.
     */
    private int mSampleRate;
    private int mFramesPerBuffer;
    /**
     * Must be set before the first preparation, or configureNativeAndStart throws; saveRecord also
     * compares the native record path against it.
     */
    private String mTempRecordPath;

    /**
     * The same Tick object is returned by every getCurrentTick call, so callers share it rather
     * than getting separate objects.
     */
    private final Tick mLastTick = new Tick();
    private final Petralex2Bridge mPetralexImpl = Petralex2Bridge.INSTANCE;
    /**
     * Fallbacks used when the AudioManager is missing or a property can't be parsed as an integer.
     */
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    private static final int DEFAULT_OUT_FRAMES_PER_BUFFER = 512;
    private static final DectoneNdk sDectoneNdk = new DectoneNdk();

    private DectoneNdk() {
    }

    static DectoneNdk getInstance() {
        return sDectoneNdk;
    }

    @Override
    public void configure(int sampleRate, int channels) {
        // Only mono is accepted; any other channel count throws before the native engine is
        // touched.
        if (channels != 1) {
            throw new IllegalStateException("SampleRate " + sampleRate + ", channels " + channels);
        }
        mPetralexImpl.nativeConfigureStandalonePetralex(sampleRate, channels);
    }

    @Override
    public short[] process(short[] input, PetralexOptions petralexOpts) {
        // Standalone processing takes exactly 256 samples per call, so callers must split their
        // input into chunks of that size.
        if (input.length != 256) {
            throw new IllegalStateException("Buffer must be 256");
        }
        return mPetralexImpl.nativePetralexProcess(input, petralexOpts);
    }

    boolean init() {
        return prepareIfNeeded();
    }

    /**
     * The flag becomes the negation of nativeRelease, so a true native result marks the engine
     * unprepared, and routing goes back to defaults either way. The return value is true while
     * still prepared, so a successful release returns false, and restartEngine relies on this.
     */
    boolean release() {
        boolean result;
        if (isPrepared()) {
            result = !mPetralexImpl.nativeRelease();
            mIsPrepared = result;
            routeIoDevicesToDefault();
        }
        return isPrepared();
    }

    boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public boolean startProfile(Profile profile) {
        prepareIfNeeded();
        // Options are pushed before the effect is switched on, so the engine starts with this
        // profile's settings.
        resetPetralex(profile);
        if (mPetralexImpl.nativeSetPetralexOn(true)) {
            routeIoDevices();
            Context context = App.Companion.getContext();
            Intent intent = new Intent(context, AppService.class);
            intent.putExtra("service_key_command", Constants.START_PROFILE);
            if (profile != null) {
                intent.putExtra("key_intent_profile", profile);
            }
            // The service receives the START_PROFILE command, plus the profile as an extra when
            // one was given.
            context.startForegroundService(intent);
            mFlagActiveProfile.postValue(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean startProfile(String uuid) {
        return startProfile(ProfileManager.getInstance().getProfileByUuid(uuid));
    }

    @Override
    public boolean stopProfile() {
        // Cleared first so that the next startProfile stores a new profile in resetPetralex,
        // whichever branch follows.
        mCurrentProfile = null;
        // The stop actions run when the native switch returns false: a broadcast tells the app
        // service to stop, routing is reset, OVS is turned off in the settings, and observers get
        // false.
        if (!mPetralexImpl.nativeSetPetralexOn(false)) {
            Intent intent = new Intent("action_stop_app_service");
            intent.putExtra("service_key_command", Constants.STOP_PROFILE);
            App.Companion.getContext().sendBroadcast(intent);
            routeIoDevicesToDefault();
            ProfileSettings.getInstance().setOVS(false);
            mFlagActiveProfile.postValue(false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean changeMic(boolean useHeadsetMic) {
        boolean nativeRestartStreams = false;
        // Streams restart only when prepared and the native side can choose devices itself;
        // otherwise routeIoDevices has already rerouted through AudioSystem and false is returned.
        // With useHeadsetMic true the record device ID is used, with false the built-in mic ID,
        // and the play device is the same either way.
        if (isPrepared() && !routeIoDevices()) {
            DeviceManager manager = DeviceManager.getInstance();
            int recIOId = useHeadsetMic ? manager.getRecordDeviceID() : manager.getBuiltInMicID();
            int playIOId = manager.getPlayDeviceID();
            nativeRestartStreams = mPetralexImpl.nativeRestartStreams(recIOId, playIOId);
        }
        return nativeRestartStreams;
    }

    @Override
    public PetralexOptions getPetralexOpts() {
        return mPetralexOpts;
    }

    @Override
    public boolean isEffectApplied() {
        return mPetralexImpl.nativePetralexIsOn();
    }

    @Override
    public void updatePetralexOpts(PetralexOptions petralexOpts) {
        this.mPetralexOpts = petralexOpts;
        // Always stored so the next startProfile uses it, but sent to the native side only once
        // prepared.
        if (isPrepared()) {
            mPetralexImpl.nativeSetPetralexOptions(petralexOpts);
        }
    }

    @Override
    public Profile getCurrentProfile() {
        return mCurrentProfile;
    }

    @Override
    public void setObserverActiveProfile(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
        // A null owner means observeForever, so the observer stays registered until
        // removeObserverActiveProfile is called with it.
        if (lifecycleOwner == null) {
            mFlagActiveProfile.observeForever(observer);
        } else {
            mFlagActiveProfile.observe(lifecycleOwner, observer);
        }
    }

    @Override
    public void removeObserverActiveProfile(Observer<Boolean> observer) {
        mFlagActiveProfile.removeObserver(observer);
    }

    @Override
    public void setPath(String path) {
        this.mTempRecordPath = path;
    }

    @Override
    public boolean startRecordToBuffer() {
        boolean nativeRecordToCircularBuffer = false;
        // Unlike pause, resume and stop, buffering prepares the engine if needed.
        if (prepareIfNeeded()) {
            nativeRecordToCircularBuffer = mPetralexImpl.nativeRecordToCircularBuffer();
        }
        return nativeRecordToCircularBuffer;
    }

    @Override
    public boolean routeRecordToFile() {
        boolean nativeRouteRecordToFile = false;
        if (prepareIfNeeded()) {
            nativeRouteRecordToFile = mPetralexImpl.nativeRouteRecordToFile();
        }
        return nativeRouteRecordToFile;
    }

    @Override
    public boolean pauseRecorder() {
        boolean nativePauseRecord = false;
        if (isPrepared()) {
            nativePauseRecord = mPetralexImpl.nativePauseRecord();
        }
        return nativePauseRecord;
    }

    @Override
    public boolean resumeRecorder() {
        boolean nativeResumeRecord = false;
        if (isPrepared()) {
            nativeResumeRecord = mPetralexImpl.nativeResumeRecord();
        }
        return nativeResumeRecord;
    }

    @Override
    public boolean stopRecorder() {
        boolean nativeStopRecord = false;
        if (isPrepared()) {
            nativeStopRecord = mPetralexImpl.nativeStopRecord();
        }
        return nativeStopRecord;
    }

    @Override
    public String saveRecord() {
        String path = "";
        if (!isPrepared()) {
            return path;
        }
        String recordPath = mPetralexImpl.nativeSaveRecord();
        Log.d("recording", "saveRecord: " + this.getClass().getSimpleName() + " Path: " + recordPath);
        // A path is returned only when the native path equals mTempRecordPath and the following
        // stop succeeds; otherwise, and when unprepared, the result is an empty string.
        if (recordPath.equals(mTempRecordPath) && mPetralexImpl.nativeStopRecord()) {
            path = recordPath;
        }
        return path;
    }

    @Override
    public Tick getCurrentTick() {
        // When not prepared, the tick keeps its last filled values.
        if (isPrepared()) {
            mPetralexImpl.nativeUpdateTick(mLastTick);
        }
        return mLastTick;
    }

    @Override
    public float[] getAllAmplitudes() {
        float[] amplitudes = null;
        if (isPrepared()) {
            amplitudes = mPetralexImpl.nativeAllAmplitudes();
        }
        // Never null: an unprepared engine or a null native array yields an empty array.
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public float[] getLastAmplitudes(int count) {
        float[] amplitudes = null;
        if (isPrepared()) {
            amplitudes = mPetralexImpl.nativeLastAmplitudes(count);
        }
        return amplitudes != null ? amplitudes : new float[0];
    }

    @Override
    public double addMark() {
        // Not gated by isPrepared, so the call reaches the native side in any state.
        return mPetralexImpl.nativeAddMark();
    }

    private void routeIoDevicesToDefault() {
        AudioSystem.routeDefault();
    }

    private boolean routeIoDevices() {
        // True means the native engine can't pick IO devices, so Android routing is set to the
        // wired headset, using the headset or telephone mic according to ProfileSettings.
        boolean result = !mPetralexImpl.nativeCanChooseIODevices();
        if (result) {
            ProfileSettings settings = ProfileSettings.getInstance();
            AudioSystem.routeAudioWiredHeadSet(settings.isMicHeadset() ? AudioSystem.MIC_HEADSET : AudioSystem.MIC_TELEPHONE);
        }
        return result;
    }

    /**
     * Configures once, then returns the cached flag until release clears it; a failed attempt
     * leaves the flag false, so the next call tries again.
     */
    private boolean prepareIfNeeded() {
        if (!isPrepared()) {
            mIsPrepared = configureNativeAndStart();
        }
        return isPrepared();
    }


    private boolean configureNativeAndStart() {
        updateStreamDefaults();
        DeviceManager deviceManager = DeviceManager.getInstance();
        int api = AudioSettings.getInstance().getApi();
        // A Bluetooth phone device overrides the configured api with OpenSL ES.
        if (deviceManager.getCurrentDevice() == DeviceManager.DEVICE_BLUETOOTH_PHONE) {
            api = AudioSettings.API_OPENSLES;
        }
        int recIOId;
        // The headset-mic setting selects the external record device; otherwise the built-in mic
        // is used.
        if (ProfileSettings.getInstance().isMicHeadset()) {
            recIOId = deviceManager.getRecordDeviceID();
        } else {
            recIOId = deviceManager.getBuiltInMicID();
        }
        int playIOId = deviceManager.getPlayDeviceID();
        String path = mTempRecordPath;
        if (path == null) {
            throw new IllegalStateException("Temporary path for record not provided!");
        }
        // Streams start only after configuration succeeds, and the result of the last step
        // attempted becomes the prepared flag.
        boolean result = mPetralexImpl.nativeConfigureWith(api, mSampleRate, mFramesPerBuffer, recIOId, playIOId, path);
        if (result) {
            result = mPetralexImpl.nativeStartStreams();
        }
        return result;
    }

    private boolean resetPetralex(Profile profile) {
        // An existing current profile is kept, so the argument takes effect only after stopProfile
        // has cleared it; a clone is stored rather than the caller's object.
        if (mCurrentProfile == null) {
            mCurrentProfile = profile.clone();
        }
        ProfileSettings settings = ProfileSettings.getInstance();
        mPetralexOpts.setProfile(mCurrentProfile.getLeft(), mCurrentProfile.getRight(),
                mCurrentProfile.getLeftDectone(), mCurrentProfile.getRightDectone());
        mPetralexOpts.setBass(settings.getBass());
        mPetralexOpts.setTreb(settings.getTreb());
        mPetralexOpts.setCompression(settings.getCompressionTypeNDK());
        mPetralexOpts.setFormula(settings.getFormulaType());
        // The denoiser level is scaled by 0.25, so level 2 gives 0.5.
        mPetralexOpts.setNoiseReduction(settings.getDenoiserNDK() * 0.25);
        mPetralexOpts.setAfc(settings.getAFS());
        mPetralexOpts.setOutputGain(settings.getOutputGain());
        mPetralexOpts.setBalance(settings.getBalance());
        mPetralexOpts.setTestedEars(APIKt.earIntFrom(mCurrentProfile.getTestEar()));
        mPetralexOpts.setOvs(settings.getOVS());
        mPetralexOpts.setRs(settings.getRS());
        // True for the built-in mic and false for the headset mic.
        mPetralexOpts.setMicType(!settings.isMicHeadset());
        AudioSettings audioSettings = AudioSettings.getInstance();
        double volumeMax = audioSettings.getVolumeMax();
        double volumeCurrent = audioSettings.getVolumeCurrent();
        // System volume as a fraction of the maximum, computed in doubles, so 6 of 15 gives 0.4.
        mPetralexOpts.setSysVolume(volumeCurrent / volumeMax);
        return mPetralexImpl.nativeSetPetralexOptions(mPetralexOpts);
    }

    private void updateStreamDefaults() {
        Context context = App.Companion.getContext();
        AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (myAudioMgr != null) {
            try {
                // getProperty may return null, and Integer.parseInt then also throws
                // NumberFormatException, so a missing value falls back to the default like a
                // non-numeric one; "48000" gives 48000.
                String sampleRateStr = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                mSampleRate = Integer.parseInt(sampleRateStr);
            } catch (NumberFormatException e) {
                mSampleRate = DEFAULT_SAMPLE_RATE;
            }
            try {
                String framesPerBufferStr = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                mFramesPerBuffer = Integer.parseInt(framesPerBufferStr);
            } catch (NumberFormatException e) {
                mFramesPerBuffer = DEFAULT_OUT_FRAMES_PER_BUFFER;
            }
        } else {
            mSampleRate = DEFAULT_SAMPLE_RATE;
            mFramesPerBuffer = DEFAULT_OUT_FRAMES_PER_BUFFER;
        }
    }

    private boolean restartEngine() {
        // Re-initializes only when release left the engine unprepared; the result is init's
        // result, or false if the engine stayed prepared.
        boolean result = !release();
        if (result) {
            result = init();
        }
        return result;
    }
}

/*
 * Backs the main screens by turning app-wide singletons (device, profile, audio and profile
 * settings, the effect engine) into simple getters and setters, so most setters change shared
 * state rather than anything held here. It keeps its own UI state as LiveData: the profile list,
 * the chosen profile, the hearing test filter, the current record and the rate prompt flag. A
 * loading StateFlow, read from preferences, drops to false three seconds after a first start. The
 * profile list is rebuilt on creation and whenever the profile manager reports an update, through
 * an observer that is registered in init and removed in onCleared.
 */
package com.jalbevex.listeningdevice.viewmodels

import android.content.SharedPreferences
import android.media.AudioManager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.jalbevex.listeningdevice.App
import com.jalbevex.listeningdevice.media.interfaces.IDectoneEffect
import com.jalbevex.listeningdevice.models.audio.AudioSettings
import com.jalbevex.listeningdevice.models.audio.MicRecord
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import com.jalbevex.listeningdevice.models.ndk.MediaManager
import com.jalbevex.listeningdevice.models.profile.Profile
import com.jalbevex.listeningdevice.models.profile.ProfileManager
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.jalbevex.listeningdevice.utils.AGE_35
import com.jalbevex.listeningdevice.utils.AGE_35_55

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Suppress("unused")
class MainViewModel : ViewModel() {

    /**
     * Set only by changeMic; getMicSwitcherState needs it as well as a headset device.
     */
    private var isHeadset = false

    /**
     * Reads the default preferences through App.context, so that context must exist before this
     * view model is built.
     */
    private val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.context)


    /**
     * Public and mutable; createProfileList replaces its whole value each time it runs.
     */
    val listProfiles = MutableLiveData<List<Profile>>()

    private val _profileChosen = MutableLiveData<Profile>()
    val profileChosen: LiveData<Profile> = _profileChosen

    fun setProfileChosen(profile: Profile) {
        _profileChosen.value = profile
    }


    private val deviceManager = DeviceManager.getInstance()
    private val profileManager = ProfileManager.getInstance()
    private val audioSettings = AudioSettings.getInstance()

    private val dectoneEffect: IDectoneEffect = MediaManager.getDectoneEffect()
    private val profileSettings: ProfileSettings = ProfileSettings.getInstance()

    /**
     * Ignores the Int it receives and just rebuilds the whole profile list on every update from
     * the profile manager.
     */
    private val updateListObserver = Observer<Int> {
        createProfileList()
    }

    val profileModelNew = Profile.ModelNew()

    /// States
    private val _hearingTestResultFilter: MutableLiveData<HearingTestResultFilter> = MutableLiveData()
    val hearingTestResultFilter: LiveData<HearingTestResultFilter> = _hearingTestResultFilter

    private val _currentRecord: MutableLiveData<MicRecord> = MutableLiveData()
    val currentRecord: LiveData<MicRecord> = _currentRecord

    private val _appRateState: MutableLiveData<Boolean> = MutableLiveData(false)
    val appRateState: LiveData<Boolean> = _appRateState

    /**
     * Starts from the stored first-start flag, which defaults to true when nothing is stored, so
     * the splash state begins as loading unless that flag is false.
     */
    private val _appIsLoading: MutableStateFlow<Boolean> = MutableStateFlow(sp.getBoolean("SP_first_start", true))
    val appIsLoading: StateFlow<Boolean> = _appIsLoading.asStateFlow()

    init {
        _hearingTestResultFilter.value = HearingTestResultFilter()
        createProfileList()
        // Registered without a lifecycle owner, so it stays attached until onCleared removes it by
        // hand.
        profileManager.setUpdateObserver(null, updateListObserver)

        // On first start the loading state is held for three seconds; on a later start it is
        // false from the outset.
        if (sp.getBoolean("SP_first_start", true)) {
            // Runs in viewModelScope, so the three second delay is cancelled if the view model is
            // cleared first.
            viewModelScope.launch {
                delay(3000)
                _appIsLoading.value = false
            }
        }
    }

    /**
     * Each call with LEFT_EAR or RIGHT_EAR flips that side: true becomes false, and a second call
     * makes it true again. BOTH_EAR sets both sides to true. Any other string leaves the flags
     * unchanged.
     */
    fun setHearingTestResultFilter(ear: String) {
        val state: HearingTestResultFilter? = _hearingTestResultFilter.value

        when (ear) {
            HearingTestResultFilter.LEFT_EAR -> {
                state?.showLeft = !state!!.showLeft
            }
            HearingTestResultFilter.RIGHT_EAR -> {
                state?.showRight = !state!!.showRight
            }
            HearingTestResultFilter.BOTH_EAR -> {
                state?.showLeft = true
                state?.showRight = true
            }
        }
        // The same object is mutated and then set again, which is what makes observers fire, since
        // LiveData notifies on every setValue even when the value is the same instance.
        _hearingTestResultFilter.value = state
    }

    fun setCurrentRecord(micRecord: MicRecord) {
        _currentRecord.value = micRecord
    }

    fun setAppRateState(state: Boolean) {
        _appRateState.value = state
    }



    //// Headphones

    fun isHeadPhones(): Boolean = deviceManager.getCurrentDevice() != DeviceManager.DEVICE_NONE

    /**
     * True only for AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed request gives false.
     */
    fun requestAudioFocus(): Boolean = (audioSettings.requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)

    /**
     * Formula type 6 counts as super boost; inverseSuperBoost switches between 6 and 1.
     */
    fun isSuperBoost(): Boolean = (profileSettings.getFormulaType() == 6)

    fun isProfilesLimit(): Boolean = (profileManager.isProfilesLimit())

    fun getOutputGain(): Double = profileSettings.getOutputGain()

    fun setOutputGain(gain: Double) {
        profileSettings.setOutputGain(gain)
    }

    /**
     * Reads through the GUI getter but writes through setDenoiserFlag, so the value read back may
     * not be the raw flag that was set.
     */
    fun isNoiseReduction(): Boolean = (profileSettings.getDenoiserFlagGUI())


    fun setNoiseReduction(noiseReduction: Boolean) {
        profileSettings.setDenoiserFlag(noiseReduction)
    }

    fun isAfs(): Boolean = (profileSettings.getAFS())

    fun setAfs(afs: Boolean) {
        profileSettings.setAFS(afs)
    }

    fun isOwnVoice(): Boolean = (profileSettings.getOVS())


    fun setOwnVoice(voice: Boolean) {
        profileSettings.setOVS(voice)
    }

    fun isRustlingNoise(): Boolean = (profileSettings.getRS())

    fun setRustlingNoise(noise: Boolean) {
        profileSettings.setRS(noise)
    }

    ///// Frequency compressor

    fun getDynamicTrs(): Boolean = (profileSettings.getDynamicTresholds())

    fun setDynamicTrs(dynamics: Boolean) {
        profileSettings.setDynamicTresholds(dynamics)
    }

    //Frequency compression
    fun getFreqCompr(): Boolean = (profileSettings.getFreqCompression())

    fun setFreqCompr(freqCompression: Boolean) {
        profileSettings.setFreqCompression(freqCompression)
    }

    fun getFormula(): Int = profileSettings.getFormulaType()

    fun setFormula(formulaIndex: Int) {
        profileSettings.setFormulaType(formulaIndex)
    }

    //Compression auto
    fun isCompressionAuto(): Boolean = (profileSettings.getCompressionAuto())

    fun setCompressionAuto(compr: Boolean) {
        profileSettings.setCompressionAuto(compr)
    }

    //Compression value
    fun getCompressionValue(): Int = (profileSettings.getCompressionTypeGUI())

    fun setCompressionValue(compr: Int) {
        profileSettings.setCompressionType(compr)
    }

    ///// Equalizer

    fun getBass(): Double = profileSettings.getBass()

    fun setBass(bass: Double) {
        profileSettings.setBass(bass)
    }

    fun getHigh(): Double {
        return profileSettings.getTreb()
    }

    fun setHigh(high: Double) {
        profileSettings.setTreb(high)
    }


    ///// Balance
    fun getBalance(): Double = profileSettings.getBalance()

    fun setBalance(percent: Double) {
        profileSettings.setBalance(percent)
    }

    ///// Profile
    fun startProfile(profile: Profile) {
        dectoneEffect.startProfile(profile)
    }

    fun stopProfile() {
        dectoneEffect.stopProfile()
    }

    fun setObserverActiveProfile(owner: LifecycleOwner, observer: Observer<Boolean?>) {
        dectoneEffect.setObserverActiveProfile(owner, observer)
    }

    /**
     * Stores the choice locally, saves it in profile settings and switches the live effect, in
     * that order.
     */
    fun changeMic(useHeadset: Boolean) {
        isHeadset = useHeadset
        profileSettings.setMicIsHeadset(isHeadset)
        dectoneEffect.changeMic(useHeadset)
    }

    fun inverseDenoiser() {
        // Toggles from the GUI denoiser value: if it reads true, the flag is set to false.
        profileSettings.setDenoiserFlag(!isNoiseReduction())
    }

    /**
     * The previous formula is not kept: with formula 3, the first call sets 6 and the second sets
     * 1, not 3.
     */
    fun inverseSuperBoost() {
        if (isSuperBoost()) {
            profileSettings.setFormulaType(1)
        } else {
            profileSettings.setFormulaType(6)
        }
    }

    /**
     * This is true only for DEVICE_HEADSET or DEVICE_BLUETOOTH_HEADSET, and only after
     * changeMic(true).
     */
    fun getMicSwitcherState(): Boolean = ((deviceManager.getCurrentDevice() == DeviceManager.DEVICE_HEADSET || deviceManager.getCurrentDevice() == DeviceManager.DEVICE_BLUETOOTH_HEADSET) && isHeadset)

    /**
     * Unlike getMicSwitcherState, this ignores isHeadset and depends only on the current device
     * being a wired or Bluetooth headset.
     */
    fun isMicSwitcherEnable(): Boolean = (deviceManager.getCurrentDevice() == DeviceManager.DEVICE_HEADSET || deviceManager.getCurrentDevice() == DeviceManager.DEVICE_BLUETOOTH_HEADSET)



    //// Profile
    fun setAutorunProfile(isAutorun: Boolean) {
        // Uses the same key as getAutorunProfile, which returns false when nothing has been
        // stored.
        sp.edit().putBoolean("SP Autorun Profile", isAutorun).apply()
    }

    fun getAutorunProfile(): Boolean = sp.getBoolean("SP Autorun Profile", false)


    /**
     * Builds the list from all stored profiles and appends one default profile that depends on the
     * stored age group: AGE_35 and AGE_35_55 pick their own defaults, and any other value,
     * including the zero default, gets the 55 profile.
     */
    private fun createProfileList() {
        val sp = PreferenceManager.getDefaultSharedPreferences(App.context)
        val chosenAge = sp.getInt("SP Chosen Age", 0)

        // apply adds the default profile to the list returned by getProfilesList itself before
        // that list is posted to listProfiles.
        listProfiles.value = ProfileManager.getInstance().getProfilesList(ProfileManager.FILTER_PROFILES_ALL).apply {
            add(
                when (chosenAge) {
                    AGE_35 -> Profile.getDefaultProfile35()
                    AGE_35_55 -> Profile.getDefaultProfile35_54()
                    else -> Profile.getDefaultProfile55()
                }
            )
        }

    }

    override fun onCleared() {
        super.onCleared()
        // Removal is needed because the observer was added without an owner and would otherwise
        // keep this cleared view model reachable from the profile manager.
        profileManager.removeUpdateObserver(updateListObserver)
    }

}

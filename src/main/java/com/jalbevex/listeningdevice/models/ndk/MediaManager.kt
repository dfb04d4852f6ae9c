/*
 * A single shared object that hands out the native processor, effect, recorder and player, and
 * keeps one PetralexOptions object in step with the profile and audio settings. Its init block
 * runs once, when the object is first used. That block registers observers that write each changed
 * setting into the shared options and push the whole object to DectoneNdk. The recorder and player
 * are created on first request and reused afterwards. When the device list changes, the recorder
 * and profile are stopped and native resources are released.
 */
package com.jalbevex.listeningdevice.models.ndk

import androidx.lifecycle.Observer
import com.jalbevex.listeningdevice.media.interfaces.IDectoneEffect
import com.jalbevex.listeningdevice.media.interfaces.IDectonePlayer
import com.jalbevex.listeningdevice.media.interfaces.IDectoneProcessor
import com.jalbevex.listeningdevice.media.interfaces.IDectoneRecorder
import com.jalbevex.listeningdevice.media.player.JDectonePlayer
import com.jalbevex.listeningdevice.media.recorder.RecordsRepository
import com.jalbevex.listeningdevice.media.recorder.interfaces.IRecordsRepository
import com.jalbevex.listeningdevice.models.audio.AudioSettings
import com.jalbevex.listeningdevice.models.devices.DeviceManager
import com.jalbevex.listeningdevice.models.profile.ProfileSettings
import com.evnovio.petralex.PetralexOptions

object MediaManager {

    private var mDectonePlayer: IDectonePlayer? = null
    private var mDectoneRecorder: IDectoneRecorder? = null

    /**
     * The one options instance that every observer changes and then sends in full, so each push
     * carries all settings gathered so far. It starts from defaults until observers deliver
     * values.
     */
    private var mPetralexOpts = PetralexOptions.createWithDefaults()

    @Synchronized
    fun getDectoneProcessor(): IDectoneProcessor{
        return DectoneNdk.getInstance()
    }

    @Synchronized
    fun getDectoneRecorder(): IDectoneRecorder {
        if (mDectoneRecorder == null) {
            mDectoneRecorder = DectoneRecorder(lazyInitNdk(), RecordsRepository.getInstance())
            // The player is also created here if it is still missing, so both exist after the
            // first recorder request.
            if (mDectonePlayer == null) {
                mDectonePlayer = JDectonePlayer()
            }
        }
        // Not null here, because the branch above assigns it when it was empty.
        return mDectoneRecorder!!
    }

    @Synchronized
    fun getDectonePlayer(): IDectonePlayer {
        if (mDectonePlayer == null){
            mDectonePlayer = JDectonePlayer()
        }
        return mDectonePlayer!!
    }

    @Synchronized
    fun getDectoneEffect(): IDectoneEffect {
        return lazyInitNdk()
    }

    @Synchronized
    fun getRecordsRepository(): IRecordsRepository {
        return RecordsRepository.getInstance()
    }

    /**
     * The device observer below calls this after stopping the recorder and profile.
     */
    fun releaseResources(){
        DectoneNdk.getInstance().release()
    }

    /**
     * Passes the result of AudioSettings through unchanged.
     */
    fun requestAudioFocus(): Int{
        return AudioSettings.getInstance().requestAudioFocus()
    }

    fun abandonAudioFocus(){
        AudioSettings.getInstance().abandonAudioFocus()
    }

    /**
     * Only the player is paused. This does nothing if the player was never created.
     */
    fun onAudioFocusLost(){
        mDectonePlayer?.pause()
    }

    @Synchronized
    private fun lazyInitNdk(): DectoneNdk {
        val dectoneNdk = DectoneNdk.getInstance()
        // Options and the temp path are applied only while the instance reports itself unprepared.
        // Once it is prepared, later setting changes reach it only through the observers.
        if (!dectoneNdk.isPrepared()) {
            dectoneNdk.updatePetralexOpts(mPetralexOpts)
            dectoneNdk.setPath(RecordsRepository.getInstance().getTempPath())
        }
        return dectoneNdk
    }

    /**
     * Runs on first access to MediaManager, so the observers are in place from the first getter
     * call onward.
     */
    init {
        setObservables()
    }

    private fun setObservables() {
        // Each observer ignores null values, updates one field of the shared options and resends
        // the whole object.
        ProfileSettings.getInstance().apply {
            //petralex opts
            setFormulaTypeObserver(null, Observer { value->
                value?.let {
                    mPetralexOpts.setFormula(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setCompressionTypeObserver(null, Observer { value->
                value?.let{
                    mPetralexOpts.setCompression(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setBassObserver(null, Observer {value->
                value?.let {
                    mPetralexOpts.setBass(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setTrebObserver(null, Observer {value->
                value?.let {
                    mPetralexOpts.setTreb(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setBalanceObserver(null, Observer { value->
                value?.let{
                    mPetralexOpts.setBalance(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setAFSObserver(null, Observer { value->
                value?.let {
                    mPetralexOpts.setAfc(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            //that is for NR in petralex
            setDenoiserObserver(null, Observer {value: Int? ->
                value?.let {
                    // The integer setting is scaled by a quarter, for example 2 gives 0.5f and 4
                    // gives 1.0f.
                    val denoiser: Float = 0.25f * it
                    mPetralexOpts.setNoiseReduction(denoiser)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setOutputGainObserver(null, Observer {value->
                value?.let{
                    mPetralexOpts.setOutputGain(it)
                    // The mic type is read again only when output gain changes; true is the phone's
                    // mic (AudioSystem.MIC_TELEPHONE), as DectoneNdk sets it.
                    mPetralexOpts.setMicType(!isMicHeadset())
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setOVSObserver(null, Observer { value->
                value?.let{
                    mPetralexOpts.setOvs(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setRSObserver(null, Observer{ value->
                value?.let {
                    mPetralexOpts.setRs(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setFreqCompressionObserver(null, Observer {value->
                value?.let{
                    mPetralexOpts.setCompressionFreq(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
            setDynamicTresholdsObserver(null, Observer {value->
                value?.let {
                    mPetralexOpts.setDynamicThreshold(it)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
        }

        AudioSettings.getInstance().apply {
            setVolumeObserver(null, Observer {value->
                value?.let {
                    // The volume becomes a fraction of the maximum, read again on each change. For
                    // example, 7 with a maximum of 15 gives about 0.467.
                    val max = getVolumeMax()
                    mPetralexOpts.setSysVolume(it.toDouble() / max)
                    DectoneNdk.getInstance().updatePetralexOpts(mPetralexOpts)
                }
            })
        }

        // Fires on any change to the device list and ignores the value. The recorder is stopped
        // only if it was already created.
        DeviceManager.getInstance().setDevicesObserver(null, Observer {
            mDectoneRecorder?.stopRecorder()
            DectoneNdk.getInstance().stopProfile()
            releaseResources()
        })
    }

}

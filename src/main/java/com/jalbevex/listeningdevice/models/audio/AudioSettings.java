/*
 * Keeps a single process-wide instance that tracks the music stream volume and a chosen audio API
 * value as LiveData. Its constructor runs when the class is first initialised: it registers a
 * receiver for volume-change broadcasts, reads the stream's maximum and current volume, and starts
 * the API value at API_UNDEFINED. setVolume writes to the system stream, and the receiver later
 * updates the observed value when the broadcast arrives. The class also requests and abandons
 * audio focus with itself as listener, and on focus loss it calls into MediaManager.
 */
package com.jalbevex.listeningdevice.models.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.models.ndk.MediaManager;

/***
 * This class stores current audio settings to adjust volume and playing conditions
 */
public class AudioSettings implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Values stored by setApi and returned by getApi. API_UNDEFINED is the starting value.
     */
    public static final int API_AAUDIO = 0;
    public static final int API_OPENSLES = 1;
    public static final int API_UNDEFINED = 2;


    private static final String TAG = "AudioSettings";

    /**
     * Created eagerly when the class is initialised, so App's context must be available before
     * this class is first touched.
     */
    private static final AudioSettings sAudioSettings = new AudioSettings();

    private final MutableLiveData<Integer> mVolumeCurrent;
    private final MutableLiveData<Integer> mApiCurrent;

    /**
     * Read once in the constructor and never refreshed afterwards.
     */
    private final int mVolumeMax;

    private AudioSettings(){
        mVolumeCurrent = new MutableLiveData<>();
        mApiCurrent = new MutableLiveData<>();

        //Register to volume changes
        IntentFilter intentFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        BroadcastReceiver volumeSeekbarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a stream type defaults to 1, which differs from
                // STREAM_MUSIC, so it is ignored.
                int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 1);
                if(stream == AudioManager.STREAM_MUSIC) {
                    int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                    // Skips broadcasts that repeat the current value, so observers hear only real
                    // changes. The unboxing relies on the constructor having set an initial value.
                    if(mVolumeCurrent.getValue() == newVolume){
                        return;
                    }
                    // setValue needs the main thread, and a receiver registered without a handler
                    // runs there.
                    mVolumeCurrent.setValue(newVolume);
                    Log.d(TAG, "Volume = " + newVolume);
                }
            }
        };

        Context appContext = App.Companion.getContext();
        // The receiver is held only in a local variable, so nothing in this class can unregister
        // it later.
        appContext.registerReceiver(volumeSeekbarReceiver, intentFilter);
        AudioManager am = (AudioManager) appContext.
                getSystemService(Context.AUDIO_SERVICE);
        mVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolumeCurrent.setValue(am.getStreamVolume(AudioManager.STREAM_MUSIC));

        mApiCurrent.setValue(API_UNDEFINED);
    }

    public static AudioSettings getInstance(){
        return sAudioSettings;
    }

    public int getVolumeMax(){
        return mVolumeMax;
    }

    /**
     * Compares the broadcast-driven value against the maximum read at construction.
     */
    public boolean isVolumeMax(){
        return mVolumeCurrent.getValue() == mVolumeMax;
    }

    public void setVolumeMax(){
        setVolume(mVolumeMax);
    }

    public int getVolumeCurrent(){
        return mVolumeCurrent.getValue();
    }

    /**
     * Changes only the system stream. mVolumeCurrent follows later through the volume-change
     * broadcast, not from this call.
     */
    public void setVolume(int value) {
        AudioManager manager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Flags of 0 mean no volume UI is shown and no sound is played.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    /** Use {@link #API_OPENSLES} or {@link #API_AAUDIO} */
    public void setApi(int api){
        mApiCurrent.setValue(api);
    }

    /**
     * Never null, since the constructor sets a value and setApi only takes a primitive int.
     */
    public int getApi(){
        return mApiCurrent.getValue();
    }

    /**
     * A null owner adds a permanent observer that stays until removeObserverVolume is called.
     * Otherwise LiveData drops it when the owner is destroyed.
     */
    public void setVolumeObserver(LifecycleOwner owner, Observer<Integer> observer){
        if(owner == null){
            mVolumeCurrent.observeForever(observer);
        }else {
            mVolumeCurrent.observe(owner, observer);
        }
    }

    /**
     * Same owner rule as setVolumeObserver, applied to the API value.
     */
    public void setApiObserver(LifecycleOwner owner, Observer<Integer> observer){
        if(owner == null){
            mApiCurrent.observeForever(observer);
        }else {
            mApiCurrent.observe(owner, observer);
        }
    }

    public void removeObserverVolume(Observer<Integer> observer){
        mVolumeCurrent.removeObserver(observer);
    }

    public void removeObserverApi(Observer<Integer> observer){
        mApiCurrent.removeObserver(observer);
    }

    public int requestAudioFocus(){
        AudioManager manager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Uses the stream-based request with this object as listener, so changes arrive in
        // onAudioFocusChange. It returns AudioManager's result code.
        return manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonAudioFocus(){
        AudioManager manager = (AudioManager) App.Companion.getContext().getSystemService(Context.AUDIO_SERVICE);
        manager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // AUDIOFOCUS_LOSS or code 0 stops the profile and notifies MediaManager.
        // AUDIOFOCUS_LOSS_TRANSIENT only notifies MediaManager.
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS ||
            focusChange == 0){
            MediaManager.INSTANCE.getDectoneEffect().stopProfile();
            MediaManager.INSTANCE.onAudioFocusLost();
        }else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
            MediaManager.INSTANCE.onAudioFocusLost();
        }
    }
}

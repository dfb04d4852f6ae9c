/*
 * Holds the current profile's audio and test settings in one shared instance. Each stored value is
 * loaded from the default SharedPreferences when the class is first used, and its setter writes it
 * back. Each value lives in a MutableLiveData, so a setter updates memory, notifies observers
 * added through the matching set...Observer method, then saves with an asynchronous apply.
 * Compression type and denoiser level each keep two views: the user's choice in plain GUI fields,
 * and a value derived from it in LiveData, read by the get...NDK methods and recomputed by the
 * auto and flag switches. Most setters call setValue, which LiveData allows only on the main
 * thread.
 */
package com.jalbevex.listeningdevice.models.profile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.App;
import com.jalbevex.listeningdevice.utils.APIKt;

/**
 * Purpose: Class ProfileSettings store properties from current profile
 */
public class ProfileSettings
{
	private static final String TAG = "ProfileSettings";
	/**
	 * Created eagerly when the class is loaded, so App.Companion.getContext() must already return
	 * a context by the first call to getInstance.
	 */
	private static final ProfileSettings sProfileSettings = new ProfileSettings();
	/**
	 * Every key below is read and written here. A renamed key string loses the stored value and
	 * falls back to the constructor's default.
	 */
	private final SharedPreferences mSP = PreferenceManager.getDefaultSharedPreferences(App.Companion.getContext());

	private String mUuidLastProfile;
	/**
	 * The constructor sets every one of these and all setters pass primitives, so getValue is
	 * never null and the getters' unboxing cannot throw.
	 */
	private final MutableLiveData<Integer> mFormulaType = new MutableLiveData<>();
	private final MutableLiveData<Integer> mCompressionType = new MutableLiveData<>();
	private final MutableLiveData<Double> mBass = new MutableLiveData<>();
	private final MutableLiveData<Double> mTreb = new MutableLiveData<>();
	private final MutableLiveData<Double> mBalance = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mAFS = new MutableLiveData<>();
	private final MutableLiveData<Integer> mDenoiser = new MutableLiveData<>();
	private final MutableLiveData<Double> mOutputGain = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mOVS = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mRS = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mAdvancedTest = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mDynamicTresholds = new MutableLiveData<>();
	private final MutableLiveData<Boolean> mFreqCompression = new MutableLiveData<>();

	// Special for GUI
	private int mCompressionTypeGUI;
	/**
	 * While true, the derived compression value stays at APIKt.AUTO whatever mCompressionTypeGUI
	 * holds.
	 */
	private boolean mCompressionTypeAutoGUI;
	/**
	 * User-chosen denoiser level and on/off switch; mDenoiser holds the level only while the flag
	 * is on, else 0.
	 */
	private int mDenoiserValueGUI;
	private boolean mDenoiserFlagGUI;

	/**
	 * Only in memory: not saved to preferences and not observable, so it reads false after every
	 * process start until setMicIsHeadset is called.
	 */
	private boolean mIsMicHeadset = false;

	private ProfileSettings()
	{
		// Each get call must use the same type as the setter for that key, because
		// SharedPreferences throws ClassCastException on a type mismatch.
		mUuidLastProfile = mSP.getString("SP Uuid Last Profile", "");
		mFormulaType.setValue(mSP.getInt("SP Formula Type", 1));
		// Only the GUI choice and the auto switch are stored; the derived NDK value is rebuilt
		// from them on each start.
		mCompressionTypeGUI = mSP.getInt("SP Compression Type", 2);
		mCompressionTypeAutoGUI = mSP.getBoolean("SP Compression Auto", false);
		// 4 is the compression type used in auto mode
		mCompressionType.setValue(mCompressionTypeAutoGUI ? APIKt.AUTO : mCompressionTypeGUI);
		mAFS.setValue(mSP.getBoolean("SP AFS", true));
		mOVS.setValue(mSP.getBoolean("SP Own Voice", false));
		mRS.setValue(mSP.getBoolean("SP RS", false));
		mBass.setValue((double) mSP.getFloat("SP Bass", 0));
		mTreb.setValue((double) mSP.getFloat("SP Treb", 0));
		mBalance.setValue((double) mSP.getFloat("SP Balance", 0));
		mDenoiserValueGUI = mSP.getInt("SP Denoiser Value", 3);
		mDenoiserFlagGUI = mSP.getBoolean("SP Denoiser Flag", false);
		// With the defaults (level 3, flag false) the GUI shows level 3 while mDenoiser starts at
		// 0.
		mDenoiser.setValue(mDenoiserFlagGUI ? mDenoiserValueGUI : 0);
		mOutputGain.setValue((double) mSP.getFloat("SP Output Gain", 0.5f));
		mAdvancedTest.setValue(mSP.getBoolean("SP Advanced Test", true));
		mDynamicTresholds.setValue(mSP.getBoolean("Shared Preference Dynamic Tresholds", false));
		mFreqCompression.setValue(mSP.getBoolean("Shared Preference Frequency Compression", false));
	}

	public static ProfileSettings getInstance()
	{
		return sProfileSettings;
	}

	public String getUuidLastProfile()
	{
		return mUuidLastProfile;
	}

	public void setUuidLastProfile(String uuid)
	{
		mUuidLastProfile = uuid;
		mSP.edit().putString("SP Uuid Last Profile", uuid).apply();
	}

	public int getFormulaType()
	{
		// Returns the latest value set; after setOVS-style postValue calls the new value appears
		// only once the main thread runs the post.
		return mFormulaType.getValue();
	}

	public void setFormulaType(int formula)
	{
		mFormulaType.setValue(formula);
		// apply writes to disk in the background, but later reads through the same
		// SharedPreferences already see the new value.
		mSP.edit().putInt("SP Formula Type", formula).apply();
	}

	public void setFormulaTypeObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Integer> observer)
	{
		// A null owner means observeForever, which keeps the observer until it is removed
		// explicitly. With an owner, LiveData removes it when the owner is destroyed. Either way
		// the observer gets the current value once it becomes active.
		if (owner == null)
			mFormulaType.observeForever(observer);
		else
			mFormulaType.observe(owner, observer);
	}

	public int getCompressionTypeGUI()
	{
		return mCompressionTypeGUI;
	}

	/**
	 * The value sent to native code: APIKt.AUTO while auto is on, else the GUI type.
	 */
	public int getCompressionTypeNDK()
	{
		return mCompressionType.getValue();
	}

	public void setCompressionType(int compressionType)
	{
		mCompressionTypeGUI = compressionType;
		// While auto mode is on the NDK keeps type 4; the chosen type waits until it is turned off.
		mCompressionType.setValue(mCompressionTypeAutoGUI ? APIKt.AUTO : compressionType);
		// The raw choice is saved even in auto mode, so after a restart with auto off the NDK gets
		// this type back.
		mSP.edit().putInt("SP Compression Type", compressionType).apply();
	}

	public boolean getCompressionAuto()
	{
		return mCompressionTypeAutoGUI;
	}

	public void setCompressionAuto(boolean auto)
	{
		mCompressionTypeAutoGUI = auto;
		// Example: GUI type 2 and auto switched on gives APIKt.AUTO to observers; switching auto
		// off sends 2 again without the user picking it.
		if (auto)
			mCompressionType.setValue(APIKt.AUTO);
		else
			mCompressionType.setValue(mCompressionTypeGUI);
		mSP.edit().putBoolean("SP Compression Auto", mCompressionTypeAutoGUI).apply();
	}

	public void setCompressionTypeObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Integer> observer)
	{
		if (owner == null)
			mCompressionType.observeForever(observer);
		else
			mCompressionType.observe(owner, observer);
	}

	public double getBass()
	{
		return mBass.getValue();
	}

	public void setBass(double bass)
	{
		// Bass, treble and balance all accept only -1.0 to 1.0 inclusive; outside values throw
		// before anything is changed or saved.
		if (bass > 1.0 || bass < -1.0)
			throw new IllegalArgumentException();

		mBass.setValue(bass);
		// Stored as float, so the value read after a restart can differ slightly: 0.1 comes back
		// as 0.10000000149011612.
		mSP.edit().putFloat("SP Bass", (float) bass).apply();
	}

	public void setBassObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Double> observer)
	{
		if (owner == null)
			mBass.observeForever(observer);
		else
			mBass.observe(owner, observer);
	}

	public double getTreb()
	{
		return mTreb.getValue();
	}

	public void setTreb(double treb)
	{
		if (treb > 1.0 || treb < -1.0)
			throw new IllegalArgumentException();

		mTreb.setValue(treb);
		mSP.edit().putFloat("SP Treb", (float) treb).apply();
	}

	public void setTrebObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Double> observer)
	{
		if (owner == null)
			mTreb.observeForever(observer);
		else
			mTreb.observe(owner, observer);
	}

	public double getBalance()
	{
		return mBalance.getValue();
	}

	public void setBalance(double balance)
	{
		if (balance > 1.0 || balance < -1.0)
			throw new IllegalArgumentException();

		mBalance.setValue(balance);
		mSP.edit().putFloat("SP Balance", (float) balance).apply();
	}

	public void setBalanceObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Double> observer)
	{
		if (owner == null)
			mBalance.observeForever(observer);
		else
			mBalance.observe(owner, observer);
	}

	public boolean getAFS()
	{
		return mAFS.getValue();
	}

	public void setAFS(boolean afs)
	{
		mAFS.setValue(afs);
		mSP.edit().putBoolean("SP AFS", afs).apply();
	}

	public void setAFSObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Boolean> observer)
	{
		if (owner == null)
			mAFS.observeForever(observer);
		else
			mAFS.observe(owner, observer);
	}

	public int getDenoiserGUI()
	{
		return mDenoiserValueGUI;
	}

	public int getDenoiserNDK()
	{
		return mDenoiser.getValue();
	}

	/**
	 * Also updates the GUI level, so a later setDenoiserFlag(true) sends this level again. While
	 * the flag is off the NDK keeps level 0.
	 */
	public void setDenoiser(int level)
	{
		// Example: flag off, setDenoiser(5) leaves observers at 0 but saves 5; a later
		// setDenoiserFlag(true) then sends 5.
		mDenoiser.setValue(mDenoiserFlagGUI ? level : 0);
		mDenoiserValueGUI = level;
		mSP.edit().putInt("SP Denoiser Value", level).apply();
	}

	public boolean getDenoiserFlagGUI()
	{
		return mDenoiserFlagGUI;
	}

	public void setDenoiserFlag(boolean flag)
	{
		mDenoiserFlagGUI = flag;
		// Switching off sends 0 but keeps mDenoiserValueGUI, so switching on again restores the
		// last chosen level.
		if (!flag)
			mDenoiser.setValue(0);
		else
			mDenoiser.setValue(mDenoiserValueGUI);
		mSP.edit().putBoolean("SP Denoiser Flag", flag).apply();
	}

	public void setDenoiserObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Integer> observer)
	{
		if (owner == null)
			mDenoiser.observeForever(observer);
		else
			mDenoiser.observe(owner, observer);
	}

	public double getOutputGain()
	{
		return mOutputGain.getValue();
	}

	/**
	 * Unlike bass, treble and balance there is no range check; the argument is returned unchanged.
	 */
	public double setOutputGain(double gain)
	{
		mOutputGain.setValue(gain);
		mSP.edit().putFloat("SP Output Gain", (float) gain).apply();
		return gain;
	}

	public void setOutputGainObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Double> observer)
	{
		if (owner == null)
			mOutputGain.observeForever(observer);
		else
			mOutputGain.observe(owner, observer);
	}

	public boolean getOVS()
	{
		return mOVS.getValue();
	}

	public void setOVS(boolean ovs)
	{
		// postValue, unlike the other setters, may be called from any thread. Observers and getOVS
		// see the new value only after the main thread processes it, while the preference is saved
		// at once.
		mOVS.postValue(ovs);
		mSP.edit().putBoolean("SP Own Voice", ovs).apply();
	}

	public void setOVSObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Boolean> observer)
	{
		if (owner == null)
			mOVS.observeForever(observer);
		else
			mOVS.observe(owner, observer);
	}

	public boolean getRS()
	{
		return mRS.getValue();
	}

	public void setRS(boolean rs)
	{
		mRS.setValue(rs);
		mSP.edit().putBoolean("SP RS", rs).apply();
	}

	public void setRSObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Boolean> observer)
	{
		if (owner == null)
			mRS.observeForever(observer);
		else
			mRS.observe(owner, observer);
	}

	public boolean isMicHeadset()
	{
		return mIsMicHeadset;
	}

	public void setMicIsHeadset(boolean state)
	{
		// Only updates the field; no observer is notified and nothing is saved.
		mIsMicHeadset = state;
	}

	public boolean getAdvancedTest()
	{
		return mAdvancedTest.getValue();
	}

	public void setAdvancedTest(boolean advancedTest)
	{
		mAdvancedTest.setValue(advancedTest);
		mSP.edit().putBoolean("SP Advanced Test", advancedTest).apply();
	}

	public void setDynamicTresholds(boolean tresholds)
	{
		mDynamicTresholds.setValue(tresholds);
		// This key and the frequency compression key use a different prefix from the others; the
		// constructor reads the same strings.
		mSP.edit().putBoolean("Shared Preference Dynamic Tresholds", tresholds).apply();
	}

	public boolean getDynamicTresholds()
	{
		return mDynamicTresholds.getValue();
	}

	public void setDynamicTresholdsObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Boolean> observer)
	{
		if (owner == null)
			mDynamicTresholds.observeForever(observer);
		else
			mDynamicTresholds.observe(owner, observer);
	}

	public void setFreqCompression(boolean mode) {
		mFreqCompression.setValue(mode);
		mSP.edit().putBoolean("Shared Preference Frequency Compression", mode).apply();
	}

	public boolean getFreqCompression() {
		return mFreqCompression.getValue();
	}

	public void setFreqCompressionObserver(@Nullable LifecycleOwner owner, @NonNull Observer<Boolean> observer) {
		if (owner == null)
			mFreqCompression.observeForever(observer);
		else
			mFreqCompression.observe(owner, observer);
	}
}

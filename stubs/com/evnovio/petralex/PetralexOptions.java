// Stand-in for the maker's native hearing-aid engine (microphone capture, hearing-aid processing,
// playback and recording), which no registry serves. Only the members the app calls are here.

package com.evnovio.petralex;

/**
 * The engine's option set. It holds what the
 * callers set; Petralex2Bridge reads the output gain and the balance when it processes a buffer.
 * Some setters come in two forms because the Kotlin callers pass Int or Float where the Java
 * callers pass double.
 */
public class PetralexOptions {
    private double[] mLeft;
    private double[] mRight;
    private double[] mLeftDectone;
    private double[] mRightDectone;
    private double mBass;
    private double mTreb;
    private int mCompression;
    private int mFormula;
    private double mNoiseReduction;
    private boolean mAfc;
    private double mOutputGain;
    private double mBalance;
    private int mTestedEars;
    private boolean mOvs;
    private boolean mRs;
    private boolean mMicType;
    private double mSysVolume;
    private boolean mCompressionFreq;
    private boolean mDynamicThreshold;

    private PetralexOptions() {
    }

    /**
     * Flat profiles (0 for each of the eight frequencies), unity output gain and system volume,
     * centred balance, both ears tested (2), everything else off or 0.
     */
    public static PetralexOptions createWithDefaults() {
        PetralexOptions options = new PetralexOptions();
        options.mLeft = new double[C.FREQUENCIES.length];
        options.mRight = new double[C.FREQUENCIES.length];
        options.mLeftDectone = new double[C.FREQUENCIES.length];
        options.mRightDectone = new double[C.FREQUENCIES.length];
        options.mOutputGain = 1.0;
        options.mSysVolume = 1.0;
        options.mTestedEars = 2;
        return options;
    }

    public void setProfile(double[] left, double[] right, double[] leftDectone, double[] rightDectone) {
        mLeft = left;
        mRight = right;
        mLeftDectone = leftDectone;
        mRightDectone = rightDectone;
    }

    public void setBass(double bass) {
        mBass = bass;
    }

    public void setTreb(double treb) {
        mTreb = treb;
    }

    public void setCompression(int compression) {
        mCompression = compression;
    }

    public void setFormula(int formula) {
        mFormula = formula;
    }

    public void setNoiseReduction(double noiseReduction) {
        mNoiseReduction = noiseReduction;
    }

    public void setNoiseReduction(float noiseReduction) {
        mNoiseReduction = noiseReduction;
    }

    public void setAfc(boolean afc) {
        mAfc = afc;
    }

    public void setOutputGain(double outputGain) {
        mOutputGain = outputGain;
    }

    /**
     * -1 is fully left, 0 centred, 1 fully right.
     */
    public void setBalance(double balance) {
        mBalance = balance;
    }

    /**
     * 0 left only, 1 right only, 2 both.
     */
    public void setTestedEars(int testedEars) {
        mTestedEars = testedEars;
    }

    public void setOvs(boolean ovs) {
        mOvs = ovs;
    }

    public void setRs(boolean rs) {
        mRs = rs;
    }

    public void setMicType(boolean micType) {
        mMicType = micType;
    }

    /**
     * The current system volume as a fraction of the maximum.
     */
    public void setSysVolume(double sysVolume) {
        mSysVolume = sysVolume;
    }

    public void setCompressionFreq(boolean compressionFreq) {
        mCompressionFreq = compressionFreq;
    }

    public void setDynamicThreshold(boolean dynamicThreshold) {
        mDynamicThreshold = dynamicThreshold;
    }

    double getOutputGain() {
        return mOutputGain;
    }

    double getBalance() {
        return mBalance;
    }
}

/*
 * Turns mono blocks of 256 samples into interleaved stereo blocks of 512 samples. configure must
 * run first with a mono Format: it switches that Format to two channels and sets up a processor
 * taken from MediaManager. When active, each process call rebuilds the shared options from the
 * current profile, ProfileSettings and the music volume, then hands the block to that processor.
 * When inactive, it copies each input sample into both channels instead.
 */
package com.jalbevex.listeningdevice.media.recorder.processors;

import com.jalbevex.listeningdevice.media.interfaces.IDectoneProcessor;
import com.jalbevex.listeningdevice.models.audio.AudioSettings;
import com.jalbevex.listeningdevice.models.ndk.MediaManager;
import com.jalbevex.listeningdevice.models.profile.Profile;
import com.jalbevex.listeningdevice.models.profile.ProfileSettings;
import com.jalbevex.listeningdevice.utils.APIKt;
import com.evnovio.petralex.PetralexOptions;
import com.evnovio.player.Format;
import com.evnovio.player.audioprocessors.ISoundProcessor;

import java.util.Objects;

public class DectoneProcessor implements ISoundProcessor {

    // output values
    private static final int FRAMES_COUNT = 256;
    /**
     * Two interleaved samples per frame, so 256 frames give 512 shorts, with left at even indexes
     * and right at odd ones.
     */
    private static final int STEREO_SAMPLES_COUNT = FRAMES_COUNT * 2;
    private static final int DEFAULT_SAMPLE_RATE = 44100;

    // internal values
    private boolean mIsActive;
    /**
     * Replaced in configure by a fresh processor from MediaManager, which is then set up for the
     * format's sample rate.
     */
    private IDectoneProcessor mProcessor;
    /**
     * One options object is reused: updatedOptions overwrites its fields before each call rather
     * than building a new one.
     */
    private final PetralexOptions mOptions;
    private final ProfileSettings mSettings;
    private Profile mProfile;
    private Format mFormat;


    public DectoneProcessor() {
        mProfile = Profile.getDefaultProfile35();
        mIsActive = true;
        mProcessor = MediaManager.INSTANCE.getDectoneProcessor();
        mSettings = ProfileSettings.getInstance();
        mOptions = PetralexOptions.createWithDefaults();
    }

    @Override
    public short[] process(short[] input, Format format) {
        // Any block size other than 256 throws before processing, so callers must feed exactly 256
        // mono samples per call.
        if (input.length != FRAMES_COUNT) {
            throw new IllegalStateException("Buffer must be " + FRAMES_COUNT
                    + ", but equal " + input.length);
        }

        short[] result;
        if  (mIsActive) {
            result = internalProcess(input);

            Objects.requireNonNull(result);
            // The processor must hand back interleaved stereo, and a result of any other length
            // throws rather than being passed on.
            if (result.length != STEREO_SAMPLES_COUNT) {
                throw new IllegalStateException("Assume stereo with " + STEREO_SAMPLES_COUNT
                        + " samples but passed " + result.length);
            }
        }
        else {
            // duplicate mono input into both stereo channels
            result = new short[STEREO_SAMPLES_COUNT];
            // Sample i lands at indexes 2i and 2i+1, so input [a, b] becomes [a, a, b, b].
            for (int i = 0; i < FRAMES_COUNT; i++) {
                result[i*2] = input[i];
                result[i*2+1] = input[i];
            }
        }

        return result;
    }

    @Override
    public Format configure(Format format) {
        // expects mono input Format, sets up stereo output Format
        mFormat = format;
        // Only mono is accepted. The same Format object is then changed to two channels and
        // returned, so the caller's object changes too.
        if (mFormat.getChannelCount() != 1) {
            throw new IllegalStateException("Wrong channel count " + mFormat.getChannelCount());
        }

        mFormat.setChannelCount(2);

        mProcessor = MediaManager.INSTANCE.getDectoneProcessor();
        mProcessor.configure(mFormat.getSampleRate(), 1);
        return mFormat;
    }

    @Override
    public Format getFormat() {
        return mFormat;
    }

    /**
     * Restores the default profile and, if configure has run, sets the shared Format back to 44100
     * Hz mono; the processor and options stay as they are.
     */
    public void reset() {
        mProfile = Profile.getDefaultProfile35();
        if (mFormat != null) {
            mFormat.setSampleRate(DEFAULT_SAMPLE_RATE);
            mFormat.setChannelCount(1);
        }
    }

    /**
     * Pushes the new profile into the options at once, although each active process call rebuilds
     * them again anyway.
     */
    public void setProfile(Profile profile) {
        mProfile = profile;
        updatedOptions();
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public Profile getProfile() {
        return mProfile;
    }

    private short[] internalProcess(short[] data) {
        return mProcessor.process(data, updatedOptions());
    }

    /**
     * Noise reduction is the ProfileSettings value times 0.25, so a setting of 4 gives 1.0. The
     * tested ear is converted to an int through APIKt.
     */
    private PetralexOptions updatedOptions() {
        mOptions.setProfile(mProfile.getLeft(), mProfile.getRight(), mProfile.getLeftDectone(),
                mProfile.getRightDectone());
        mOptions.setBass(mSettings.getBass());
        mOptions.setTreb(mSettings.getTreb());
        mOptions.setNoiseReduction(mSettings.getDenoiserNDK() * 0.25);
        mOptions.setCompression(mSettings.getCompressionTypeNDK());
        mOptions.setFormula(mSettings.getFormulaType());
        mOptions.setAfc(mSettings.getAFS());
        mOptions.setOutputGain(mSettings.getOutputGain());
        mOptions.setBalance(mSettings.getBalance());
        mOptions.setTestedEars(APIKt.earIntFrom(mProfile.getTestEar()));
        mOptions.setSysVolume(volumeCurrent());
        return mOptions;
    }

    /**
     * Volume as a fraction of the maximum: current 9 with max 15 gives 0.6. The double cast keeps
     * integer division from truncating it to 0.
     */
    private double volumeCurrent() {
        int max = AudioSettings.getInstance().getVolumeMax();
        return AudioSettings.getInstance().getVolumeCurrent() / (double)max;
    }
}

/*
 * Holds one profile: per-frequency double arrays for the left and right ears, optional second
 * arrays ("Dectone") guarded by a flag, and metadata such as uuid, name, icon number, creation
 * time in seconds and a device label. Instances come from createNewProfile for fresh input, from
 * createLoadedProfile for data that ProfileManager parsed from disk, from the fixed default
 * factories, from clone, or from a Parcel. The new and loaded paths set an ear's arrays only when
 * testedEars includes that ear, so the other ear's arrays stay null. addDectoneValues later fills
 * the second arrays by the same rule. Arrays are copied on the way in, but the getters hand out
 * the stored arrays themselves.
 */
package com.jalbevex.listeningdevice.models.profile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalbevex.listeningdevice.models.devices.DeviceManager;
import com.jalbevex.listeningdevice.utils.APIKt;

import java.util.Arrays;
import java.util.UUID;

public class Profile implements Parcelable, Comparable<Profile> {
    private static final boolean SHOW_LOG = false;
    private final static String TAG = "Profile";
    public final static String NAME_HEADSET = "HeadSet Name";
    public final static String NAME_BLUETOOTH = "Bluetooth Name";
    public final static String NAME_PARTNER = "Partner Name";

    /**
     * Index i pairs with APIKt.getFrequencies()[i] when ProfileManager writes the file; null for
     * an ear outside testedEars.
     */
    private double[] left;
    private double[] right;
    /**
     * Null until addDectoneValues succeeds or a loaded file has three-field lines, and then only
     * for the tested ears.
     */
    private double[] leftDectone;
    private double[] rightDectone;
    private TestedEars testedEars;
    /**
     * True only after the second arrays exist for every tested ear; ProfileManager uses it to
     * choose between two-field and three-field lines.
     */
    private boolean flagDectone;
    private String uuid;
    private String name;
    private int imageNumber;
    private long dateCreate;  // unix epoch, s
    private String deviceName;


    //////////////////////// PARCELABLE ///////////////////////////////
    protected Profile(Parcel in) {
        // createDoubleArray returns null when writeDoubleArray was given null, so the null arrays
        // of one-ear profiles survive the round trip.
        left = in.createDoubleArray();
        right = in.createDoubleArray();
        leftDectone = in.createDoubleArray();
        rightDectone = in.createDoubleArray();
        testedEars = (TestedEars) in.readSerializable();
        // The boolean travels as a byte, 1 for true and 0 for false.
        flagDectone = in.readByte() != 0;
        uuid = in.readString();
        name = in.readString();
        imageNumber = in.readInt();
        dateCreate = in.readLong();
        deviceName = in.readString();
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDoubleArray(left);
        dest.writeDoubleArray(right);
        dest.writeDoubleArray(leftDectone);
        dest.writeDoubleArray(rightDectone);
        dest.writeSerializable(testedEars);
        dest.writeByte((byte) (flagDectone ? 1 : 0));
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(imageNumber);
        dest.writeLong(dateCreate);
        dest.writeString(deviceName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild Profile objects and arrays from a Parcel.
     */
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
    //////////////////////////////////////////////////////////////////////


    public enum TestedEars {
        ONLY_LEFT, ONLY_RIGHT, BOTH
    }


    /**
     * Only the static factories and clone can create instances; each one fills the fields itself.
     */
    private Profile() {
    }



    /**
     * Input for createNewProfile; the arrays are pre-sized to the frequency count, but a caller
     * that replaces them must keep that length or validation fails.
     */
    public static class ModelNew {
        public double[] left = new double[APIKt.getFrequencies().length];
        public double[] right = new double[APIKt.getFrequencies().length];
        public TestedEars testedEars;
        public String name;
        public int imageNumber;
    }


    /**
     * Filled line by line by ProfileManager.loadProfileFromDisk; the second arrays are
     * pre-allocated so entries can be written as lines arrive, and any entry a file omits stays
     * 0.0.
     */
    static class ModelLoaded extends ModelNew {
        double[] leftDectone = new double[APIKt.getFrequencies().length];
        double[] rightDectone = new double[APIKt.getFrequencies().length];
        boolean flagDectone = false;
        String uuid;
        long dateCreate;
        String deviceName;
    }



    /**
     * Arrays are validated and copied first, so bad input throws IllegalArgumentException before
     * any other field is set. The profile then gets a random uuid, the Dectone flag off, and the
     * time in whole seconds (12,345 ms becomes 12).
     */
    public static Profile createNewProfile(ModelNew model) {
        Profile profile = new Profile();

        profile.validateLowLimits(model);
        profile.testedEars = model.testedEars;
        profile.flagDectone = false;
        profile.uuid = UUID.randomUUID().toString();
        profile.name = model.name;
        profile.imageNumber = model.imageNumber;
        profile.dateCreate = System.currentTimeMillis() / 1000;  // WARNING!!!: Данные поля имеет даты unix epoch

        // The phone and wired-headset devices share NAME_HEADSET; both Bluetooth devices share
        // NAME_BLUETOOTH.
        switch (DeviceManager.getInstance().getCurrentDevice()) {
            case DeviceManager.DEVICE_PHONE:
            case DeviceManager.DEVICE_HEADSET:
                profile.deviceName = NAME_HEADSET;
                break;
            case DeviceManager.DEVICE_BLUETOOTH_PHONE:
            case DeviceManager.DEVICE_BLUETOOTH_HEADSET:
                profile.deviceName = NAME_BLUETOOTH;
                break;
        }

        // With SHOW_LOG false this logs nothing.
        Profile.printProfile(profile, SHOW_LOG);
        return profile;
    }


    /**
     * Returns null for a null model or a null testedEars. Otherwise it copies only the arrays of
     * tested ears, and copies the second arrays only when the flag is set.
     */
    static Profile createLoadedProfile(ModelLoaded model) {
        if (model == null)
            return null;

        Profile profile = new Profile();
        profile.testedEars = model.testedEars;
        profile.flagDectone = model.flagDectone;


        // Example: ONLY_RIGHT with the flag set clones right and rightDectone, and left stays null
        // even if model.left held parsed values.
        if (model.testedEars == TestedEars.BOTH) {
            profile.left = model.left.clone();
            profile.right = model.right.clone();
            if (model.flagDectone) {
                profile.leftDectone = model.leftDectone.clone();
                profile.rightDectone = model.rightDectone.clone();
            }
        } else if (model.testedEars == TestedEars.ONLY_LEFT) {
            profile.left = model.left.clone();
            if (model.flagDectone) {
                profile.leftDectone = model.leftDectone.clone();
            }
        } else if (model.testedEars == TestedEars.ONLY_RIGHT) {
            profile.right = model.right.clone();
            if (model.flagDectone) {
                profile.rightDectone = model.rightDectone.clone();
            }
        } else
            return null;

        profile.name = model.name;
        profile.uuid = model.uuid;
        profile.imageNumber = model.imageNumber;
        profile.dateCreate = model.dateCreate;
        profile.deviceName = model.deviceName;

        Profile.printProfile(profile, SHOW_LOG);
        return profile;
    }



    /**
     * Both ears get the same eight fixed values, and the fixed uuid gives this default the same
     * identity on every call. dateCreate is the call time, so its place in the newest-first order
     * depends on when it is built.
     */
    public static Profile getDefaultProfile35() {
        Profile profile = new Profile();

        profile.left = new double[]{-43.2, -55.8, -59.1, -71.2, -69.4, -70.1, -65.1, -72.2};
        profile.right = new double[]{-43.2, -55.8, -59.1, -71.2, -69.4, -70.1, -65.1, -72.2};
        profile.testedEars = TestedEars.BOTH;
        profile.flagDectone = false;
        profile.uuid = "102b57d4-6cad-40c2-8cef-b0fc4d4d630a";
        profile.name = "35-";
        profile.imageNumber = 1;
        profile.dateCreate = System.currentTimeMillis() / 1000;
        profile.deviceName = NAME_HEADSET;

        return profile;
    }


    public static Profile getDefaultProfile35_54() {
        Profile profile = new Profile();

        profile.left = new double[]{-40.1, -53.8, -59.0, -68.9, -66.3, -67.9, -59.3, -57.6};
        profile.right = new double[]{-40.1, -53.8, -59.0, -68.9, -66.3, -67.9, -59.3, -57.6};
        profile.testedEars = TestedEars.BOTH;
        profile.flagDectone = false;
        profile.uuid = "102b57d4-6cad-40c2-8cef-b0fc4d4d630b";
        profile.name = "35-55";
        profile.imageNumber = 2;
        profile.dateCreate = System.currentTimeMillis() / 1000;
        profile.deviceName = NAME_HEADSET;

        return profile;
    }


    public static Profile getDefaultProfile55() {
        Profile profile = new Profile();

        profile.left = new double[]{-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7};
        profile.right = new double[]{-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7};
        profile.testedEars = TestedEars.BOTH;
        profile.flagDectone = false;
        profile.uuid = "102b57d4-6cad-40c2-8cef-b0fc4d4d630c";
        profile.name = "55+";
        profile.imageNumber = 3;
        profile.dateCreate = System.currentTimeMillis() / 1000;
        profile.deviceName = NAME_HEADSET;

        return profile;
    }


    /**
     * Same arrays as getDefaultProfile55, but with its own uuid and name.
     */
    public static Profile getEmptyProfile() {
        Profile profile = new Profile();

        profile.left = new double[]{-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7};
        profile.right = new double[]{-30.2, -42.9, -45.4, -55.2, -49.1, -50.6, -32.3, -34.7};
        profile.testedEars = TestedEars.BOTH;
        profile.flagDectone = false;
        profile.uuid = "202b57d4-6cad-40c2-8cef-b0fc4d4d650c";
        profile.name = "empty profile";
        profile.imageNumber = 3;
        profile.dateCreate = System.currentTimeMillis() / 1000;
        profile.deviceName = NAME_HEADSET;

        return profile;
    }



    // Getters
    public double[] getLeft() {
        // Returns the stored array, not a copy, so a caller's writes change this profile; null for
        // an untested ear.
        return this.left;
    }

    public double[] getRight() {
        return this.right;
    }

    public double[] getLeftDectone() {
        return this.leftDectone;
    }

    public double[] getRightDectone() {
        return this.rightDectone;
    }

    public TestedEars getTestEar() {
        return this.testedEars;
    }

    public boolean getFlagDectone() {
        return this.flagDectone;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getName() {
        return this.name;
    }

    public int getImageNumber() {
        return this.imageNumber;
    }

    public long getDateCreate() {
        return this.dateCreate;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    // Setters
    public void setName(String name) {
        // No check here; uniqueness is enforced only when ProfileManager.putProfile calls
        // checkValidName.
        this.name = name;
    }

    public void setIconNumber(int imageNumber) {
        this.imageNumber = imageNumber;
    }


    /**
     * Copies the arrays of the tested ears and nulls the other side. Each array must be non-null
     * and exactly as long as APIKt.getFrequencies(). A null testedEars makes the switch throw
     * NullPointerException instead.
     */
    private void validateLowLimits(ModelNew model) {
        boolean successful = true;

        switch (model.testedEars) {
            case ONLY_LEFT:
                if (model.left != null && model.left.length == APIKt.getFrequencies().length) {
                    left = model.left.clone();
                    right = null;
                } else successful = false;
                break;

            case ONLY_RIGHT:
                if (model.right != null && model.right.length == APIKt.getFrequencies().length) {
                    left = null;
                    right = model.right.clone();
                } else successful = false;
                break;

            case BOTH:
                if (model.left != null && model.left.length == APIKt.getFrequencies().length
                        && model.right != null && model.right.length == APIKt.getFrequencies().length) {
                    left = model.left.clone();
                    right = model.right.clone();
                } else successful = false;
                break;
            default:
                successful = false;
                break;
        }

        // The message is the same for every failing case, so it does not say which ear was wrong.
        if (!successful)
            throw new IllegalArgumentException("Filed to create Low Limits arrays");
    }


    /**
     * Arguments for an untested ear are ignored. Example: with BOTH and right == null, nothing is
     * copied, the flag ends false and the method throws.
     */
    public void addDectoneValues(double[] left, double[] right) {
        // Clearing the flag first means a failed call leaves it false even after an earlier
        // success, though the earlier arrays stay in place.
        flagDectone = false;

        switch (testedEars) {
            case ONLY_LEFT:
                if (left != null && left.length == APIKt.getFrequencies().length) {
                    leftDectone = left.clone();
                    flagDectone = true;
                }
                break;
            case ONLY_RIGHT:
                if (right != null && right.length == APIKt.getFrequencies().length) {
                    rightDectone = right.clone();
                    flagDectone = true;
                }
                break;
            case BOTH:
                if (left != null && left.length == APIKt.getFrequencies().length
                        && right != null && right.length == APIKt.getFrequencies().length) {
                    leftDectone = left.clone();
                    rightDectone = right.clone();
                    flagDectone = true;
                }
                break;
            default:
                break;
        }

        if(!flagDectone)
            throw new IllegalArgumentException("Filed to create Dectone arrays");
    }


    // Newest profiles first
    @Override
    public int compareTo(Profile o) {
        // Explicit comparisons of the long values avoid the overflow that subtracting them and
        // casting to int could cause. Profiles created in the same second compare equal, and
        // Collections.sort, being stable, keeps their incoming order.
        if (this.dateCreate > o.dateCreate)
            return -1;

        if (this.dateCreate < o.dateCreate)
            return +1;

        return 0;
    }


    @Override
    public Profile clone() {
        // The arrays are copied, so a clone never shares arrays with its source; strings and the
        // enum can be shared because they are immutable.
        Profile profile = new Profile();
        profile.left = (this.left != null) ? this.left.clone() : null;
        profile.right = (this.right != null) ? this.right.clone() : null;
        profile.leftDectone = (this.leftDectone != null) ? this.leftDectone.clone() : null;
        profile.rightDectone = (this.rightDectone != null) ? this.rightDectone.clone() : null;
        profile.testedEars = this.testedEars;
        profile.flagDectone = this.flagDectone;
        profile.uuid = this.uuid;
        profile.name = this.name;
        profile.imageNumber = this.imageNumber;
        profile.dateCreate = this.dateCreate;
        profile.deviceName = this.deviceName;
        return profile;
    }



    /**
     * Logs every field at debug level only when showLog is true; both callers pass a SHOW_LOG
     * constant.
     */
    public static void printProfile(Profile profile, boolean showLog) {
        if(showLog) {
            Log.d(TAG, "============================ printProfile ===============================");
            Log.d(TAG, "left[]         = " + Arrays.toString(profile.left));
            Log.d(TAG, "right[]        = " + Arrays.toString(profile.right));
            Log.d(TAG, "leftDectone[]  = " + Arrays.toString(profile.leftDectone));
            Log.d(TAG, "rightDectone[] = " + Arrays.toString(profile.rightDectone));
            Log.d(TAG, "testedEars     = " + profile.getTestEar().name());
            Log.d(TAG, "flagDectone    = " + profile.flagDectone);
            Log.d(TAG, "name           = " + profile.getName());
            Log.d(TAG, "uuid           = " + profile.getUuid());
            Log.d(TAG, "imageNumber    = " + profile.getImageNumber());
            Log.d(TAG, "dateCreate     = " + profile.getDateCreate());
            Log.d(TAG, "deviceName     = " + profile.getDeviceName());
        }
    }
}

/*
 * Keeps every saved profile in memory, keyed by uuid, and mirrors each one to its own text file,
 * named by uuid plus ".ag.txt", in the app storage directory. The single instance is built when
 * the class is first used and loads all such files at once. After that, putProfile and
 * removeProfile change the map, write or delete the file, and set a LiveData value so that
 * observers registered through setUpdateObserver can refresh. Profiles cross this boundary as
 * clones in both directions, so callers never hold the stored objects.
 */
package com.jalbevex.listeningdevice.models.profile;

import androidx.annotation.IntDef;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.utils.APIKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ProfileManager {
    private static final boolean SHOW_LOG = false;
    private final static String TAG = "ProfileManager";
    /**
     * Built during class initialization; because its constructor calls MutableLiveData.setValue,
     * which must run on the main thread, the class must first be used on that thread.
     */
    private final static ProfileManager sProfileManager = new ProfileManager();


    public static final int FILTER_PROFILES_ALL = 0;
    public static final int FILTER_PROFILES_ONLY_BLUETOOTH = 1;
    public static final int FILTER_PROFILES_ONLY_HEADSET = 2;

    @IntDef({FILTER_PROFILES_ALL, FILTER_PROFILES_ONLY_BLUETOOTH, FILTER_PROFILES_ONLY_HEADSET})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FilterProfiles {

    }

    /**
     * Keyed by uuid, so putting a profile with an existing uuid replaces the old entry.
     */
    private final HashMap<String, Profile> mProfilesHashMap = new HashMap<>();
    /**
     * The value is always 0; LiveData still notifies active observers on each setValue, so the
     * call itself is the change signal.
     */
    private final MutableLiveData<Integer> mUpdateList = new MutableLiveData<>();



    private ProfileManager() {
        // Setting a value before anyone observes means each new observer gets one callback as soon
        // as it becomes active.
        mUpdateList.setValue(0);
        loadAllProfiles();
    }

    public static ProfileManager getInstance() {
        return sProfileManager;
    }

    /**
     * Same main-thread rule as setValue. A clone is stored so the caller's later edits don't reach
     * the map. The map changes and observers are told before the file is written, so a false
     * return leaves the profile in memory without a complete file.
     */
    public boolean putProfile(Profile profile) {
        // Проверяем на уникальность имени среди других профилей
        if(!checkValidName(profile))
            throw new IllegalArgumentException("Profile with same name");

        mProfilesHashMap.put(profile.getUuid(), profile.clone());
        mUpdateList.setValue(0);
        try {
            saveProfileToDisk(profile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Profile getProfileByUuid(String uuid) {
        // Returns a copy; edits take effect only after passing it back through putProfile.
        return mProfilesHashMap.get(uuid).clone();
    }

    /**
     * The map entry is removed and observers are told even when no file exists; the result is true
     * only if a file existed and was deleted.
     */
    public boolean removeProfile(String uuid) {
        mProfilesHashMap.remove(uuid);
        mUpdateList.setValue(0);

        File profileFile = new File(APIKt.getApplicationStorage() + "/" + uuid + ".ag.txt");
        if (profileFile.exists()) {
            return profileFile.delete();
        }
        return false;
    }

    /**
     * Copies, newest first by Profile.compareTo.
     */
    public List<Profile> getProfilesList() {
        ArrayList<Profile> profileArrayList = new ArrayList<>();
        for (Profile profile : mProfilesHashMap.values()) {
            profileArrayList.add(profile.clone());
        }
        Collections.sort(profileArrayList);
        return profileArrayList;
    }

    /**
     * A filter value that is none of the three constants matches nothing and returns an empty
     * list.
     */
    public List<Profile> getProfilesList(@FilterProfiles int profilesFilter) {
        ArrayList<Profile> profileArrayList = new ArrayList<>();
        for (Profile profile : mProfilesHashMap.values()) {
            if(profilesFilter == FILTER_PROFILES_ONLY_BLUETOOTH) {
                if(profile.getDeviceName().equals(Profile.NAME_BLUETOOTH)) {
                    profileArrayList.add(profile.clone());
                }
            } else if(profilesFilter == FILTER_PROFILES_ONLY_HEADSET) {
                if(profile.getDeviceName().equals(Profile.NAME_HEADSET)) {
                    profileArrayList.add(profile.clone());
                }
            } else if(profilesFilter == FILTER_PROFILES_ALL) {
                profileArrayList.add(profile.clone());
            }
        }
        Collections.sort(profileArrayList);
        return profileArrayList;
    }

    public boolean isProfilesEmpty() {
        return mProfilesHashMap.isEmpty();
    }
    public boolean isProfilesLimit() {
        // True as soon as one profile is stored.
        return (mProfilesHashMap.size() >= 1);
    }

    // Subscriber
    public void setUpdateObserver(LifecycleOwner lifecycleOwner, Observer<Integer> observer)  {
        // With a null owner the observer stays subscribed until removeUpdateObserver is called;
        // with an owner, LiveData drops it when that lifecycle is destroyed.
        if(lifecycleOwner == null) {
            mUpdateList.observeForever(observer);
        } else {
            mUpdateList.observe(lifecycleOwner, observer);
        }
    }
    public void removeUpdateObserver(Observer<Integer> observer)  {
        mUpdateList.removeObserver(observer);
    }



    /**
     * Tries "Profile1", "Profile2" and so on until one is free. Example: if other profiles use
     * "Profile1" and "Profile2", the third try sets "Profile3".
     */
    public void generateValidNameToProfile(Profile profile) {
        int count = 1;
        profile.setName("Profile" + count);

        while (!checkValidName(profile)) {
            count++;
            profile.setName("Profile" + count);
        }
    }


    /**
     * Null or empty names fail. The entry with the same uuid is skipped, so saving an edited
     * profile under its current name passes. The comparison is case-sensitive, so "Profile1" and
     * "profile1" can coexist.
     */
    public boolean checkValidName(Profile profile) {
        if (profile.getName() == null || profile.getName().length() == 0)
            return false;

        for (Profile prof : mProfilesHashMap.values()) {
            if (!prof.getUuid().equals(profile.getUuid()))
                if (prof.getName().equals(profile.getName()))
                    return false;
        }

        return true;
    }


    /**
     * The file layout is a line "L", then one line per frequency, then "R" and its lines, then "S"
     * and five metadata lines. The PrintWriter creates or truncates the file and throws an
     * IOException subclass if the file can't be opened.
     */
    private void saveProfileToDisk(Profile profile) throws IOException, NullPointerException {
        Profile.printProfile(profile, SHOW_LOG);

        Objects.requireNonNull(profile, "profile = null");

        PrintWriter writer = new PrintWriter(APIKt.getApplicationStorage() + "/" +
                profile.getUuid() + ".ag.txt", "UTF-8");

        writer.println("L");
        // For ONLY_RIGHT the L section stays empty, which is how the loader later counts zero left
        // lines and infers the tested ears.
        if(profile.getTestEar() != Profile.TestedEars.ONLY_RIGHT) {
            for (int i = 0; i < APIKt.getFrequencies().length; ++i) {
                if(profile.getFlagDectone()) {
                    // String.format uses the default locale, so the replace restores the decimal
                    // point: in a comma locale -43.2 formats as "-43,200000" and becomes
                    // "-43.200000".
                    writer.println(String.format("%.06f=%.06f=%.06f", APIKt.getFrequencies()[i], profile.getLeft()[i], profile.getLeftDectone()[i]).replace(",", "."));
                } else
                    writer.println(String.format("%.06f=%.06f", APIKt.getFrequencies()[i], profile.getLeft()[i]).replace(",", "."));
            }
        }

        writer.println("R");
        if(profile.getTestEar() != Profile.TestedEars.ONLY_LEFT) {
            for (int i = 0; i < APIKt.getFrequencies().length; ++i) {
                if(profile.getFlagDectone()) {
                    writer.println(String.format("%.06f=%.06f=%.06f", APIKt.getFrequencies()[i], profile.getRight()[i], profile.getRightDectone()[i]).replace(",", "."));
                } else
                    writer.println(String.format("%.06f=%.06f", APIKt.getFrequencies()[i], profile.getRight()[i]).replace(",", "."));
            }
        }

        // The order of these five lines must match the settings counter in loadProfileFromDisk.
        writer.println("S");
        writer.println(profile.getUuid());
        writer.println(profile.getName());
        writer.println(profile.getImageNumber());
        writer.println(profile.getDateCreate());
        writer.println(profile.getDeviceName());

        writer.close();
        // PrintWriter keeps write errors to itself; a failed write is reported like any other.
        if (writer.checkError())
            throw new IOException("Profile file not fully written");
    }


    /**
     * Returns null for any content that can't be parsed or that holds no complete ear section;
     * read errors are thrown as IOException.
     */
    private Profile loadProfileFromDisk(File file) throws IOException {
        Profile.ModelLoaded model = new Profile.ModelLoaded();
        BufferedReader reader = new BufferedReader(new FileReader(file));


        int leftCount = 0;
        int rightCount = 0;
        int settings = 0;
        // The stage starts at 1, so lines before any marker count as left values.
        int stage = 1; // 1 - L, 2 - R, 3 - S
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.equals("L")) {
                stage = 1;
                continue;
            }
            if (line.equals("R")) {
                stage = 2;
                continue;
            }
            if (line.equals("S")) {
                stage = 3;
                continue;
            }

            // Any parse failure ends the read with a null model: a bad number, a line without "=",
            // or more lines in a section than there are frequencies.
            try {
                switch (stage) {
                    case 1:
                        // Field 0, the frequency, is ignored; a line's position within its section
                        // gives the array index.
                        String[] stringsLeft = line.split("=");
                        // Maps the Unicode minus sign to the ASCII hyphen-minus so
                        // Double.parseDouble accepts it.
                        model.left[leftCount] = Double.parseDouble(stringsLeft[1].replaceAll("−", "-"));
                        // One three-field line is enough to set the flag; second-array entries
                        // from two-field lines stay 0.0.
                        if(stringsLeft.length == 3) {
                            model.leftDectone[leftCount] = Double.parseDouble(stringsLeft[2].replaceAll("−", "-"));
                            model.flagDectone = true;
                        }
                        ++leftCount;
                        break;
                    case 2:
                        String[] stringsRight = line.split("=");
                        model.right[rightCount] = Double.parseDouble(stringsRight[1].replaceAll("−", "-"));
                        if(stringsRight.length == 3) {
                            model.rightDectone[rightCount] = Double.parseDouble(stringsRight[2].replaceAll("−", "-"));
                            model.flagDectone = true;
                        }
                        ++rightCount;
                        break;
                    case 3:
                        // Counts S lines in the order saveProfileToDisk writes them; lines after
                        // the fifth are read but ignored.
                        if (settings == 0) {
                            model.uuid = line;
                        } else if (settings == 1) {
                            model.name = line;
                        } else if (settings == 2) {
                            model.imageNumber = Integer.valueOf(line);
                        } else if (settings == 3) {
                            model.dateCreate = Long.valueOf(line);
                        } else if (settings == 4) {
                            model.deviceName = line;
                        }
                        ++settings;
                        break;
                }
            } catch (Exception e) {
                // malformed file
                model = null;
                break;
            }
        }

        reader.close();
        if (model == null) {
            return null;
        }


        // A section counts only when it has exactly one line per frequency. With 8 frequencies, 8
        // left and 0 right lines give ONLY_LEFT; 5 left and 8 right give ONLY_RIGHT, and the
        // partial left values are dropped; otherwise the model is discarded.
        if (leftCount == APIKt.getFrequencies().length && rightCount == APIKt.getFrequencies().length) {
            model.testedEars = Profile.TestedEars.BOTH;
        } else if (leftCount == APIKt.getFrequencies().length) {
            model.testedEars = Profile.TestedEars.ONLY_LEFT;
        } else if (rightCount == APIKt.getFrequencies().length) {
            model.testedEars = Profile.TestedEars.ONLY_RIGHT;
        } else {
            model = null; // exception parse file
        }

        // A null model comes back as null, so callers must check the result.
        return Profile.createLoadedProfile(model);
    }



    /**
     * listFiles returns null when the storage path is not a readable directory, and then nothing
     * loads. Only regular files ending in ".ag.txt" are read. Unparseable files are skipped, and
     * an I/O error is printed without stopping the loop.
     */
    private void loadAllProfiles() {
        File dir = new File(APIKt.getApplicationStorage());
        File[] list = dir.listFiles();

        if (list == null)
            return;

        Profile profile = null;
        for (File file : list) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith(".ag.txt")) {
                    try {
                        profile = loadProfileFromDisk(file);
                        if(profile != null) {
                            // Stored without cloning because the profile was just built; if two
                            // files share a uuid, the one listed later replaces the earlier.
                            mProfilesHashMap.put(profile.getUuid(), profile);
                            Profile.printProfile(profile, SHOW_LOG);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

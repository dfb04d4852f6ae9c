// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config),
// because the Firebase Remote Config package is not served here. Values come from the in-app
// defaults XML that setDefaultsAsync reads; there is no Remote Config server to fetch from, so
// fetchAndActivate fails and the defaults stay in force.
package com.google.firebase.remoteconfig;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    /** Returned by getLong for a key with no value, or one that is not a number. */
    private static final long DEFAULT_VALUE_FOR_LONG = 0L;
    /** Returned by getBoolean for a key with no value, or one that is not a boolean. */
    private static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    /** The strings that Firebase Remote Config reads as true. */
    private static final Pattern TRUE_REGEX =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static final String XML_TAG_ENTRY = "entry";
    private static final String XML_TAG_KEY = "key";
    private static final String XML_TAG_VALUE = "value";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp firebaseApp;
    private volatile Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
    }

    /**
     * The instance of the default FirebaseApp, which must have been initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * The settings govern fetching only, and no fetch reaches a server here, so they change
     * nothing.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with the entries of an XML resource of the form
     * {@code <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>}.
     * The file is read before this returns; a file that cannot be read leaves no defaults.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        Resources resources = firebaseApp.getApplicationContext().getResources();
        try (XmlResourceParser parser = resources.getXml(resourceId)) {
            String currentTag = null;
            String key = null;
            String value = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (XML_TAG_ENTRY.equals(parser.getName())) {
                        if (key != null && value != null) {
                            parsed.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    currentTag = null;
                } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                    if (XML_TAG_KEY.equals(currentTag)) {
                        key = parser.getText();
                    } else if (XML_TAG_VALUE.equals(currentTag)) {
                        value = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            defaults = new HashMap<>();
            return Tasks.forException(e);
        }
        defaults = parsed;
        return Tasks.forResult(null);
    }

    /**
     * There is no Remote Config server here: the fetch fails at once and the defaults stay
     * active.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(
                new IOException("No Remote Config server can be reached; the defaults stay in use."));
    }

    public long getLong(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_LONG;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public boolean getBoolean(String key) {
        String value = defaults.get(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        return TRUE_REGEX.matcher(value.trim()).matches();
    }
}

// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config),
// which no registry serves. There is no Firebase backend here: fetchAndActivate() fetches nothing
// and activates nothing, so every value stays the in-app default set by setDefaultsAsync(xml).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Values come only from the defaults XML read by setDefaultsAsync. Settings passed to
 * setConfigSettingsAsync are stored and never read, while the real SDK applies them to its
 * fetches.
 */
public class FirebaseRemoteConfig {

    private static final String DEFAULT_VALUE_FOR_STRING = "";
    private static final long DEFAULT_VALUE_FOR_LONG = 0L;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Reads the defaults XML: &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...&lt;/defaultsMap&gt;. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // the real SDK takes the app context from FirebaseApp, set up when the app starts
        Context context = ActivityThread.currentApplication();
        // The XML is parsed on the calling thread and the task is already finished when returned,
        // while the real SDK writes the defaults in the background.
        Map<String, String> read = new HashMap<String, String>();
        try {
            XmlResourceParser xml = context.getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName())) {
                        if (key != null && value != null) read.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (ev == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = xml.getText();
                    else if ("value".equals(tag)) value = xml.getText();
                }
            }
            xml.close();
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Nothing is fetched: the task succeeds with false (no fetched values were activated). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    public String getString(String key) {
        synchronized (defaults) {
            String v = defaults.get(key);
            return v != null ? v : DEFAULT_VALUE_FOR_STRING;
        }
    }

    public long getLong(String key) {
        String v;
        synchronized (defaults) {
            v = defaults.get(key);
        }
        if (v == null) return DEFAULT_VALUE_FOR_LONG;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }
}

/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config
 * 19.x API).
 * Why: firebase-config is not served here, and its values come from Google's backend. Here the
 * "server" is a local values file named by the system property challa.remoteconfig: a JSON
 * object of key to value (a value that is not a string counts as its JSON text). With the
 * property unset the server has no values; a named file that cannot be read or parsed fails the
 * fetch.
 * fetch(long) reads the file; activateFetched() makes what was fetched active; getString gives
 * the active value, else the default (setDefaults reads a <defaultsMap> XML resource), else "".
 * The library keeps activated values with the app's data across launches; here a launch starts
 * as if the values file had been fetched and activated in an earlier session, so a run can supply
 * values that the app reads before it fetches. Each application has its own state.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    /** System property naming the local values file. */
    private static final String VALUES_FILE_PROPERTY = "challa.remoteconfig";
    private static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Object application;
    private FirebaseRemoteConfigSettings settings;
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    /** Values fetched and not yet activated, or null. */
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(Object application) {
        this.application = application;
        try {
            active = readValues();
        } catch (IOException | JSONException e) {
            active = new HashMap<>();
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Object application = currentApplication();
        if (instance == null || instance.application != application) {
            instance = new FirebaseRemoteConfig(application);
        }
        return instance;
    }

    /**
     * The settings are kept but never read, so developer mode changes nothing here, unlike the
     * library, where it relaxes fetch throttling.
     */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Replaces the defaults with the entries of a <defaultsMap> XML resource. */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> map = new HashMap<>();
        Context context = (Context) application;
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            map.put(key, value != null ? value : "");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = key == null ? parser.getText() : key + parser.getText();
                    } else if ("value".equals(tag)) {
                        value = value == null ? parser.getText() : value + parser.getText();
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            android.util.Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e);
        } finally {
            parser.close();
        }
        defaults = map;
    }

    /** Reads the values file; the task fails when a named file cannot be read or parsed. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            fetched = readValues();
            source.setResult(null);
        } catch (IOException | JSONException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** True when fetched values were made active; false when nothing new was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /**
     * Only strings are offered; the library also has getBoolean, getLong and getDouble.
     */
    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return DEFAULT_VALUE_FOR_STRING;
    }

    /** The values file's entries; none when the property is unset. */
    private static Map<String, String> readValues() throws IOException, JSONException {
        Map<String, String> values = new HashMap<>();
        String name = System.getProperty(VALUES_FILE_PROPERTY);
        if (name == null || name.isEmpty()) {
            return values;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, String.valueOf(json.get(key)));
        }
        return values;
    }

    /** The running application (ActivityThread.currentApplication(), not in the public SDK). */
    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

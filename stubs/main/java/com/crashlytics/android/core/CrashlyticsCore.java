// Stand-in for CrashlyticsCore (not Fabric's code). There is no crash-report server: log lines,
// keys and user fields are kept for the next report, and readable through the getters.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    private static final String PRIORITIES = "VDIWEA";
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private String userIdentifier;
    private String userName;
    private String userEmail;

    /**
     * Lines stay in memory only here; Crashlytics' own log(priority, tag, msg) also writes them to
     * logcat.
     */
    public synchronized void log(int priority, String tag, String msg) {
        char level = priority >= 2 && priority <= 7 ? PRIORITIES.charAt(priority - 2) : '?';
        log.add(level + "/" + tag + " " + msg);
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public void setDouble(String key, double value) {
        setString(key, String.valueOf(value));
    }

    public void setFloat(String key, float value) {
        setString(key, String.valueOf(value));
    }

    public synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public synchronized void setUserName(String name) {
        userName = name;
    }

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    /** Log lines kept for the next report, as "D/tag message". */
    public synchronized List<String> getLogLines() {
        return new ArrayList<>(log);
    }

    public synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(keys);
    }

    public synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public synchronized String getUserName() {
        return userName;
    }

    public synchronized String getUserEmail() {
        return userEmail;
    }
}

/*
 * Normalises a push payload Bundle into title, body, sound and a silent flag. It accepts three
 * layouts: a JSON string under "aps", a bundle with contentTitle or contentText keys, and plain
 * title/message keys. The parse helpers catch their own parse errors, so a missing or malformed
 * field yields "" for strings and 0 for integers.
 */
package com.talvitec.davinci.notifications;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {

    private static final String TAG = "NotificationPayload";

    // iOS Keys

    private static final String ApsKey = "aps";
    /**
     * These keys are read inside the JSON parsed from the "aps" value, and "alert" is itself a
     * nested object holding title and body.
     */
    private static final String AlertKey = "alert";
    private static final String AlertTitleKey = "title";
    private static final String AlertBodyKey = "body";
    private static final String SoundKey = "sound";
    private static final String ContentAvailableKey = "content-available";

    // Amazon / Android Keys

    private static final String ContentTitleKey = "contentTitle";
    private static final String ContentTextKey = "contentText";
    private static final String DefaultTitleKey = "title";
    private static final String DefaultBodyKey = "message";
    /**
     * Amazon payloads always get this sound, and isSound treats it the same as no sound.
     */
    private static final String DefaultSoundValue = "default";

    private static final String MessageKey = "message";
    /**
     * Silent is true only when this key parses to exactly 1.
     */
    private static final String DefaultSilentKey = "silent";

    private final String title;
    private final String body;
    private final String sound;
    private final boolean silent;

    /**
     * The layouts are checked in order, so a bundle with both "aps" and contentTitle is parsed as
     * the iOS layout. Example: aps = {"alert":{"title":"Hi","body":"Yo"},"content-available":1}
     * gives title "Hi", body "Yo", sound "" and silent true.
     */
    public static NotificationPayload parse(final Bundle data) {
        NotificationPayload payload;

        if (isIOSPayload(data)) {
            final JSONObject aps = parseJson(data, ApsKey);
            // If "aps" is not valid JSON, aps and alert are both null, and the helpers return "",
            // "", "" and false.
            final JSONObject alert = parseJson(aps, AlertKey);
            payload = new NotificationPayload(
                    parseString(alert, AlertTitleKey),
                    parseString(alert, AlertBodyKey),
                    parseString(aps, SoundKey),
                    parseInt(aps, ContentAvailableKey) == 1);
        }
        else if (isAmazonPayload(data))
        {
            payload = new NotificationPayload(
                    parseString(data, ContentTitleKey),
                    parseString(data, ContentTextKey),
                    DefaultSoundValue,
                    parseInt(data, DefaultSilentKey) == 1);
        }
        else
        {
            payload = new NotificationPayload(
                    parseString(data, DefaultTitleKey),
                    parseString(data, DefaultBodyKey),
                    parseString(data, SoundKey),
                    parseInt(data, DefaultSilentKey) == 1);
        }

        return payload;
    }

    private static boolean isIOSPayload(final Bundle data) {
        return data.containsKey(ApsKey);
    }

    private static boolean isAmazonPayload(final Bundle data) {
        return data.containsKey(ContentTextKey) || data.containsKey(ContentTitleKey);
    }

    private static JSONObject parseJson(final JSONObject data, final String key) {
        JSONObject result = null;
        if (data != null && data.has(key)) {
            try {
                result = data.getJSONObject(key);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * The Bundle value must be a string that contains a JSON object. Malformed JSON is logged and
     * null is returned.
     */
    private static JSONObject parseJson(final Bundle data, final String key) {
        JSONObject result = null;
        if (data != null && data.containsKey(key)) {
            try {
                result = new JSONObject(data.getString(key));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    private static int parseInt(final JSONObject data, final String key) {
        return parseInt(data, key, 0);
    }

    /**
     * getInt also accepts numeric strings. Any parse failure returns 0 rather than defValue.
     */
    private static int parseInt(final JSONObject data, final String key, final int defValue) {
        int result = defValue;
        if (data != null && data.has(key)) {
            try {
                result = data.getInt(key);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                result = 0;
            }
        }
        return result;
    }

    private static int parseInt(final Bundle data, final String key) {
        return parseInt(data, key, 0);
    }

    /**
     * Going through String.valueOf accepts both an int 1 and a string "1". A value such as "true"
     * throws NumberFormatException and yields 0, so the payload is not silent.
     */
    private static int parseInt(final Bundle data, final String key, final int defValue) {
        int result = defValue;
        if (data != null && data.containsKey(key)) {
            try {
                result = Integer.parseInt(String.valueOf(data.get(key)));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
                result = 0;
            }
        }
        return result;
    }

    private static String parseString(final JSONObject data, final String key) {
        String result = "";
        if (data != null && data.has(key)) {
            try {
                result = data.getString(key);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Bundle.getString returns null when the key holds a non-string value, so callers can receive
     * null as well as "".
     */
    private static String parseString(final Bundle data, final String key) {
        return (data != null && data.containsKey(key)) ? data.getString(key) : "";
    }

    private NotificationPayload(final String title, final String body, final String sound, final boolean silent) {
        this.title = title;
        this.body = body;
        this.sound = sound;
        this.silent = silent;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /**
     * True only for a named sound, for example "chime". Both "" and "default" give false.
     */
    public boolean isSound() {
        return !"".equals(sound) && !DefaultSoundValue.equals(sound);
    }

    public String getSound() {
        return sound;
    }

    public boolean isSilent() {
        return silent;
    }
}

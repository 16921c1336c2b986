// Stand-in for the Facebook SDK (not Facebook's code). No Graph server is reached: with a valid token a request of
// any method answers the object held by put(path, json), limited to id and the "fields" parameter if given; "me"
// stands for the token's user id and answers at least {"id": userId}. Other paths, or no valid token, answer an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final Map<String, JSONObject> objects = Collections.synchronizedMap(new HashMap<>());

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath == null ? "" : graphPath.replaceFirst("^/+", "");
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /** Holds the object answered for path (a user id for "me"); null drops it. */
    public static void put(String path, JSONObject object) {
        objects.put(path, object);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public static void executeBatchAsync(GraphRequest... requests) {
        Handler main = new Handler(Looper.getMainLooper());
        for (GraphRequest request : requests) {
            main.post(() -> request.callback.onCompleted(request.answer()));
        }
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        String userId = accessToken.getUserId();
        String path = graphPath.equals("me") || graphPath.startsWith("me/") ? userId + graphPath.substring(2) : graphPath;
        JSONObject held = objects.get(path);
        if (held == null && !path.equals(userId)) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path: " + graphPath));
        }
        String fields = parameters == null ? "" : parameters.getString("fields", "").replace(" ", "");
        List<String> wanted = Arrays.asList(fields.split(","));
        JSONObject answer = new JSONObject();
        try {
            for (Iterator<String> keys = held == null ? Collections.emptyIterator() : held.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (fields.isEmpty() || wanted.contains(key) || key.equals("id")) {
                    answer.put(key, held.get(key));
                }
            }
            if (path.equals(userId)) {
                answer.put("id", userId);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(answer, null);
    }
}

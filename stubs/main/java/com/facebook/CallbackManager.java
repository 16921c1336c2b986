// Stand-in for the Facebook SDK (not Facebook's code): keeps a callback per request code and hands it the result:
// RESULT_CANCELED -> onCancel; RESULT_OK -> onSuccess, or onError for EXTRA_ERROR or unusable extras; else onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {

    public static final String EXTRA_ERROR = "com.facebook.ERROR";

    private final Map<Integer, BiConsumer<Integer, Bundle>> callbacks = new ConcurrentHashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** reader turns the result extras into the result, or throws FacebookException. */
    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, Function<Bundle, T> reader) {
        callbacks.put(requestCode, (resultCode, extras) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return;
            }
            String error = resultCode == Activity.RESULT_OK ? extras.getString(EXTRA_ERROR) : "Result code " + resultCode;
            T result = null;
            try {
                result = error == null ? reader.apply(extras) : null;
            } catch (FacebookException e) {
                error = e.getMessage();
            }
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else {
                callback.onSuccess(result);
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Bundle> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        Bundle extras = data == null ? null : data.getExtras();
        callback.accept(resultCode, extras == null ? new Bundle() : extras);
        return true;
    }
}

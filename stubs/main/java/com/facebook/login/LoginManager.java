// Stand-in for the Facebook SDK (not Facebook's code): login starts ACTION_LOGIN for a result; the answer returns via
// CallbackManager.onActivityResult, whose EXTRA_TOKEN and EXTRA_USER_ID make the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class LoginManager {

    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** ArrayList: asked for in the request, granted in the result. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    /** long epoch millis; absent: no expiry. */
    public static final String EXTRA_EXPIRES = "com.facebook.login.EXPIRES";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, LoginManager::readResult);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Publish permissions go out just like read permissions here, whereas the Facebook SDK
        // keeps the two kinds apart.
        logInWithReadPermissions(activity, permissions);
    }

    public void logOut() {
        // Only the access token is cleared here; the Facebook SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static LoginResult readResult(Bundle extras) {
        String token = extras.getString(EXTRA_TOKEN);
        String userId = extras.getString(EXTRA_USER_ID);
        if (token == null || userId == null) {
            throw new FacebookException("Login result carries no access token");
        }
        long expires = extras.getLong(EXTRA_EXPIRES);
        AccessToken accessToken = new AccessToken(token, userId, expires > 0 ? new Date(expires) : null);
        AccessToken.setCurrentAccessToken(accessToken);
        List<String> granted = extras.getStringArrayList(EXTRA_PERMISSIONS);
        return new LoginResult(accessToken, granted == null ? new HashSet<>() : new HashSet<>(granted));
    }
}

/*
 * Wraps the Facebook SDK for a native layer. Login, logout and write-permission requests go
 * through LoginManager, and their results come back to loginCallback through the shared
 * CallbackManager that onActivityResult feeds. Me, Graph and share requests report back through
 * FacebookRequestCallback objects. Session state lives in an AtomicReference that is re-derived
 * from the current access token, and state changes and errors are posted with daVinci.post to
 * native dispatch methods. initFacebook must run first, from onCreate or onResume on the executor
 * after waitOnServices, because it creates facebookCallbacks and requestDialog, which appInvites
 * and share use.
 */
package com.talvitec.davinci.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;
import com.talvitec.davinci.util.JSONUtil;
import com.talvitec.davinci.util.ThreadUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI extends ActivityService {

    // The error message that is dispatched if the user cancels the login flow
    private static final String LOGIN_CANCELLED_ERROR = "LoginCancelled";

    private static final String TAG = "FacebookAPI";
    private final DaVinci daVinci;
    private final Activity activity;
    /**
     * Created once in initFacebook. While it is still null, onActivityResult drops results, so no
     * login, invite or share callback fires.
     */
    private CallbackManager facebookCallbacks;
    private GameRequestDialog requestDialog;

    /**
     * Ensures callbacks are registered only once, even though initFacebook runs on every onCreate
     * and onResume.
     */
    private boolean callbacksRegistered = false;
    /**
     * Atomic because executor tasks, SDK callbacks and direct callers all write it.
     */
    private AtomicReference<FacebookSessionState> fbSessionState;

    /**
     * Success forces LOGGED_IN and dispatches it. Cancel re-derives the state from the token, so a
     * user who was already logged in stays LOGGED_IN, and it sends only the "LoginCancelled" error
     * with no state dispatch. An error forces LOGGED_OUT but also sends only the error message.
     */
    private final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "Facebook Login Sucess");
            fbSessionState.set(FacebookSessionState.LOGGED_IN);
            dispatchStateUpdate();
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook Login Cancelled");
            getSessionState();
            dispatchErrorMessage(LOGIN_CANCELLED_ERROR);
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "Facebook Login Error");
            fbSessionState.set(FacebookSessionState.LOGGED_OUT);
            dispatchErrorMessage(e.getMessage());
        }
    };

    /**
     * Reports to native code: success passes the recipient ids, while cancel and error pass false
     * with an empty array.
     */
    private final FacebookCallback<GameRequestDialog.Result> appInviteCallback = new FacebookCallback<GameRequestDialog.Result>() {
        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            String id = result.getRequestId();
            List<String> recipients = result.getRequestRecipients();
            appInvitesComplete(true, recipients.toArray(new String[0]));
            Log.d(TAG, "Invite sent OK:" + id);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Game request cancelled");
            appInvitesComplete(false, new String[0]);
        }

        @Override
        public void onError(FacebookException error) {
            Log.e(TAG, "Game request error:" + error);
            appInvitesComplete(false, new String[0]);
        }
    };

    /**
     * The state starts as LOGGED_OUT and stays so until a token check or a login result changes
     * it.
     */
    public FacebookAPI(DaVinci daVinci) {
        this.daVinci = daVinci;
        this.activity = daVinci.getMainActivity();
        fbSessionState = new AtomicReference<FacebookSessionState>(FacebookSessionState.LOGGED_OUT);
        nativeFacebookInit();
    }

    /**
     * Asks for read permissions; the outcome arrives later in loginCallback by way of
     * onActivityResult.
     */
    public void login(List<String> permissions) {
        Log.d(TAG, "Facebook Login");
        for (String permission : permissions) {
            Log.d(TAG, permission);
        }
        LoginManager.getInstance().logInWithReadPermissions(this.activity, permissions);
    }


    /**
     * Nothing comes back asynchronously here, so the state is set and dispatched right away.
     */
    public void logout() {
        Log.d(TAG, "Facebook Logout");
        LoginManager.getInstance().logOut();
        fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        dispatchStateUpdate();
    }

    /**
     * Uses the same LoginManager registration as login, so the outcome is also handled by
     * loginCallback.
     */
    public void requestWritePermission(List<String> permissions) {
        Log.d(TAG, "Facebook Request Write Permissions");
        for (String permission : permissions) {
            Log.d(TAG, permission);
        }
        LoginManager.getInstance().logInWithPublishPermissions(this.activity, permissions);
    }

    /**
     * Builds a /me request whose "fields" parameter is the list joined by JSONUtil.joinFields. The
     * callback gets the user JSON text on success, or the Graph error message with false.
     */
    public void loadMe(List<String> fields, final FacebookRequestCallback callback) {
        final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                if (graphResponse.getError() != null) {
                    Log.d(TAG, "LoadMeRequest Error: " + graphResponse.getError().getErrorMessage());
                    executeCallback(callback, false, graphResponse.getError().getErrorMessage());
                } else {
                    executeCallback(callback, true, user.toString());
                }
            }
        });
        String meFields = JSONUtil.joinFields(fields);
        Bundle parameters = new Bundle();
        parameters.putString("fields", meFields);
        request.setParameters(parameters);
        Log.d(TAG, "Sending LoadMeRequest with fields: " + meFields);
        executeRequest(request);
    }

    /**
     * Limits recipients to people who don't use the app yet. The result goes to appInviteCallback.
     */
    public void appInvites(String title, String message) {
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .setFilters(GameRequestContent.Filters.APP_NON_USERS)
                .build();
        requestDialog.show(content);
    }

    /**
     * On success the message is a JSON object that holds postId only when the SDK returned one,
     * for example "{}" when it did not. If building the JSON throws, success is still reported,
     * with an empty string.
     */
    public void share(String objURL, final FacebookRequestCallback callback) {

        ShareLinkContent content = new ShareLinkContent.Builder()
                // Set the URL being shared
                .setContentUrl(Uri.parse(objURL))
                .build();

        ShareDialog sDialog = new ShareDialog(activity);

        sDialog.registerCallback(facebookCallbacks, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result r) {
                String result = "";
                try {
                    JSONObject jsonObj = new JSONObject();
                    if (r.getPostId() != null) {
                        jsonObj.put("postId", r.getPostId());
                    }
                    result = jsonObj.toString();

                } catch (JSONException e) {
                    Log.w(TAG, "Could not build json for share response:" + e.getMessage());
                }
                executeCallback(callback, true, result);
            }

            @Override
            public void onCancel() {
                executeCallback(callback, false, "Share canceled");
            }

            @Override
            public void onError(FacebookException e) {
                executeCallback(callback, false, e.getMessage());
            }
        });

        ShareDialog.show(activity, content);
    }

    /**
     * _httpMethod is an index into HttpMethod.values(). A null or empty jsonParameters gives an
     * empty Bundle. If parsing fails, false is reported and no request is sent. On success the raw
     * response text is passed through unchanged.
     */
    public void graphRequest(String path, String jsonParameters, int _httpMethod, final FacebookRequestCallback callback) {
        HttpMethod httpMethod = httpMethodFor(_httpMethod);

        Bundle parameters;
        if (jsonParameters != null && !jsonParameters.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject(jsonParameters);
                parameters = JSONUtil.toBundle(jsonObj);
            } catch (JSONException e) {
                Log.d(TAG, "Error parsing jsonParameters: " + e.getMessage() + ", parameters: " + jsonParameters);
                executeCallback(callback, false, "Failed to parse jsonParameters: " + e.getMessage());
                return;
            }
        } else {
            parameters = new Bundle();
        }

        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, parameters, httpMethod, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                if (graphResponse.getError() != null) {
                    executeCallback(callback, false, graphResponse.getError().getErrorMessage());
                } else {
                    executeCallback(callback, true, graphResponse.getRawResponse());
                }
            }
        });
        Log.d(TAG, "Sending GraphRequest to path: " + path + ", with parameters: " + jsonParameters);
        executeRequest(request);
    }

    /**
     * Safe to call repeatedly: the SDK is initialized only if it is not already, and the callbacks
     * are registered only on the first call.
     */
    private void initFacebook() {
        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "Facebook SDK initialized");
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }

		if (!callbacksRegistered) {
			facebookCallbacks = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(facebookCallbacks, loginCallback);
			requestDialog = new GameRequestDialog(activity);
			requestDialog.registerCallback(facebookCallbacks, appInviteCallback);
			callbacksRegistered = true;
			Log.d(TAG, "Facebook callbacks registered");
		}
    }

    /**
     * When called off the main thread, the start is handed to runOnUiThread instead.
     */
    private void executeRequest(final GraphRequest fbRequest) {
        // Start the request from the main thread
        if (ThreadUtil.isMainThread()) {
            GraphRequest.executeBatchAsync(fbRequest);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GraphRequest.executeBatchAsync(fbRequest);
                }
            });
        }
    }

    public boolean share(Bundle intentExtra) {
        return false;
    }

    /**
     * Runs on the executor, not on the calling thread. It waits for services, then initializes and
     * refreshes the state from the token without dispatching it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                daVinci.waitOnServices();

                initFacebook();
                getSessionState();

            }
        });
    }

    /**
     * compareAndSet dispatches only on a real change. For example, with a valid token and state
     * LOGGED_OUT, one update to LOGGED_IN is sent, and a second resume finds LOGGED_IN and sends
     * nothing. Any state other than the one expected is left as it is.
     */
    @Override
    public void onResume() {
        daVinci.getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                daVinci.waitOnServices();
                initFacebook();

                // Sync the session state with the current access token
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null && !token.isExpired()) {
                    if (fbSessionState.compareAndSet(FacebookSessionState.LOGGED_OUT, FacebookSessionState.LOGGED_IN)) {
                        dispatchStateUpdate();
                    }
                } else {
                    if (fbSessionState.compareAndSet(FacebookSessionState.LOGGED_IN, FacebookSessionState.LOGGED_OUT)) {
                        dispatchStateUpdate();
                    }
                }
            }
        });
    }

    /**
     * Forwards activity results to the CallbackManager, which routes them to the registered login,
     * invite and share callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (facebookCallbacks != null) {
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns an empty string when there is no token. An expired token's string is still returned.
     */
    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getToken();
    }

    public void setApplicationId(String appId) {
        FacebookSdk.setApplicationId(appId);
    }

    /**
     * Reads the app id from manifest meta-data. A NullPointerException, for example when no
     * meta-data is available, is logged, and the empty default is returned.
     */
    public String getApplicationId() {
        String facebookAppId = "";
        try {
            facebookAppId = daVinci.getMetaData().getString("com.facebook.sdk.ApplicationId");
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        return facebookAppId;
    }

    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? "" : token.getUserId();
    }

    /**
     * Overwrites the stored state from the token, treating null and expired tokens alike as
     * LOGGED_OUT. It never dispatches a change.
     */
    public FacebookSessionState getSessionState() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        } else if (token.isExpired()) {
            fbSessionState.set(FacebookSessionState.LOGGED_OUT);
        } else {
            fbSessionState.set(FacebookSessionState.LOGGED_IN);
        }
        return fbSessionState.get();
    }

    /**
     * The state is read before posting, so a later change does not alter what is sent. The native
     * side receives the enum ordinal.
     */
    private void dispatchStateUpdate() {
        Log.e(TAG, "dispatchStateUpdate from Facebook");
        final FacebookSessionState state = fbSessionState.get();

        daVinci.post(new Runnable() {
            @Override
            public void run() {
                dispatchStateChange(state.ordinal());
            }
        });
    }

    /**
     * Delivers the result through daVinci.post instead of calling onResult directly from the SDK
     * callback.
     */
    private void executeCallback(final FacebookRequestCallback callback, final boolean success, final String message) {
        daVinci.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(success, message);
            }
        });
    }

    private void dispatchErrorMessage(final String errorMessage) {
        Log.e(TAG, "dispatchErrorMessage from Facebook");

        daVinci.post(new Runnable() {
            @Override
            public void run() {
                dispatchError(errorMessage);
            }
        });
    }

    /**
     * Out-of-range values fall back to GET; for example, -1 and 99 both map to GET, and 0 maps to
     * the first constant.
     */
    private static HttpMethod httpMethodFor(int ordinal) {
        HttpMethod[] methods = HttpMethod.values();
        return ordinal >= 0 && ordinal < methods.length ? methods[ordinal] : HttpMethod.GET;
    }

    private static native void nativeFacebookInit();

    /**
     * Implemented in native code; the three methods below report state, errors and invite results.
     */
    private native void dispatchStateChange(int state);
    private native void dispatchError(String errorMessage);
    private native void appInvitesComplete(boolean success, String[] recipients);

}

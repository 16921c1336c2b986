// Stand-in for the Facebook SDK (not Facebook's code): show starts ACTION_SHARE for a result; the answer returns
// via CallbackManager.onActivityResult to the callback registered for REQUEST_CODE, with EXTRA_POST_ID (optional).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static final int REQUEST_CODE = 0xface + 1;
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_CONTENT_URL = "com.facebook.share.CONTENT_URL";
    public static final String EXTRA_POST_ID = "com.facebook.share.POST_ID";

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, extras -> new Sharer.Result(extras.getString(EXTRA_POST_ID)));
    }

    public static void show(Activity activity, ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra(EXTRA_CONTENT_URL, content.getContentUrl()), REQUEST_CODE);
    }
}

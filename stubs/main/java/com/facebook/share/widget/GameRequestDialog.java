// Stand-in for the Facebook SDK (not Facebook's code): show starts ACTION_GAME_REQUEST for a result; the answer
// returns via CallbackManager.onActivityResult with EXTRA_REQUEST_ID and EXTRA_RECIPIENTS (ArrayList).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final int REQUEST_CODE = 0xface + 7;
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "com.facebook.share.MESSAGE";
    public static final String EXTRA_TITLE = "com.facebook.share.TITLE";
    public static final String EXTRA_FILTERS = "com.facebook.share.FILTERS";
    public static final String EXTRA_REQUEST_ID = "com.facebook.share.REQUEST_ID";
    public static final String EXTRA_RECIPIENTS = "com.facebook.share.RECIPIENTS";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, extras -> {
            List<String> recipients = extras.getStringArrayList(EXTRA_RECIPIENTS);
            return new Result(extras.getString(EXTRA_REQUEST_ID), recipients == null ? new ArrayList<>() : recipients);
        });
    }

    /**
     * The SDK's dialog displays its own request UI. This stub shows nothing and only starts an
     * activity for REQUEST_CODE with the content as extras, so a test must answer that activity's
     * result itself.
     */
    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST).putExtra(EXTRA_MESSAGE, content.getMessage())
                .putExtra(EXTRA_TITLE, content.getTitle())
                .putExtra(EXTRA_FILTERS, content.getFilters() == null ? null : content.getFilters().name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;
        private final List<String> recipients;

        public Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}

// Stand-in for Branch (not Branch's code). There is no Branch server: a session's referring
// parameters are the opening link's query parameters, with "+clicked_branch_link": false.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance made by getAutoInstance, null before then. */
    public static synchronized Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        if (data != null) {
            try {
                if (data.isHierarchical()) {
                    for (String name : data.getQueryParameterNames()) {
                        params.put(name, data.getQueryParameter(name));
                    }
                }
                params.put("+clicked_branch_link", false);
            } catch (JSONException e) {
                error = new BranchError(e.getMessage());
                params = null;
            }
        }
        if (listener != null) {
            listener.onInitFinished(params, error);
        }
        return error == null;
    }
}

// Stand-in for the Facebook SDK's GraphRequest: answers a "me" request from the stand-in account, with no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.facebook.login.LoginManager;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();
    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) { this.accessToken = accessToken; this.callback = callback; }
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) { return new GraphRequest(accessToken, callback); }
    public Bundle getParameters() { return parameters; }
    public void setParameters(Bundle parameters) { this.parameters = parameters; }
    /**
     * Builds the reply locally from the token's user id instead of calling the Graph API, and
     * fills email only when that id matches LoginManager.accountId.
     */
    public void executeAsync() {
        String fields = parameters == null ? null : parameters.getString("fields");
        String id = accessToken.getUserId();
        String email = id != null && id.equals(LoginManager.accountId) ? LoginManager.accountEmail : null;
        JSONObject me = new JSONObject();
        try {
            for (String f : (fields == null ? "id" : fields).split(",")) {
                if (f.trim().equals("id")) me.put("id", id);
                if (f.trim().equals("email") && email != null) me.put("email", email);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}

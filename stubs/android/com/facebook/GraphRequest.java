/* Stand-in for the Facebook Login SDK's GraphRequest (the Graph API is not here; see
 * login.LoginManager). Only the "me" request is available: it is answered from the extras of the
 * login result Intent the access token was taken from, never from invented data, as a JSON object
 * with "id" (the extra "user_id") and each field of the "fields" parameter (default "id,name")
 * that the extras hold under its Graph name ("name", "email", "gender", "birthday" ...). Without
 * an access token the callback gets a null object. The callback runs on the main thread after
 * executeAsync returns, like an answer from the network. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    private void answer() {
        JSONObject me = null;
        if (accessToken != null) {
            try {
                me = new JSONObject();
                me.put("id", accessToken.userId);
                final String fields = parameters.getString("fields", "id,name");
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (!field.isEmpty() && !"id".equals(field) && accessToken.resultExtras.containsKey(field)) {
                        me.put(field, String.valueOf(accessToken.resultExtras.get(field)));
                    }
                }
            } catch (JSONException e) {
                me = null;
            }
        }
        callback.onCompleted(me, new GraphResponse());
    }
}

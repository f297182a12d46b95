/* Stand-in for the VK Android SDK's VKRequest (the VK API is not here; see com.vk.sdk.VKSdk).
 * Only the method "users.get" for the signed-in user is available: it is answered from the extras
 * of the login result Intent (VKAccessToken.resultExtras), never from invented data, as
 * {"response":[{"id": user_id, "first_name", "last_name", and each asked field that the extras
 * hold}]}; the field "contacts" stands for "mobile_phone" and "home_phone". Without a signed-in
 * user, or for any other method, the listener gets onError. The listener is called on the main
 * thread after executeWithListener returns, like an answer from the network. */
package com.vk.sdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

    public final String methodName;
    public final VKParameters methodParameters;

    public VKRequest(String methodName, VKParameters methodParameters) {
        this.methodName = methodName;
        this.methodParameters = methodParameters == null ? new VKParameters() : methodParameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> answer(listener));
    }

    private void answer(VKRequestListener listener) {
        final VKAccessToken token = VKAccessToken.currentToken();
        if (token == null) {
            listener.onError(new VKError("no signed-in user"));
            return;
        }
        if (!"users.get".equals(methodName)) {
            listener.onError(new VKError("method not available: " + methodName));
            return;
        }
        final Bundle extras = token.resultExtras;
        try {
            final JSONObject user = new JSONObject();
            user.put("id", token.userId);
            putIfPresent(user, extras, "first_name");
            putIfPresent(user, extras, "last_name");
            final Object fields = methodParameters.get("fields");
            if (fields != null) {
                for (String field : String.valueOf(fields).split(",")) {
                    field = field.trim();
                    if ("contacts".equals(field)) {
                        putIfPresent(user, extras, "mobile_phone");
                        putIfPresent(user, extras, "home_phone");
                    } else if (!field.isEmpty() && !"id".equals(field)) {
                        putIfPresent(user, extras, field);
                    }
                }
            }
            final VKResponse response = new VKResponse();
            response.json = new JSONObject().put("response", new JSONArray().put(user));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new VKError(e.getMessage()));
        }
    }

    private static void putIfPresent(JSONObject user, Bundle extras, String key) throws JSONException {
        if (extras.containsKey(key)) {
            user.put(key, String.valueOf(extras.get(key)));
        }
    }

    public static abstract class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}

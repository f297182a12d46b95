/* Stand-in for the VK Android SDK's VKSdk (the VK sign-in service is not here). Written from the
 * callers (App, SignInFragment, SignInPresenterImpl): only the members they call.
 * login(..) starts VK's login activity for a result: an Intent with the action "com.vk.sdk.LOGIN"
 * (extra "scope": String[] of the asked permissions) and the request code LOGIN_REQUEST_CODE; no
 * real activity is needed (Robolectric records the started intent). The host hands the result
 * Intent back through onActivityResult(..), which takes what the sign-in service would return from
 * its extras, and invents nothing:
 *   "access_token" (String, required)  the user's VK access token
 *   "user_id"      (String, required)  the user's VK id
 *   "email"        (String, optional)  the e-mail the user let the app read
 *   profile fields that answer the later users.get request (VKRequest), under their VK API names:
 *   "first_name", "last_name", "photo_400_orig", "sex", "bdate", "mobile_phone", "home_phone"
 * RESULT_OK with access_token and user_id -> callback.onResult(token); a cancelled result or one
 * without them -> callback.onError(..). */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.VKError;

public class VKSdk {

    /** The action of the login activity's Intent. */
    public static final String LOGIN_ACTION = "com.vk.sdk.LOGIN";
    /** The request code the login activity is started with. */
    public static final int LOGIN_REQUEST_CODE = 28201;

    private VKSdk() {
    }

    /** Nothing to set up here: there is no app id to check and no saved token to restore. */
    public static void initialize(Context applicationContext) {
    }

    public static void login(Activity activity, String... scope) {
        final Intent intent = new Intent(LOGIN_ACTION);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Returns false for a result that is not VK's login result; otherwise answers the callback. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        final Bundle extras = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_OK && extras != null
                && extras.getString("access_token") != null && extras.getString("user_id") != null) {
            final VKAccessToken token = new VKAccessToken(extras);
            VKAccessToken.current = token;
            callback.onResult(token);
        } else {
            VKAccessToken.current = null;
            callback.onError(new VKError(resultCode == Activity.RESULT_OK ? "no access token in the login result" : "login cancelled"));
        }
        return true;
    }
}

/* Stand-in for the Facebook Login SDK's LoginManager (the Facebook sign-in service is not here).
 * Written from the callers (SignInFragment, SignInPresenterImpl): only the members they call.
 * logInWithReadPermissions(..) starts Facebook's login activity for a result from the fragment's
 * activity, so that the host activity's onActivityResult gets it: an Intent with the action
 * "com.facebook.LOGIN" (extra "permissions": ArrayList<String>) and the request code
 * LOGIN_REQUEST_CODE; no real activity is needed (Robolectric records the started intent). The
 * host hands the result Intent to the CallbackManager given to registerCallback(..)
 * (CallbackManager.onActivityResult), which takes what the sign-in service would return from its
 * extras, and invents nothing:
 *   "access_token" (String, required)  the user's Facebook access token
 *   "user_id"      (String, required)  the user's Facebook id
 *   profile fields that answer the later Graph "me" request (GraphRequest), under their Graph
 *   names: "name", "email", "gender", "birthday" (MM/dd/yyyy)
 * RESULT_OK with access_token and user_id -> onSuccess(LoginResult); RESULT_CANCELED -> onCancel();
 * any other result, or one without them -> onError(..). */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** The action of the login activity's Intent. */
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";
    /** The request code the login activity is started with. */
    public static final int LOGIN_REQUEST_CODE = 28202;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final Intent intent = new Intent(LOGIN_ACTION);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.requireActivity().startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        final Bundle extras = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && extras != null
                && extras.getString("access_token") != null && extras.getString("user_id") != null) {
            callback.onSuccess(new LoginResult(new AccessToken(extras)));
        } else {
            callback.onError(new FacebookException("no access token in the login result"));
        }
        return true;
    }
}

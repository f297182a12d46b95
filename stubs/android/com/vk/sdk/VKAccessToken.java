/* Stand-in for the VK Android SDK's VKAccessToken (see VKSdk): the token of a VK login, taken from
 * the login result Intent's extras "access_token", "user_id" and "email" (may be null). It keeps
 * those extras, from which VKRequest answers users.get for the signed-in user. */
package com.vk.sdk;

import android.os.Bundle;

public class VKAccessToken {

    /** The token of the last successful login (VKSdk.onActivityResult), or null. */
    static VKAccessToken current;

    public final String accessToken;
    public final String userId;
    public final String email;
    /** The login result Intent's extras. */
    public final Bundle resultExtras;

    VKAccessToken(Bundle resultExtras) {
        this.resultExtras = new Bundle(resultExtras);
        this.accessToken = resultExtras.getString("access_token");
        this.userId = resultExtras.getString("user_id");
        this.email = resultExtras.getString("email");
    }

    public static VKAccessToken currentToken() {
        return current;
    }
}

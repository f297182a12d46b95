/* Stand-in for the Facebook Login SDK's AccessToken (see login.LoginManager): the token of a
 * Facebook login, taken from the login result Intent's extras "access_token" and "user_id". It
 * keeps those extras, from which GraphRequest answers the "me" request. */
package com.facebook;

import android.os.Bundle;

public class AccessToken {

    final String token;
    final String userId;
    /** The login result Intent's extras. */
    final Bundle resultExtras;

    public AccessToken(Bundle resultExtras) {
        this.resultExtras = new Bundle(resultExtras);
        this.token = resultExtras.getString("access_token");
        this.userId = resultExtras.getString("user_id");
    }
}

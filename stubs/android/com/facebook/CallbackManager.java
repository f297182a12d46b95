/* Stand-in for the Facebook Login SDK's CallbackManager (see login.LoginManager): the host hands
 * activity results to it, and it passes the Facebook login result on to the registered callback. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the result was Facebook's and has been handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}

/* Stand-in for Firebase instance id (the push token; Google Play services are not here): there is no token to give, so getToken() returns null, as the real one does before Google has answered. */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}

/* Stand-in for Fabric (set-up of the crash-reporting kits; the SDK is not on this class path): nothing is kept or sent. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}

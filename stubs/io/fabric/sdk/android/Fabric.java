// Stand-in for Fabric's crash-reporting SDK (not served by any registry): it only takes the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Does nothing here; real Fabric starts the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}

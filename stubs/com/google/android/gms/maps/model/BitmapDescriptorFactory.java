// Stand-in for Google Play services maps (needs Play services; the served one is built on AndroidX).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    /**
     * Never throws here; Play services throws until maps are initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}

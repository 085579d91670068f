// Stand-in for Google Play services maps (needs Play services; the served one is built on AndroidX).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory {
    /**
     * Never throws here; Play services throws until maps are initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}

// Stand-in for Google Play services maps (needs Play services; the served one is built on AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

// Stand-in for Google Play services' maps OnMapReadyCallback, written from this app's callers
// (BusinessDetailsNewFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

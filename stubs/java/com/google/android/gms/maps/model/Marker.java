// Stand-in for Google Play services' maps Marker, written from this app's callers
// (BusinessDetailsNewFragment): a marker that GoogleMap.addMarker placed.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;

    /** Made by the stand-in GoogleMap (another package, so public). */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }
}

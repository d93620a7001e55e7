// Stand-in for Google Play services' maps BitmapDescriptor (a marker icon), written from this app's
// callers (BusinessDetailsNewFragment): the drawable resource the icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}

// Stand-in for Google Play services' maps BitmapDescriptorFactory, written from this app's callers
// (BusinessDetailsNewFragment).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

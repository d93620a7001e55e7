// Stand-in for Google Play services' MapsInitializer, written from this app's callers
// (BusinessDetailsNewFragment): the stand-in maps need no setting up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}

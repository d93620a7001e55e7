// Stand-in for Google Play services' SupportMapFragment, written from this app's callers
// (BusinessDetailsFragment): a fragment without a view whose GoogleMap keeps what it is given.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public GoogleMap getMap() {
        return mMap;
    }
}

// Stand-in for Google Play services maps (the Play services app is not on these machines). The real call loads
// the maps code from the Play services app and makes BitmapDescriptorFactory and CameraUpdateFactory usable;
// this stand-in's maps are plain Java, always loaded, so it only reports success (ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("Context is null");
        return ConnectionResult.SUCCESS;
    }
}

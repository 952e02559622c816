// Stand-in for Google Play services maps (the Play services app is not on these machines): makes camera moves.
// Bounds are fitted with the Web Mercator projection the real maps use (256 dp world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera moves here are lambdas worked out only when the map applies them, against its current
 * camera, size and density, and the factory works without MapsInitializer having run, unlike
 * Google Maps, whose CameraUpdateFactory throws a NullPointerException until the maps are
 * initialized.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((current, width, height, density) -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.  Either wait until layout has "
                        + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            return fit(bounds, width, height, padding, density);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((current, mapWidth, mapHeight, density) -> fit(bounds, width, height, padding, density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = GoogleMap.mercatorX(bounds.southwest.longitude);
        double east = GoogleMap.mercatorX(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = GoogleMap.mercatorY(bounds.northeast.latitude);
        double south = GoogleMap.mercatorY(bounds.southwest.latitude);
        double tile = GoogleMap.TILE_SIZE_DP * density;
        double availableWidth = Math.max(1, width - 2.0 * padding);
        double availableHeight = Math.max(1, height - 2.0 * padding);
        double zoomX = east - west > 0 ? log2(availableWidth / ((east - west) * tile)) : GoogleMap.MAX_ZOOM;
        double zoomY = south - north > 0 ? log2(availableHeight / ((south - north) * tile)) : GoogleMap.MAX_ZOOM;
        float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng center = new LatLng(GoogleMap.latitudeOf((north + south) / 2), GoogleMap.longitudeOf((west + east) / 2));
        return new CameraPosition(center, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

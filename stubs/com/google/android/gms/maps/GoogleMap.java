// Stand-in for Google Play services maps' GoogleMap: the real map is drawn by the Play services app, which these
// machines do not have. This map keeps what the app puts on it (markers, polylines such as a GPX track), its
// camera (target and zoom, moved by CameraUpdates worked out with the Web Mercator projection), map type, style,
// UI settings, my-location flag and listeners. Its MapView draws the markers and lines over a plain background
// and turns taps into marker, info window and map clicks.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final double TILE_SIZE_DP = 256.0;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private int nextMarkerId;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.move.apply(cameraPosition, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        redraw();
    }

    /** Moves to the same end position as moveCamera; there is no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    /** Returns whether the style parsed; null clears it. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException | NullPointerException e) {
            return false;
        }
        mapStyle = style;
        redraw();
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag changes here: MapView draws no location dot or my-location button, unlike
        // the real map, which shows both once this is enabled.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- stand-in internals (public only because the model classes live in another package) ----

    /** Redraws the map view after a change. */
    public void redraw() {
        view.postInvalidate();
    }

    /** Shows the marker's info window (one at a time); null hides the shown one. */
    public void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null) infoWindowMarker.setInfoWindowShown(false);
        infoWindowMarker = marker;
        if (marker != null) marker.setInfoWindowShown(true);
        redraw();
    }

    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) showInfoWindow(null);
        markers.remove(marker);
        redraw();
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        redraw();
    }

    List<Marker> markers() {
        return markers;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on the marker: its listener, or by default its info window and the camera on it. */
    void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
        redraw();
    }

    void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    void clickMap(LatLng point) {
        showInfoWindow(null);
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    // ---- Web Mercator: x and y in [0, 1) across the world ----

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeOf(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    /** Screen position of a point for the current camera, on a view of the given size. */
    float[] toScreen(LatLng point, int width, int height, float density) {
        double scale = TILE_SIZE_DP * density * Math.pow(2, cameraPosition.zoom);
        double dx = mercatorX(point.longitude) - mercatorX(cameraPosition.target.longitude);
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        double dy = mercatorY(point.latitude) - mercatorY(cameraPosition.target.latitude);
        return new float[]{(float) (width / 2.0 + dx * scale), (float) (height / 2.0 + dy * scale)};
    }

    LatLng fromScreen(float x, float y, int width, int height, float density) {
        double scale = TILE_SIZE_DP * density * Math.pow(2, cameraPosition.zoom);
        double mx = mercatorX(cameraPosition.target.longitude) + (x - width / 2.0) / scale;
        double my = mercatorY(cameraPosition.target.latitude) + (y - height / 2.0) / scale;
        return new LatLng(latitudeOf(Math.max(0, Math.min(1, my))), longitudeOf(mx));
    }
}

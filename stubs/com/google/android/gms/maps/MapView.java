// Stand-in for Google Play services maps' MapView: the real view shows a map drawn by the Play services app, which
// these machines do not have. This one is a plain View with the lifecycle calls the app makes; getMapAsync hands
// its GoogleMap to the callback on the main thread once the view is created. It draws the map's polylines and
// markers (and the shown info window) over a background for the map type, and turns a tap into a marker click,
// an info window click or a map click at the tapped position.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean created;
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        pendingCallbacks.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        mainHandler.post(() -> {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
        });
    }

    /**
     * savedInstanceState is ignored, unlike the real MapView, which restores its map state from
     * it; a recreated view starts again at (0, 0), zoom 2.
     */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (!pendingCallbacks.isEmpty()) deliver();
    }

    /**
     * Empty here, and likewise the other lifecycle calls; the real MapView passes them on to its
     * map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
        pendingCallbacks.clear();
    }

    public void onLowMemory() {
    }

    /**
     * Writes nothing to outState, while the real MapView saves its map state there.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private int backgroundFor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NONE: return Color.TRANSPARENT;
            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_HYBRID: return 0xff2e4a2e;
            case GoogleMap.MAP_TYPE_TERRAIN: return 0xffdfe6c8;
            default: return 0xffebe6dc;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        float density = density();
        canvas.drawColor(backgroundFor(map.getMapType()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline polyline : map.polylines()) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : polyline.getPoints()) {
                float[] xy = map.toScreen(point, width, height, density);
                if (first) path.moveTo(xy[0], xy[1]); else path.lineTo(xy[0], xy[1]);
                first = false;
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers()) {
            float[] xy = map.toScreen(marker.getPosition(), width, height, density);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().resolve(getContext());
            if (icon != null) {
                canvas.drawBitmap(icon, xy[0] - icon.getWidth() / 2f, xy[1] - icon.getHeight(), paint);
            } else {
                float hue = marker.getIcon() == null ? 0f : marker.getIcon().hue;
                paint.setColor(Color.HSVToColor(new float[]{hue, 0.85f, 0.9f}));
                canvas.drawCircle(xy[0], xy[1] - 12 * density, 8 * density, paint);
            }
        }
        Marker shown = map.infoWindowMarker();
        if (shown != null && (shown.getTitle() != null || shown.getSnippet() != null)) {
            RectF box = infoWindowRect(shown);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(14 * density);
            float y = box.top + 20 * density;
            if (shown.getTitle() != null) {
                canvas.drawText(shown.getTitle(), box.left + 8 * density, y, paint);
                y += 18 * density;
            }
            if (shown.getSnippet() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(shown.getSnippet(), box.left + 8 * density, y, paint);
            }
        }
    }

    private RectF infoWindowRect(Marker marker) {
        float density = density();
        float[] xy = map.toScreen(marker.getPosition(), getWidth(), getHeight(), density);
        float bottom = xy[1] - 28 * density;
        return new RectF(xy[0] - 100 * density, bottom - 48 * density, xy[0] + 100 * density, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a tap is handled; drags and pinches go to View and do not pan or zoom as on the
        // real map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y) {
        float density = density();
        Marker shown = map.infoWindowMarker();
        if (shown != null && infoWindowRect(shown).contains(x, y)) {
            map.clickInfoWindow(shown);
            return;
        }
        List<Marker> markers = map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            float[] xy = map.toScreen(marker.getPosition(), getWidth(), getHeight(), density);
            float dx = x - xy[0], dy = y - (xy[1] - 12 * density);
            if (dx * dx + dy * dy <= 24 * density * 24 * density) {
                map.clickMarker(marker);
                return;
            }
        }
        map.clickMap(map.fromScreen(x, y, getWidth(), getHeight(), density));
    }
}

package com.mirivia.app720.app.features.map

import android.graphics.Color
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PolylineOptions
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.util2.isGPSPermissionsGranted
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Base of the map screens (a category's sheets, a sheet's addresses, a GPX track). It shows a
 * MapView; subclasses add markers in onMapReady, each with the sheet it stands for, and the points
 * the camera is fitted to. A tap on a marker shows its address; a tap on the info window of a
 * marker that belongs to a sheet opens that sheet.
 */
open class MapSheetFragment : Fragment(), OnMapReadyCallback {

    companion object {
        /** A sheet whose marker is shown selected when the camera is placed. */
        const val ARGUMENT_SHEET_ID = "map_sheet_id"
        const val ARGUMENT_SHEET_WF_ID = "map_sheet_wf_id"
        /** Map type name ("standard", "hybrid", "satellite"), as categories name it. */
        const val keyMapProvider = "map_provider"
        /** Colour of the GPX track, "#RRGGBB". */
        const val keyGpxColor = "gpx_color"

        private const val keyMapViewState = "map_view_state"
        private const val singlePointZoom = 15f
        private const val boundsPaddingDp = 48
    }

    // Named getAppActivity on the JVM, so it does not clash with Fragment.getActivity().
    @get:JvmName("getAppActivity")
    val activity: AppActivity
        get() = requireActivity() as AppActivity

    val markers: MutableList<Marker> = mutableListOf()
    val markerSheets: MutableMap<Marker, SheetInfo> = mutableMapOf()
    var boundsBuilder = LatLngBounds.Builder()
        private set
    var pointCount = 0
        private set

    private var lastPoint: LatLng? = null
    private var locationEnabled = false
    // The camera is fitted to the points unless a subclass turns it off.
    private var fitBounds = true
    private var mapView: MapView? = null

    /**
     * What a marker stands for: the sheet it opens (empty for none), the text shown in its info
     * window and the category the sheet is opened in.
     */
    class SheetInfo(val sheetId: String?, val text: String?, val categoryId: String?)

    fun setLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
    }

    fun setFitBounds(fit: Boolean) {
        fitBounds = fit
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = MapView(inflater.context)
        view.onCreate(savedInstanceState?.getBundle(keyMapViewState))
        view.getMapAsync(this)
        mapView = view
        return view
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.let { view ->
            outState.putBundle(keyMapViewState, Bundle().also { view.onSaveInstanceState(it) })
        }
    }

    override fun onDestroyView() {
        mapView?.onDestroy()
        mapView = null
        super.onDestroyView()
    }

    /**
     * Starts from an empty map: markers and bounds of an earlier map are dropped. Subclasses add
     * their markers after calling this, then call fitCamera.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        markers.clear()
        markerSheets.clear()
        boundsBuilder = LatLngBounds.Builder()
        pointCount = 0
        lastPoint = null

        when (arguments?.getString(keyMapProvider)) {
            "standard" -> googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            "hybrid" -> googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID)
            "satellite" -> googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
        }

        // The user's position is shown only once the location permission is granted.
        if (locationEnabled && activity.isGPSPermissionsGranted) {
            googleMap.isMyLocationEnabled = true
        }

        googleMap.setOnMarkerClickListener { marker ->
            markerSheets[marker]?.text?.let { marker.snippet = it }
            // false keeps the map's own handling: the camera moves to the marker and its info
            // window opens.
            false
        }
        googleMap.setOnInfoWindowClickListener { marker ->
            markerSheets[marker]?.let { info ->
                info.sheetId?.takeIf { it.isNotEmpty() }?.let { sheetId ->
                    OnClickManager.openSheet(activity, sheetId, info.categoryId)
                }
            }
        }
    }

    fun addBoundsPoint(latLng: LatLng) {
        boundsBuilder.include(latLng)
        lastPoint = latLng
        pointCount++
    }

    /**
     * The marker of the sheet named by ARGUMENT_SHEET_ID is centred and selected. Otherwise, when
     * fitting is on, a single point is centred and several are fitted into the view.
     */
    fun fitCamera(googleMap: GoogleMap) {
        val selectedId = arguments?.getString(ARGUMENT_SHEET_ID)
        val selected = selectedId?.let { id -> markerSheets.entries.firstOrNull { it.value.sheetId == id }?.key }
        if (selected != null) {
            markerSheets[selected]?.text?.let { selected.snippet = it }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selected.position, singlePointZoom))
            selected.showInfoWindow()
            return
        }

        if (!fitBounds) return

        val point = lastPoint
        if (pointCount == 1 && point != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, singlePointZoom))
        } else if (pointCount > 1) {
            val bounds = boundsBuilder.build()
            val padding = (boundsPaddingDp * resources.displayMetrics.density).toInt()
            // Bounds can only be applied once the map view has its size.
            mapView?.post {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
            }
        }
    }

    /**
     * A default marker in the hue of the app's colour; null for a blank content source, which
     * keeps the map's own marker.
     */
    fun defaultMarkerIcon(contentSource: String): BitmapDescriptor? {
        if (contentSource.isBlank()) return null
        val hsv = FloatArray(3)
        Color.colorToHSV(activity.themeColor, hsv)
        return BitmapDescriptorFactory.defaultMarker(hsv[0])
    }

    /**
     * Draws the track of a GPX file (its track, route or way points, in file order) in the colour
     * given under keyGpxColor, or the app's colour, and adds its points to the fitted bounds.
     */
    fun loadGpxTrack(googleMap: GoogleMap, path: String) {
        val points = mutableListOf<LatLng>()
        try {
            File(path).inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, null)
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG &&
                        (parser.name == "trkpt" || parser.name == "rtept" || parser.name == "wpt")) {
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        if (lat != null && lon != null) points.add(LatLng(lat, lon))
                    }
                    event = parser.next()
                }
            }
        } catch (e: Exception) {
            // An unreadable file draws what was read before the error.
        }

        if (points.isEmpty()) return

        val color = arguments?.getString(keyGpxColor)
            ?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: activity.themeColor
        googleMap.addPolyline(PolylineOptions().addAll(points).color(color).width(8f))
        points.forEach { addBoundsPoint(it) }
    }
}

/*
 * Shows every geolocated address of the sheets in one category as markers on a Google map, and
 * exposes the category title as a label through Source. newInstance stores the category id, the
 * agenda flag and the optional sheet ids. onCreate restores the category id and the flag from the
 * saved state or the arguments, and onSaveInstanceState writes them back. When the map is ready,
 * addMarkers applies the category's map settings, adds markers and bounds points, may add the
 * user's location to the bounds and may draw a downloaded GPX track; onMapReady then always fits
 * the camera.
 */
package com.mirivia.app720.app.features.sheets

import android.content.pm.ActivityInfo
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.download.queryDownloadDownloaded
import app.content.model.Download
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.map.MapSheetFragment
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.util2.getCoordinates
import com.mirivia.theswanhotelcollection.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import java.io.File

class CategoryMapFragment : MapSheetFragment(), Source {
    companion object {
        private val TAG = "AddressLocationFragment"

        /**
         * Lives on the companion, so it is called as CategoryMapFragment.getTag() and does not
         * replace Fragment's instance getTag().
         */
        fun getTag(): String = TAG

        fun newInstance(categoryId: String, isAgendaFuture: Boolean, sheetId: String?, sheetWFId: String?): CategoryMapFragment {
            val args = Bundle().apply {
                putString("categoryId", categoryId)
                putBoolean("isAgendaFuturSelected", isAgendaFuture)
                putString(MapSheetFragment.ARGUMENT_SHEET_ID, sheetId)
                putString(MapSheetFragment.ARGUMENT_SHEET_WF_ID, sheetWFId)
            }

            return CategoryMapFragment().apply {
                arguments = args
            }
        }
    }

    private var categoryId = ""
    private var isAgendaFuturSelected = false
    private var title = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("categoryId", categoryId)
        outState.putBoolean("isAgendaFuturSelected", isAgendaFuturSelected)
    }

    /**
     * title stays empty until addMarkers has found the category, so the label is empty before the
     * map is ready.
     */
    override fun getLabel(): String = title
    override fun isAvailable(): Boolean = false

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)

        addMarkers(googleMap)
        super.fitCamera(googleMap)
    }

    fun addMarkers(googleMap: GoogleMap) {
        val categoryRepository = activity.dao.categoryRepository
        val currentCategory = categoryRepository.findCategory(categoryId)
        if (currentCategory != null) {
            // The toolbar is renamed only while this fragment is the activity's current one, so a
            // fragment that is not current leaves the toolbar title untouched.
            if (activity.isCurrentFragment(this)) {
                val toolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)
                toolbarTitle.text = currentCategory.title
            }

            title = currentCategory.title

            // The category's map type is applied only when the arguments carry no map provider.
            // The numbers 1, 4 and 2 are GoogleMap's normal, hybrid and satellite types, and an
            // empty or unknown value keeps the current type.
            if (currentCategory.mapType.isNotEmpty() && arguments?.getString(MapSheetFragment.keyMapProvider) == null) {
                when (currentCategory.mapType) {
                    "standard" -> googleMap.setMapType(1)
                    "hybrid" -> googleMap.setMapType(4)
                    "satellite" -> googleMap.setMapType(2)
                    else -> {
                    }
                }
            }

            if (!currentCategory.isPoisVisible) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style_json_without_pois))
            }

            if (!currentCategory.isMapUiEnabled) {
                googleMap.uiSettings.isMapToolbarEnabled = false
            }

            val sheetRepository = activity.dao.sheetRepository
            // All sheets of the category are queried at once, passing the agenda flag restored in
            // onCreate.
            val assets = sheetRepository.queryByCategory(currentCategory, isAgendaFuturSelected, true, true).findAll()

            // A default position is set when the profile holds coordinates (as in SheetMapFragment)
            val ciblageParDefaut = activity.getAppPreferences().latitude != null || activity.getAppPreferences().longitude != null

            assets.forEach { asset ->
                if (asset.addresses.isNotEmpty()) {
                    val contentSource = asset.contentSource
                    // The default icon is resolved once per sheet from its content source; with no
                    // source, the markers use the map's standard icon.
                    val defaultMarker = contentSource?.run {
                        defaultMarkerIcon(this)
                    }

                    asset.addresses.filter { contact ->
                        // Seuls les points qui sont géoréférencés
                        contact.latitude != null && contact.longitude != null
                    }.forEach {
                        // Ignore l'adresse qui correspond à la position par défaut active
                        val currentLocation = activity.appPreferences
                        // Same rule as in SheetMapFragment: while the preference is active and
                        // holds at least one coordinate, an address equal to it on both latitude
                        // and longitude is not drawn.
                        if (!(currentLocation.isActive && ciblageParDefaut && it.longitude == currentLocation.longitude && it.latitude == currentLocation.latitude)) {
                            // The !! cannot fail here, because the filter above kept only
                            // addresses with both coordinates.
                            val latLng = LatLng(it.latitude!!, it.longitude!!)

                            val markerOptions = MarkerOptions().apply {
                                position(latLng)
                                title(asset.title)

                                if (defaultMarker != null) {
                                    icon(defaultMarker)
                                }
                            }

                            val marker = googleMap.addMarker(markerOptions)

                            marker.tag = latLng.toString()
                            markers.add(marker)

                            addBoundsPoint(latLng)

                            val sheetId: String? = asset.identifier

                            var text: String? = it.getFullAddress()
                            if (text == null) {
                                text = it.getCoordinates(activity)
                            }
                            // Each marker maps to its sheet id, its popup text and this category
                            // id; the text falls back to formatted coordinates when there is no
                            // full address.
                            markerSheets.set(marker, SheetInfo(sheetId, text, categoryId))
                        }
                    }
                }
            }

            // The user's position joins the bounds only when at least one marker was added and the
            // category asks for it, so with no markers it is not added. A null last location is
            // skipped.
            if(pointCount > 0) {
                if (currentCategory.isUserLocationIncluded) {
                    val currentLocation: Location? = activity.mUserLocationViewModel.getLocation().value
                    if(currentLocation != null) {
                        boundsBuilder.include(
                            LatLng(
                                currentLocation.latitude,
                                currentLocation.longitude
                            )
                        )
                    }
                }
            }

            if (currentCategory.gpxTrack.isNotEmpty()) {
                // The track is drawn only if the query returns a download record for this category
                // and track, its local path is non-empty, and the file still exists on disk.
                val callback = activity.dao.realm.queryDownloadDownloaded(Download.ImageRequestKind.categoryGpx(), categoryId, currentCategory.gpxTrack)

                val download = callback.findFirst()
                if (download != null && download.localPath.isNotEmpty()) {
                    val file = download.localPath
                    if (File(file).exists()) {
                        loadGpxTrack(googleMap, download.localPath)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle: Bundle = savedInstanceState ?: arguments!!
        // The category id is required, and the !! throws without it; a missing agenda flag
        // defaults to true, although newInstance always stores one.
        categoryId = bundle.getString("categoryId")!!
        isAgendaFuturSelected = bundle.getBoolean("isAgendaFuturSelected", true)

        setLocationEnabled(true)
        setFitBounds(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set before the view is created, so the screen may rotate to any of the four orientations
        // the sensor reports.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

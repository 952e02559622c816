/*
 * Shows one sheet's geolocated addresses as markers on a Google map and points the camera at a
 * chosen one. newInstance packs the sheet id, an optional category id and an optional target
 * position into the arguments. onCreate reads them back from the saved state if there is one, else
 * from the arguments, and onSaveInstanceState writes the same three keys. When the map is ready,
 * addMarkers fills the inherited markers list, the markerSheets map and the bounds, and onMapReady
 * then either zooms on one marker or fits the camera to all of them.
 */
package com.mirivia.app720.app.features.sheet.map

import android.os.Bundle
import com.mirivia.app720.app.features.map.MapSheetFragment
import com.mirivia.app720.util2.getCoordinates
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class SheetMapFragment : MapSheetFragment() {

    companion object {
        fun newInstance(sheetId: String, categoryId: String?, latLng: LatLng?): SheetMapFragment {
            val args = Bundle()

            args.putString("sheet_id", sheetId)
            args.putString("category_id", categoryId)
            args.putParcelable("latlng", latLng)

            val fragment = SheetMapFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var sheetId: String
    private var categoryId: String? = null
    private var latLng : LatLng? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("sheet_id", sheetId)
        outState.putString("category_id", categoryId)
        outState.putParcelable("latlng", latLng)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)

        addMarkers(googleMap)

        // The target is the requested position, or else the only marker when exactly one exists.
        // With no requested position and two markers, singleOrNull yields null, no marker matches,
        // and the camera is fitted instead. A requested position is used only if it equals a
        // marker's position exactly.
        val markerLatLng = latLng ?: markers.singleOrNull()?.position
        val targetMarker = markers.firstOrNull { it.position == markerLatLng }
        if (targetMarker != null) {
            val position = CameraPosition.Builder().apply {
                target(targetMarker.position)
                zoom(12f)
            }.build()

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            targetMarker.showInfoWindow()
        } else {
            super.fitCamera(googleMap)
        }
    }

    fun addMarkers(googleMap: GoogleMap) {
        val sheetRepository = activity.dao.sheetRepository
        // When no playable sheet has this id, no marker is added and onMapReady falls back to
        // fitting the camera.
        val sheet = sheetRepository.findPlayableSheet(sheetId)

        if (sheet != null) {
            val category = categoryId?.let { activity.dao.categoryRepository.findCategory(it) }

            // Comparing with false leaves the toolbar as it is when there is no category id or the
            // category is not found.
            if (category?.isMapUiEnabled == false) {
                googleMap.uiSettings.setMapToolbarEnabled(false)
            }

            val contentSource = sheet.contentSource
            val defaultMarker = contentSource?.run {
                defaultMarkerIcon(this)
            }

            if (sheet.addresses.isNotEmpty()) {
                sheet.addresses.forEach {
                    val lat = it.latitude
                    val lng = it.longitude
                    if (lat != null && lng != null) {
                        // Ignore l'adresse qui correspond à la position par défaut active
                        val currentLocation = activity.appPreferences
                        // Skips an address only while the preference is active, holds at least one
                        // coordinate, and matches the address on both latitude and longitude.
                        if (!(currentLocation.isActive && (currentLocation.latitude != null || currentLocation.longitude != null) && lng == currentLocation.longitude && lat == currentLocation.latitude)) {
                            // This local latLng shadows the field, so the requested target passed
                            // to newInstance is left unchanged.
                            val latLng = LatLng(lat, lng)

                            val markerOptions = MarkerOptions().apply {
                                position(latLng)
                                title(it.getTitle())

                                if (defaultMarker != null) {
                                    icon(defaultMarker)
                                }
                            }

                            val marker = googleMap.addMarker(markerOptions)

                            marker.setTag(latLng.toString())
                            markers.add(marker)

                            addBoundsPoint(latLng)

                            // The popup text is the full address, or the formatted coordinates
                            // when the address has none; the sheet and category ids in SheetInfo
                            // are left empty.
                            var text: String? = it.getFullAddress()
                            if (text == null) {
                                text = it.getCoordinates(activity)
                            }
                            markerSheets[marker] = SheetInfo("", text, "")
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved state takes precedence over the arguments; with neither, the !! throws, and a
        // missing sheet id throws as well.
        val bundle: Bundle = savedInstanceState ?: arguments!!

        sheetId = bundle.getString("sheet_id")!!
        categoryId = bundle.getString("category_id")
        latLng = bundle.getParcelable("latlng")

        setLocationEnabled(true)
        setFitBounds(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

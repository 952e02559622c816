/*
 * Shows a map sheet with a GPX track loaded from a file path, titling the host toolbar and
 * optionally enabling the user's location. newInstance packs the path, title, location flag, track
 * colour and map provider into the arguments. onCreate reads its three own values back, preferring
 * the saved state over the arguments, so they are set before onCreateView uses the title and
 * onMapReady uses the path. onMapReady draws the track only when the file exists, then fits the
 * camera either way.
 */
package com.mirivia.app720.app.features.gpx

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.map.MapSheetFragment
import com.google.android.gms.maps.GoogleMap
import java.io.File

class GpxMapFragment : MapSheetFragment() {

    companion object {
        val tag = "GpxFragment"
        private val keyGpxPath = "gpxPath"
        private val keyTitle = "title"
        private val keyMapShowUser = "mapShowUser"

        /**
         * The colour and provider go under MapSheetFragment's keys, so the superclass reads those
         * two; the other three are read back in onCreate.
         */
        fun newInstance(path: String, title: String, mapShowUser: Boolean, gpxColor: String?, mapProvider: String?): GpxMapFragment {
            val args = Bundle()
            args.putString(keyGpxPath, path)
            args.putString(keyTitle, title)
            args.putBoolean(keyMapShowUser, mapShowUser)
            args.putString(MapSheetFragment.keyMapProvider, mapProvider)
            args.putString(MapSheetFragment.keyGpxColor, gpxColor)
            return GpxMapFragment().apply { arguments = args }
        }
    }

    private lateinit var mGpxPath: String
    private lateinit var mTitle: String
    private var mapShowUser: Boolean = false

    // [START save_instance_state]
    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the same keys newInstance uses, so onCreate reads a restored bundle and the
        // initial arguments the same way.
        super.onSaveInstanceState(outState)
        outState.putString(keyGpxPath, mGpxPath)
        outState.putString(keyTitle, mTitle)
        outState.putBoolean(keyMapShowUser, mapShowUser)
    }
    // [END save_instance_state]

    // [START on_map_ready]
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // A missing file skips only the track; the map still appears and fitCamera still runs.
        if(File(mGpxPath).exists()) {
            loadGpxTrack(googleMap, mGpxPath)
        }
        super.fitCamera(googleMap)
    }
    // [END on_map_ready]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state, when present, wins over the arguments; path and title must be in one of
        // them, or the !! assertions throw.
        val data = savedInstanceState ?: arguments
        mGpxPath = data!!.getString(keyGpxPath)!!
        mTitle = data.getString(keyTitle)!!
        mapShowUser = data.getBoolean(keyMapShowUser)
        // Applied in onCreate, before the map view exists, using the flag read above.
        setLocationEnabled(mapShowUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Lets the map rotate with the device in every sensor direction, changing the host
        // activity's setting.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        val title_ =  requireActivity().findViewById<TextView>(ViewIds.textViewToolbarTitle)
        // The toolbar title view belongs to the activity and may be absent; then the title is not
        // shown.
        if(title_ != null) {
            title_.text = mTitle
        }
        val v = super.onCreateView(inflater, container, savedInstanceState)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

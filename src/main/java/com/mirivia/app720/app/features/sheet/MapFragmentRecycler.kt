/*
 * Shared recycler listener: when a map row is recycled, its map's drawn content is cleared and its
 * map type set to none; every other holder type is ignored.
 */
package com.mirivia.app720.app.features.sheet

import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap

internal object MapFragmentRecycler : RecyclerView.RecyclerListener {
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is SheetContentAdapter.MapViewHolder) {
            holder.map?.clear()
            holder.map?.setMapType(GoogleMap.MAP_TYPE_NONE)
        }
    }
}

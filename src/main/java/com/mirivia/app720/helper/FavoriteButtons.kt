/*
 * Shows and toggles a content item's favorite state on a floating action button.
 * bindFavoriteButton either hides the button or reads the stored favorite record to tint it, and
 * it wires clicks to toggleFavorite. toggleFavorite reads the record again, flips the state,
 * updates the tint and animation at once, and then writes through the DAO. The DAO's callback
 * reschedules favorite notifications. Both paths take their colors from getFavoriteColor, so the
 * tint matches the state everywhere.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.data.dao.AppDao

object FavoriteButtons {
    // Callers reach this object as FavoriteButtons.instance
    val instance: FavoriteButtons get() = this

    /**
     * A favorite gets the checked color resource, and anything else gets the unchecked one.
     */
    fun getFavoriteColor(context: Context, isFavorite: Boolean): Int = ContextCompat.getColor(context, if(isFavorite) R.color.floating_favorite_checked else R.color.floating_unchecked)

    fun bindFavoriteButton(floatingActionButtonFavorite: FloatingActionButton,
                           activity: AppActivity,
                           canFavorite: Boolean,
                           contentType: String,
                           contentId: String,
                           metadata: String?) {
        if (canFavorite) {
            // The click handler keeps only the ids, so each click reads the stored state again
            // instead of reusing isFavorite from below.
            floatingActionButtonFavorite.setOnClickListener { toggleFavorite(activity, activity.dao, floatingActionButtonFavorite, activity.appPreferences.localId, contentType, contentId, metadata) }
            // The item counts as a favorite when the query returns a first record; null means it
            // is not favorited.
            val isFavorite = activity.dao.favoriteQueries.queryFavoritesByType(activity.getAppPreferences().localId, contentType, contentId, metadata).findFirst()
            floatingActionButtonFavorite.setColorFilter(getFavoriteColor(activity, isFavorite != null))
            floatingActionButtonFavorite.visibility = View.VISIBLE
        } else {
            floatingActionButtonFavorite.visibility = View.GONE
        }
    }

    fun toggleFavorite(
                    context: Context,
                    dao: AppDao,
                    floatingActionButtonFavorite: FloatingActionButton,
                    localId: Long,
                    contentType: String,
                    contentId: String,
                    metadata: String?)
            {
        // State is read fresh on every toggle, so repeated clicks alternate: with no record,
        // newState is true (add), and with a record it is false (remove).
        val currentState = dao.favoriteQueries.queryFavoritesByType(localId, contentType, contentId, metadata).findFirst()
        val newState = currentState == null
        // Tint and animation are applied before the DAO write, so the button shows the new state
        // right away; the bounce plays only when adding.
        floatingActionButtonFavorite.setColorFilter(getFavoriteColor(context, newState))
        if (newState) {
            YoYo.with(Techniques.BounceIn).duration(300).playOn(floatingActionButtonFavorite)
        }
        // Once the DAO has toggled, the callback hands its realm and result to NotificationHelper
        // to reschedule favorite notifications.
        dao.favoriteQueries.toggleFavorite(contentType, contentId, newState, metadata,
                { realm, result ->
                    NotificationHelper.rescheduleFavorites(context, realm, result)
                })
    }
}

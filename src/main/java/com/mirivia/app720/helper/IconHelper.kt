package com.mirivia.app720.helper

import android.content.Context
import com.mirivia.app720.util2.screenWidthInPixel

object IconHelper {
    // Callers reach this object as IconHelper.instance
    val instance: IconHelper get() = this

    /**
     * Icon face to border size (320 = 50)
     */
    fun getIconSize(context: Context): Int {
        // The icon is 50 px per 320 px of screen width. A 1080 px screen gives 1080 * 50 / 320 =
        // 168, since integer division drops the .75.
        return context.screenWidthInPixel * 50 / 320
    }

    /**
     * Get corresponding ic for icon name text
     */
    fun getCategoryIconId(context: Context, categoryIcon: String): Int {
        val iconName = String.format("app360_%1\$s", categoryIcon)
        val iconResID = context.resources
            .getIdentifier(iconName, "drawable", context.packageName)
        // getIdentifier returns 0 when no drawable named app360_<categoryIcon> exists, and the
        // default icon is then used.
        if (iconResID != 0) {
            return iconResID
        }
        val VALUE_DEFAULT_ICON = "app360_fleche_droite"
        return context.resources
            .getIdentifier(VALUE_DEFAULT_ICON, "drawable", context.packageName)
    }
}

/*
 * Turns color strings from a BusinessProfile into packed Android color ints, for the background
 * color and for the palette list.
 */
package com.mirivia.app720.util

import android.annotation.SuppressLint
import android.graphics.Color
import app.content.model.BusinessProfile

object ColorParser {

    @SuppressLint("Range")
    fun parseColor(appPreference: BusinessProfile) : Int = Color.parseColor(appPreference.backgroundColor)

    fun parseColors(appPreference: BusinessProfile) : ArrayList<Int> {
        val colorsInt = arrayListOf<Int>()
        appPreference.colors.forEach {
            colorsInt.add(Color.parseColor(it))
        }
        return colorsInt
    }

    /**
     * Throws if position is outside the colors list; Color.parseColor throws
     * IllegalArgumentException for any unparseable string.
     */
    fun parseColorAt(appPreference: BusinessProfile, position: Int) : Int {
        return Color.parseColor(appPreference.colors[position])
    }
}

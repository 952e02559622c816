/*
 * Receives the date picked in DatePickerFragment, with month counted from 1 to 12.
 */
package com.mirivia.app720.app.features.pickers.date

interface DatePickerListener {
    fun onDateSet(year: Int, month: Int, day: Int)
}

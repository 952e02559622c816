/*
 * Pairs a date with whether it is shown as a month or a day.
 */
package com.mirivia.app720

import java.util.Date

class DateItem(val date: Date, val dateUIType: DateUIType) {
    enum class DateUIType {
        MONTH,
        DAY
    }
}

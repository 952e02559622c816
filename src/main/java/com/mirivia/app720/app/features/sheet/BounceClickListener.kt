/*
 * Plays a 300 ms bounce on the tapped view, then asks CalendarEventHelper to add a calendar event
 * built from the item's subtitle and the occurrence. When the occurrence is null, a click does
 * nothing at all.
 */
package com.mirivia.app720.app.features.sheet

import android.view.View
import app.content.model.ContentItem
import app.content.model.SheetOccurrence
import com.mirivia.app720.helper.CalendarEventHelper
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class BounceClickListener(
    private val sheetOccurrence: SheetOccurrence?,
    private val contentItem: ContentItem
) : View.OnClickListener {

    override fun onClick(v: View) {
        sheetOccurrence ?: return

        YoYo.with(Techniques.BounceIn)
            .duration(300)
            .playOn(v)

        CalendarEventHelper.addEventToCalendar(
            v.context,
            contentItem.subtitle,
            sheetOccurrence
        )
    }

}

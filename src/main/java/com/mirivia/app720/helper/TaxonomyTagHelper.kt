/*
 * Fills a tag container with a sheet's tags, each coloured from a five-entry palette. Tags are
 * ordered first by the position of their taxonomy step and then by tag position within that step.
 * Each distinct taxonomy id is looked up in Realm once. The container is cleared on every call and
 * hidden when the sheet has no tags.
 */
package com.mirivia.app720.helper

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ColorParser
import com.mirivia.theswanhotelcollection.R
import app.content.model.ContentItem
import app.content.model.SheetStep
import app.content.model.SheetTag2

object TaxonomyTagHelper {

    fun bindTags(activity: AppActivity, tagContainerLayout: TagContainerLayout, sheet: ContentItem) {
        // Clearing first keeps a rebind from adding the same tags twice.
        tagContainerLayout.removeAllTags()
        val sheetTags = sheet.tags
        if (sheetTags.isNotEmpty()) {
            val tagStepIdToSheetStep = HashMap<Int, SheetStep>()
            for (sheetTag in sheetTags) {
                // The map caches one lookup per taxonomy id. Ids with no stored SheetStep are left
                // out of the map.
                if (!tagStepIdToSheetStep.containsKey(sheetTag.taxonomyId)) {
                    val sheetStep = activity.dao.realm.where(SheetStep::class.java).equalTo("id", sheetTag.taxonomyId).findFirst()
                    if (sheetStep != null) {
                        tagStepIdToSheetStep[sheetTag.taxonomyId] = sheetStep
                    }
                }
            }

            // A tag whose taxonomy id has no stored step never reaches orderedSheetTags and is not
            // shown, yet the container stays visible. For example, if step B has position 1 and
            // step A has position 2, all of B's tags come before A's.
            val tagSteps = tagStepIdToSheetStep.values.sortedBy { it.position }
            val orderedSheetTags = ArrayList<SheetTag2>()
            for (tagStep in tagSteps) {
                for (sheetTag in sheetTags.sortedBy { it.position }) {
                    if (sheetTag.taxonomyId == tagStep.id) {
                        orderedSheetTags.add(sheetTag)
                    }
                }
            }

            val tagColors = ColorParser.parseColors(activity.appPreferences)
            for (sheetTag in orderedSheetTags) {
                val color: Int
                // -1 is opaque white, which becomes the fill for tags outside the palette range.
                var backgroundColor = -1
                val textColor: Int
                // Only colour indexes 1..5 map to the configured palette
                if (sheetTag.colorIndex < 1 || sheetTag.colorIndex > 5) {
                    // Out-of-range tags get dark grey text, a light grey border and a white fill.
                    textColor = ContextCompat.getColor(activity, R.color.colorGreyDark)
                    color = ContextCompat.getColor(activity, R.color.colorGreyLight)
                } else {
                    textColor = Color.WHITE
                    // A tag's palette index starts at 1, so colorIndex 3 reads tagColors[2] and
                    // becomes both border and fill, with white text.
                    color = tagColors[sheetTag.colorIndex - 1]
                    backgroundColor = color
                }
                // The container's colour properties apply to the tag added next, so they are set
                // again before every addTag.
                tagContainerLayout.tagBorderColor = color
                tagContainerLayout.tagBackgroundColor = backgroundColor
                tagContainerLayout.tagTextColor = textColor
                tagContainerLayout.addTag(sheetTag.title)
            }
            tagContainerLayout.visibility = View.VISIBLE
        } else {
            tagContainerLayout.visibility = View.GONE
        }
    }
}

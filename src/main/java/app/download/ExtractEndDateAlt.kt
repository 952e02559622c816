package app.download

import app.content.model.SheetInstance

import java.util.Date

/**
 * Extract the event end date.
 */
internal object ExtractEndDateAlt : (SheetInstance) -> Date {
    /**
     * Only for instances with an occurrence; a null occurrence throws here.
     */
    override fun invoke(instance: SheetInstance) = instance.occurrence!!.endDate
}

package app.download

import app.content.model.SheetInstance

import java.util.Date

/**
 * Extract the event start date.
 */
internal object ExtractStartDate : (SheetInstance) -> Date {
    /**
     * Only for instances with an occurrence; a null occurrence throws here.
     */
    override fun invoke(instance: SheetInstance) = instance.occurrence!!.startDate
}

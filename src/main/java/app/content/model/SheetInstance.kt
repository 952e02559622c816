package app.content.model

/**
 * A sheet as listed: the sheet, and for an event the one occurrence this entry stands for.
 */
class SheetInstance(
    val sheet: ContentItem,
    val occurrence: SheetOccurrence? = null
)

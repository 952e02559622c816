/*
 * Immutable holders for one sheet parsed from an Imio page and its parts. Links, e-mails and
 * phones all use ImioLink, each entry carrying an order. type is the ImioType that the page's
 * "@type" resolved to.
 */
package app.json.sheets

import java.util.Date

/**
 * A sheet read from an Imio page. Its body (description) is HTML.
 */
class ImioSheet(
    val id: String,
    val title: String,
    val position: Int,
    val isGallery: Boolean,
    val description: String,
    val publishDate: Date,
    val images: List<ImioImage>,
    val periods: List<ImioPeriod>,
    val links: List<ImioLink>,
    val emails: List<ImioLink>,
    val phones: List<ImioLink>,
    val addresses: List<ImioAddress>,
    val type: ImioType
)

/**
 * An image of an Imio sheet: its file name, its thumbnail (collection), large (banner) and original
 * (download) scales, and its caption.
 */
class ImioImage(
    val fromNet: Boolean,
    val filename: String,
    val collection: String,
    val banner: String,
    val download: String,
    val order: Int,
    val description: String?
)

/**
 * A date of an Imio event; the times ("HH:mm") are null for an all-day date.
 */
class ImioPeriod(
    val startDate: Date,
    val endDate: Date,
    val startTime: String?,
    val endTime: String?
)

/**
 * A web link, an e-mail address or a phone number of an Imio sheet.
 */
class ImioLink(
    val label: String,
    val value: String,
    val order: Int
)

/**
 * An address of an Imio sheet. The coordinates may be null, the other parts are always non-null
 * strings, and order places it among the sheet's addresses.
 */
class ImioAddress(
    val label: String,
    val city: String,
    val country: String,
    val latitude: Double?,
    val longitude: Double?,
    val street: String,
    val number: String,
    val box: String,
    val postalCode: String,
    val order: Int
)

/*
 * An immutable holder for one parsed Hades offer. mails and phones share the Contact shape, and
 * the nested classes mirror the Realm models: Website like SheetRelation, File like FileItem,
 * Contact like Mail and Phone.
 */
package app.json.sheets

import java.util.Date

/**
 * A sheet read from the Hades directory (an offer), with its media, links, contacts, addresses and
 * dates.
 */
class HadesSheet(
    val id: String,
    val title: String,
    val reference: String,
    val body: String,
    val images: List<Image>,
    val websites: List<Website>,
    val files: List<File>,
    val mails: List<Contact>,
    val phones: List<Contact>,
    val addresses: List<Address>,
    val occurrences: List<Occurrence>
) {
    class Image(val title: String, val url: String, val position: Int, val copyright: String)

    class Website(val url: String, val label: String, val type: String)

    class File(val name: String, val url: String, val title: String, val extension: String)

    class Contact(val label: String, val value: String, val type: String)

    /**
     * Only title, city, latitude and longitude may be null; every other address part is always a
     * non-null string.
     */
    class Address(
        val title: String?,
        val name: String,
        val number: String,
        val street: String,
        val postalCode: String,
        val city: String?,
        val region: String,
        val country: String,
        val latitude: Double?,
        val longitude: Double?
    )

    /**
     * Unlike SheetOccurrence, an occurrence here has no id or times, only begin and end dates.
     */
    class Occurrence(val title: String, val description: String, val begin: Date, val end: Date)
}

/*
 * Maps Imio "@type" strings to enum constants and to the Category kind each one produces.
 */
package app.json.sheets

import app.content.model.Category

/**
 * The Imio content types ("@type") the app reads, and the kind of category each becomes.
 */
enum class ImioType(val value: String, val category: String) {
    folder("Folder", Category.directoryType()),
    collection("Collection", Category.directoryType()),
    document("Document", Category.documentType()),
    event("Event", Category.documentType()),
    newsItem("News Item", Category.documentType()),
    organization("imio.directory.Organization", Category.documentType());

    companion object {
        /**
         * A linear, case-sensitive search over the six constants that returns null for anything
         * unknown. For example, fromValue("Event") gives event, but fromValue("event") gives null.
         */
        fun fromValue(value: String): ImioType? = values().firstOrNull { it.value == value }
    }
}

package app.json

/**
 * A sub-category read from an Imio directory page: its id, title, page url and position.
 */
class CategoryImio(
    val id: String,
    val title: String,
    val url: String,
    val position: Int
)

/*
 * Holds the source names as compile-time constants. Category.source defaults to SOURCE_APP360, and
 * sourceImio() returns the very same string as SOURCE_IMIO.
 */
package app.content.model

/**
 * Where a category or a sheet comes from (their "source" field): the app's own backend, or one of
 * the outside directories it imports (Imio, Hades).
 */
object DataSource {
    const val SOURCE_APP360 = "app360"
    const val SOURCE_IMIO = "imio"
    const val SOURCE_HADES = "hades"

    // The form the repositories call for the Imio source
    fun sourceImio() = SOURCE_IMIO
}

/*
 * The constants are lowercase so that each name equals the status string it is compared with.
 */
package app.json

/**
 * The status the backend gives each entry of a sync list (apps, orders, users); compared by name.
 */
enum class AppStatus {
    delete,
    update,
    create
}

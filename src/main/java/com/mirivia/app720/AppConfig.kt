/*
 * A single holder for a per-flavour setting, exposed as a read-only, nullable property that
 * callers must null-check.
 */
package com.mirivia.app720

/**
 * The flavour's settings. FLAVOR_SECRET_KEY is the flavour's secret key, sent to /api/app as
 * external_db. The key is not part of the source, so it is left unset: null, and external_db is
 * then left out of the request.
 */
object AppConfig {
    val FLAVOR_SECRET_KEY: String? = null
}

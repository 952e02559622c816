/*
 * A single holder for the signing fingerprint, exposed as a read-only, nullable property that
 * callers must null-check before use.
 */
package com.mirivia.app720

/**
 * The SHA-1 fingerprint of the certificate the app is signed with, sent to /api/app as
 * external_db. The release certificate is not part of the source, so it is left unset: null, and
 * external_db is then left out of the request.
 */
object AppSignature {
    val SHA1: String? = null
}

/*
 * Builds a mail-compose intent carrying the recipient, subject and body as extras, and hands it to
 * ShareIntentBuilder.startSafely to launch.
 */
package com.mirivia.app720.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.mirivia.app720.util.ShareIntentBuilder

/**
 * Intents handed to other apps.
 */
object IntentUtils {

    /**
     * Opens a mail app with the address, subject and body filled in. Only mail apps answer a
     * "mailto:" SENDTO intent; with none installed, startSafely shows its message instead.
     */
    fun sendEmail(context: Context, email: String, subject: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in a
            // one-element array.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        ShareIntentBuilder.startSafely(context, intent, false, null)
    }
}

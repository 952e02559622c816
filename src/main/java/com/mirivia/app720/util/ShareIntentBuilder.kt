/*
 * Builds a share chooser from a subject, text, and image and PDF URIs collected through chained
 * setters. createIntent asks for PDF intents, then image intents, and always a plain-text intent.
 * It puts the first resulting intent in the chooser and the rest in its initial-intents extra.
 * Below API 29 each group expands into one explicit intent per resolving activity, and packages
 * claimed by an earlier group are skipped, so group order decides where a package appears. From
 * API 29 each group contributes its base intent unchanged.
 */
package com.mirivia.app720.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast

class ShareIntentBuilder (private val context: Context) {
    private var chooserTitle: String = ""
    /**
     * An empty string means not set; the setters map null to empty, and the intent builders leave
     * empty extras off.
     */
    private var subject: String = ""
    private var text: String = ""

    /**
     * Images are shared on their own and are also appended after the PDFs in the PDF intent.
     */
    private val imageUris: ArrayList<Uri> = arrayListOf()
    private val pdfUris: ArrayList<Uri> = arrayListOf()
    private val videoUris: ArrayList<Uri> = arrayListOf()

    private val resInfo: MutableMap<Any?, Any?> = HashMap<Any?, Any?>()
    /**
     * Packages already given an explicit intent. It is shared by all passes and never cleared, so
     * each package gets at most one intent per builder.
     */
    private val excludedPackages: MutableList<String> = ArrayList<String>()

    // Facebook is left out of plain text shares
    private fun queryResolvedIntents(packageIntent: Intent, uris: ArrayList<Uri>?): List<Intent> {

        // From API 29 the intent is returned as is
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return listOf(packageIntent)

        // This probe only decides whether anything can handle the intent; if nothing can, an empty
        // list is returned.
        val exactMatches = context.packageManager.queryIntentActivities(packageIntent, PackageManager.MATCH_DEFAULT_ONLY).size > 0

        val intents: MutableList<Intent> = ArrayList<Intent>()

        if (exactMatches) {
            // Flag 0 lists matches without the default-category filter, so this list can hold
            // activities the probe skips.
            val resolvedInfoList: List<ResolveInfo> = context.packageManager.queryIntentActivities(packageIntent, 0)
            for (resolveInfo in resolvedInfoList) {
                val packageName: String = resolveInfo.activityInfo.packageName
                if (!excludedPackages.contains(packageName)) {
                    // Every caller sets a type, so the non-null assertion holds.
                    if (packageName.equals(FB_PACKAGE_NAME, true)
                        && packageIntent.getType()!!.equals("text/plain", true)) {
                        continue
                    }

                    // On KitKat and older, read access to each URI is granted to the target
                    // package explicitly.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && uris != null) {
                        for (i in uris.indices) {
                            context.grantUriPermission(packageName, uris[i], Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    }
                    // Recording the package keeps only its first matching activity and makes later
                    // passes skip it.
                    excludedPackages.add(packageName)
                    // A copy of the base intent is made explicit to this one activity.
                    val share = Intent(packageIntent)
                    share.setComponent(ComponentName(packageName, resolveInfo.activityInfo.name))
                    intents.add(share)

                }
            }
        }
        return intents
    }

    private fun createImageIntents(): List<Intent> {
        val packageIntent = Intent()
        packageIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
        packageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)

        packageIntent.setType("image/*")

        if (subject.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        if (text.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_TEXT, text)
        }

        return queryResolvedIntents(packageIntent, imageUris)
    }

    /**
     * PDF URIs come first, then images, all sent under the application/pdf type.
     */
    private fun createPdfIntents(): List<Intent> {
        val packageIntent = Intent()
        packageIntent.setAction(Intent.ACTION_SEND_MULTIPLE)
        val allUris: ArrayList<Uri> = arrayListOf()
        allUris.addAll(pdfUris)
        allUris.addAll(imageUris)

        packageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, allUris)
        packageIntent.setType("application/pdf")

        if (subject.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        if (text.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_TEXT, text)
        }

        return queryResolvedIntents(packageIntent, allUris)
    }

    /**
     * No URIs are passed, so the text pass makes no permission grants.
     */
    private fun createTextIntents(): List<Intent> {
        val packageIntent = Intent()
        packageIntent.setAction(Intent.ACTION_SEND)
        packageIntent.setType("text/plain")

        if (subject.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }

        if (text.isNotEmpty()) {
            packageIntent.putExtra(Intent.EXTRA_TEXT, text)
        }

        return queryResolvedIntents(packageIntent, null)
    }

    /**
     * Null URIs are ignored, and the builder is returned for chaining.
     */
    fun addImage(uri: Uri?): ShareIntentBuilder {
        uri?.let {
            imageUris.add(it)
        }
        return this
    }

    fun addImages(uris: ArrayList<Uri>): ShareIntentBuilder {
        imageUris.addAll(uris)
        return this
    }

    fun addPdf(uri: Uri?): ShareIntentBuilder {
        uri?.let {
            pdfUris.add(it)
        }
        return this
    }

    fun addPdfs(uris: ArrayList<Uri>): ShareIntentBuilder {
        pdfUris.addAll(uris)
        return this
    }

    /**
     * Groups are built in PDF, image, text order; below API 29 that order decides which group
     * claims a package.
     */
    fun createIntent(): Intent? {
        val hasPdf = pdfUris.isNotEmpty()
        val hasImages = imageUris.isNotEmpty()

        val intents = arrayListOf<Intent>()
        if (hasPdf) {
            intents.addAll(createPdfIntents())
        }

        if (hasImages)  {
            intents.addAll(createImageIntents())
        }

        // Text intents are always requested, so a chooser can be offered even with no attachments.
        intents.addAll(createTextIntents())

        return if (intents.isNotEmpty()) {
            // For example, on API 29+ with PDFs and images, the PDF intent becomes the chooser
            // target, and the image and text intents become the extra initial entries.
            val finalIntent = Intent.createChooser(intents.removeAt(0), chooserTitle)
            finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray<Parcelable>())
            finalIntent
        } else {
            // Reachable only below API 29, since from API 29 the text group always contributes one
            // intent.
            Toast.makeText(context, "Aucune application n'a été trouvé pour effectuer cette action", Toast.LENGTH_LONG).show()
            null
        }
    }

    /**
     * Exceptions from building or starting the chooser are caught and ignored.
     */
    fun share() {
        try {
            createIntent()?.let { context.startActivity(it) }
        } catch (e: Exception) {
        }
    }

    fun setSubject(subject: String?): ShareIntentBuilder {
        this.subject = subject ?: ""
        return this
    }

    fun setText(text: String?): ShareIntentBuilder {
        this.text = text ?: ""
        return this
    }

    fun setChooserTitle(title: String?): ShareIntentBuilder {
        this.chooserTitle = title ?: ""
        return this
    }

    companion object {
        private const val FB_PACKAGE_NAME = "com.facebook.katana"

        /**
         * Starts the intent, optionally wrapped in a chooser, only if some default-category
         * activity resolves it. A launch failure and the no-match case are each reported with a
         * long toast.
         */
        fun startSafely(context: Context, intent: Intent, useChooser: Boolean, chooserTitle: String?) {
            val matches = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (matches.size > 0) {
                try {
                    if (useChooser) {
                        context.startActivity(Intent.createChooser(intent, chooserTitle))
                    } else {
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Une erreur s'est produite lors de l'ouverture de l'application..", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "Aucune application n'a été trouvé pour effectuer cette action", Toast.LENGTH_LONG).show()
            }
        }
    }
}

package app.download

import android.content.Context
import app.content.model.Download
import io.realm.Realm
import io.realm.RealmQuery

/**
 * Realm only allows createObject inside a write transaction, so callers must wrap this call in
 * one. Every field of the new record is set here.
 */
fun Realm.createDownload(type: Int, typeId: String, name: String, url: String, onDemand: Boolean, required: Boolean, requestTimeInSeconds: Long) {
	createObject(Download::class.java).apply {
		this.type = type
		this.typeId = typeId
		this.name = name
		this.url = url
		this.onDemand = onDemand
		this.required = required
		this.requestTimeInSeconds = requestTimeInSeconds
	}
}

/**
 * Field names are strings checked against Download properties at runtime. Renaming a property
 * means changing every query in this file.
 */
fun Realm.queryDownload(type: Int, typeId: String, name: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		n("type", type)
		p("name", name)
	}
}

fun Realm.queryDownloadDownloaded(type: Int, typeId: String, name: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		n("type", type)
		p("name", name)
		// Uses the same criteria as queryDownload, plus the "downloaded" field with true.
		m("downloaded", true)
	}
}

fun Realm.queryDownloads(type: Int, typeId: String) = where(Download::class.java).apply {
	n("type", type)
	p("typeId", typeId)
}

/**
 * Also matches on "url", so a record with the same name but another url is not matched.
 */
fun Realm.queryDownloads(type: Int, typeId: String, name: String, url: String) = where(Download::class.java).apply {
	p("typeId", typeId)
	n("type", type)
	p("name", name)
	p("url", url)
}

/**
 * The records are handled before the ad directory for typeId is removed. The directory is removed
 * even when no record matches.
 */
fun Realm.clearDownloadsFromAd(context: Context, typeId: String) {
	queryDownloadsFromAd(typeId).v().c()
	DownloadHelper.getAdDir(context, typeId).deleteRecursively()
}

/**
 * The clear and ToDelete functions both use this query, so they always see the same two ad types.
 */
private fun Realm.queryDownloadsFromAd(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		c()
		n("type", Download.TYPE_AD_IMAGE)
		V()
		n("type", Download.TYPE_AD_IMAGE_FULL)
		k()
	}
}

/**
 * Matches the same ad records, narrowed by requestTimeInSeconds.
 */
fun Realm.queryDownloadsFromAdToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromAd(typeId).apply {
		S("requestTimeInSeconds", requestTimeInSeconds)
	}
}

private fun Realm.queryDownloadsFromApp(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		c()
		n("type", Download.TYPE_APP_IMAGE)
		V()
		n("type", Download.TYPE_FILE_APP)
		k()
	}
}

fun Realm.queryDownloadsFromAppToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromApp(typeId).apply {
		S("requestTimeInSeconds", requestTimeInSeconds)
	}
}

/**
 * Category downloads span two directories, one per type, so both are removed.
 */
fun Realm.clearDownloadsFromCategory(context: Context, typeId: String) {
	queryDownloadsFromCategory(typeId).v().c()
	DownloadHelper.getCategoriesPicturesDir(context, typeId).deleteRecursively()
	DownloadHelper.getCategoryDownloadDir(context, typeId).deleteRecursively()
}

private fun Realm.queryDownloadsFromCategory(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		c()
		n("type", Download.TYPE_CATEGORY_IMAGE)
		V()
		n("type", Download.TYPE_CATEGORY_DOWNLOAD_IMAGE)
		k()
	}
}

fun Realm.queryDownloadsFromCategoryToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromCategory(typeId).apply {
		S("requestTimeInSeconds", requestTimeInSeconds)
	}
}

fun Realm.clearDownloadsFromMessage(context: Context, typeId: String) {
	queryDownloadsFromMessage(typeId).v().c()
	DownloadHelper.getMessageDir(context, typeId).deleteRecursively()
}

private fun Realm.queryDownloadsFromMessage(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		n("type", Download.TYPE_MESSAGE_IMAGE)
	}
}

fun Realm.queryDownloadsFromMessageToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromMessage(typeId).apply {
		S("requestTimeInSeconds", requestTimeInSeconds)
	}
}

fun Realm.clearDownloadsFromSheet(context: Context, typeId: String) {
	queryDownloadsFromSheet(typeId).v().c()
	DownloadHelper.getSheetPicturesDir(context, typeId).deleteRecursively()
	DownloadHelper.getSheetFilesDir(context, typeId).deleteRecursively()
}

/**
 * Lists the six sheet types. A new sheet type must be added here, or its records are skipped by
 * both clear and ToDelete.
 */
private fun Realm.queryDownloadsFromSheet(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		p("typeId", typeId)
		b()
		c()
		n("type", Download.TYPE_SHEET_IMAGE)
		V()
		n("type", Download.TYPE_SHEET_MP3)
		V()
		n("type", Download.TYPE_SHEET_PDF)
		V()
		n("type", Download.TYPE_SHEET_DOC)
		V()
		n("type", Download.TYPE_SHEET_ZIP)
		V()
		n("type", Download.TYPE_SHEET_IMAGE_HI)
		k()
	}
}

fun Realm.queryDownloadsFromSheetToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromSheet(typeId).apply {
		S("requestTimeInSeconds", requestTimeInSeconds)
	}
}

/**
 * Same as the next query without the "required" condition.
 */
fun Realm.queryNotDownloadedAndNotOnDemand(): RealmQuery<Download> {
	return where(Download::class.java).apply {
		m("downloaded", false)
		m("onDemand", false)
	}
}

fun Realm.queryNotDownloadedAndRequiredAndNotOnDemand(): RealmQuery<Download> {
	return where(Download::class.java).apply {
		m("downloaded", false)
		m("required", true)
		m("onDemand", false)
	}
}

/*
 * Creates Download records in Realm and builds queries over them, keyed by a type code, a typeId
 * and a name. Private per-source queries (ad, app, category, message, sheet) match one typeId
 * together with the type codes that belong to that source. Their public ToDelete variants narrow
 * the match to records requested before a given time. The clear functions delete every matching
 * record and then the source's folders on disk. Queries are returned unexecuted, so callers can
 * add conditions, sort, or call findAll or findFirst.
 */
package app.download

import android.content.Context
import app.content.model.Download
import io.realm.Realm
import io.realm.RealmQuery

/**
 * Inserts a new managed Download and copies every argument onto it; Realm only allows createObject
 * inside a write transaction, so callers must already be in one.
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
 * Matches one logical file by type, typeId and name whatever its download state; the conditions in
 * the apply block are ANDed.
 */
fun Realm.queryDownload(type: Int, typeId: String, name: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		equalTo("type", type)
		equalTo("name", name)
	}
}

/**
 * Uses the same key as queryDownload but also requires downloaded to be true, so a record that is
 * still pending is not returned.
 */
fun Realm.queryDownloadDownloaded(type: Int, typeId: String, name: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		equalTo("type", type)
		equalTo("name", name)
		equalTo("downloaded", true)
	}
}

/**
 * Matches every Download of one type and typeId, across all names.
 */
fun Realm.queryDownloads(type: Int, typeId: String) = where(Download::class.java).apply {
	equalTo("type", type)
	equalTo("typeId", typeId)
}

/**
 * Adds the url to the key, so a record whose url differs for the same name does not match.
 */
fun Realm.queryDownloads(type: Int, typeId: String, name: String, url: String) = where(Download::class.java).apply {
	equalTo("typeId", typeId)
	equalTo("type", type)
	equalTo("name", name)
	equalTo("url", url)
}

/**
 * Deletes the database records first and then the ad folder with everything under it;
 * deleteAllFromRealm also needs an open write transaction.
 */
fun Realm.clearDownloadsFromAd(context: Context, typeId: String) {
	queryDownloadsFromAd(typeId).findAll().deleteAllFromRealm()
	DownloadHelper.getAdDir(context, typeId).deleteRecursively()
}

/**
 * Builds typeId AND (adImage OR adFullscreenImage); the group keeps the OR from swallowing the
 * typeId condition.
 */
private fun Realm.queryDownloadsFromAd(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		beginGroup()
		equalTo("type", Download.ImageRequestKind.adImage())
		or()
		equalTo("type", Download.ImageRequestKind.adFullscreenImage())
		endGroup()
	}
}

/**
 * The comparison is strict: with requestTimeInSeconds 200, a record stamped 150 matches, while one
 * stamped 200 is kept.
 */
fun Realm.queryDownloadsFromAdToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromAd(typeId).apply {
		lessThan("requestTimeInSeconds", requestTimeInSeconds)
	}
}

private fun Realm.queryDownloadsFromApp(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		beginGroup()
		equalTo("type", Download.ImageRequestKind.appImage())
		or()
		equalTo("type", Download.ImageRequestKind.appLogo())
		endGroup()
	}
}

fun Realm.queryDownloadsFromAppToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromApp(typeId).apply {
		lessThan("requestTimeInSeconds", requestTimeInSeconds)
	}
}

/**
 * Deletes two folders for a category: the category folder and its download folder.
 */
fun Realm.clearDownloadsFromCategory(context: Context, typeId: String) {
	queryDownloadsFromCategory(typeId).findAll().deleteAllFromRealm()
	DownloadHelper.getCategoryDir(context, typeId).deleteRecursively()
	DownloadHelper.getCategoryDownloadDir(context, typeId).deleteRecursively()
}

private fun Realm.queryDownloadsFromCategory(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		beginGroup()
		equalTo("type", Download.ImageRequestKind.categoryImage())
		or()
		equalTo("type", Download.ImageRequestKind.categoryGpx())
		endGroup()
	}
}

fun Realm.queryDownloadsFromCategoryToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromCategory(typeId).apply {
		lessThan("requestTimeInSeconds", requestTimeInSeconds)
	}
}

fun Realm.clearDownloadsFromMessage(context: Context, typeId: String) {
	queryDownloadsFromMessage(typeId).findAll().deleteAllFromRealm()
	DownloadHelper.getMessageDir(context, typeId).deleteRecursively()
}

private fun Realm.queryDownloadsFromMessage(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		equalTo("type", Download.ImageRequestKind.messageImage())
	}
}

fun Realm.queryDownloadsFromMessageToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromMessage(typeId).apply {
		lessThan("requestTimeInSeconds", requestTimeInSeconds)
	}
}

fun Realm.clearDownloadsFromSheet(context: Context, typeId: String) {
	queryDownloadsFromSheet(typeId).findAll().deleteAllFromRealm()
	DownloadHelper.getSheetPicturesDir(context, typeId).deleteRecursively()
	DownloadHelper.getSheetFilesDir(context, typeId).deleteRecursively()
}

/**
 * The explicit and() changes nothing, because chained conditions are already ANDed; the group
 * accepts any of six sheet type codes.
 */
private fun Realm.queryDownloadsFromSheet(typeId: String): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("typeId", typeId)
		and()
		beginGroup()
		equalTo("type", Download.ImageRequestKind.sheetPreview())
		or()
		equalTo("type", Download.ImageRequestKind.sheetFile())
		or()
		equalTo("type", Download.ImageRequestKind.sheetGame())
		or()
		equalTo("type", Download.ImageRequestKind.sheetGameHi())
		or()
		equalTo("type", Download.ImageRequestKind.sheetActionButtonFile())
		or()
		equalTo("type", Download.ImageRequestKind.sheetPhoto())
		endGroup()
	}
}

fun Realm.queryDownloadsFromSheetToDelete(typeId: String, requestTimeInSeconds: Long): RealmQuery<Download> {
	return queryDownloadsFromSheet(typeId).apply {
		lessThan("requestTimeInSeconds", requestTimeInSeconds)
	}
}

/**
 * Matches records that are not yet downloaded and not marked onDemand, whatever their type or
 * typeId.
 */
fun Realm.queryNotDownloadedAndNotOnDemand(): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("downloaded", false)
		equalTo("onDemand", false)
	}
}

/**
 * Applies the same match as above, narrowed to records flagged required.
 */
fun Realm.queryNotDownloadedAndRequiredAndNotOnDemand(): RealmQuery<Download> {
	return where(Download::class.java).apply {
		equalTo("downloaded", false)
		equalTo("required", true)
		equalTo("onDemand", false)
	}
}

/*
 * Starts the app's shared services in a fixed order when the process launches. It installs a
 * security provider on old devices, then sets up image loading, preferences, the Realm database
 * with a stepwise schema migration, push notifications and time zone data. It then cleans stored
 * content in one Realm transaction and deletes files left by an earlier database. The preference
 * manager is created before Realm is configured, because the migration and the old-file cleanup
 * both write a flag through it. The migration runs from the stored schema version up to 29, one
 * version per block.
 */
package com.mirivia.app720

import android.os.Build
import android.os.Environment
import android.content.Intent
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.SheetNotice
import app.data.dao.AppDao
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.notification.NotificationLinkHandler
import androidx.multidex.MultiDexApplication
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.security.ProviderInstaller
import com.onesignal.OneSignal
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import timber.log.Timber
import net.danlew.android.joda.JodaTimeAndroid
import java.io.File
import java.util.Date

/**
 * Abstract base for the application class. It also acts as the listener for the asynchronous
 * security provider install started in onCreate.
 */
abstract class BaseApplication : MultiDexApplication(), ProviderInstaller.ProviderInstallListener {

	companion object {
		/**
		 * File name of the Realm database. It is separate from the "App360" files that
		 * deleteOldDatabaseFiles removes.
		 */
		private const val REALM_NAME = "app360.realm"
	}

	/**
	 * Assigned in onCreate before Realm is configured. Reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var myPreferenceManager: PreferenceManager
	/**
	 * This class never assigns it, so it stays null unless set elsewhere.
	 */
	var appStore: AppUpdateTask? = null

	/**
	 * Both install callbacks are empty, so a success or failure of the provider install has no
	 * effect here.
	 */
	override fun onProviderInstalled() {
	}

	override fun onProviderInstallFailed(requestCode: Int, intent: Intent?) {
	}

	enum class AppMode {
		normal,
		modecollecto
	}

	/**
	 * Removes an older database together with its -shm and -wal companion files, as SQLite names
	 * them, then removes the "logo" and "tmp" folders in external app storage. Each file is
	 * checked and deleted on its own, so any one of them may be missing.
	 */
	private fun deleteOldDatabaseFiles() {
		val old_database = getDatabasePath("App360").takeIf { it.exists() }
		if (old_database != null) {
			// Set only when the old main database file exists, and before that file is deleted.
			myPreferenceManager.setShouldMigrateMessageSeen(true)
			old_database.deleteRecursively()
		}

		val old_shm = getDatabasePath("App360-shm").takeIf { it.exists() }
		if (old_shm != null) {
			old_shm.deleteRecursively()
		}

		val old_wal = getDatabasePath("App360-wal").takeIf { it.exists() }
		if (old_wal != null) {
			old_wal.deleteRecursively()
		}

		// deleteRecursively returns false instead of throwing when a folder is absent, so these
		// two lines are harmless on a fresh install.
		File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo").deleteRecursively()
		File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp").deleteRecursively()
	}

	override fun onCreate() {
		super.onCreate()

		// KITKAT_WATCH is API 20, so this runs only on API 20 and below. Any exception is logged
		// and startup continues.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				ProviderInstaller.installIfNeededAsync(applicationContext, this)
			} catch (e: Exception) {
				Timber.tag("ProviderInstaller").e(e)
			}
		}

		Fresco.initialize(this)

		myPreferenceManager = PreferenceManager(applicationContext)
		myPreferenceManager.getUserUuid()
		// A new session: the popup ads may show once again
		myPreferenceManager.clearSeenAds()

		// Realm must be initialised before its configuration builder is used.
		Realm.init(this)

		val realmConfigurationBuilder = RealmConfiguration.Builder()
		realmConfigurationBuilder.name(REALM_NAME)
		// Realm calls migrate when an existing file has a lower schema version than this. For
		// example, a file stored at version 26 runs the blocks for 26, 27 and 28 in sequence.
		// Adding a schema change means raising this number and adding a block for the previous
		// value.
		val latestSchemaVersion = 29L
		realmConfigurationBuilder.schemaVersion(latestSchemaVersion)
		// Each step upgrades the schema by one version until the latest one is reached
		realmConfigurationBuilder.migration(object : RealmMigration {
			override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
				// oldVersion is a val, so a local counter lets each block hand control to the next
				// one after it increments.
				var _oldVersion = oldVersion
				val schema = realm.schema
				if (_oldVersion == 0L) {
					val messageSchema = schema.get("Message")
					// The !! throws if the class is absent from the schema, which aborts the
					// migration.
					messageSchema!!.removeField("deleted")
					_oldVersion++
				}

				if (_oldVersion == 1L) {
					val messageSchema = schema.get("Message")
					// Converts id to a String primary key. It copies the old value as text (42
					// becomes "42"), drops the key, removes the old field and renames the copy.
					// The key is then added again on the required field. The same pass sets type
					// to "normal" and logType to an empty string.
					messageSchema!!
						.addField("id_new", String::class.java)
						.addField("logType", String::class.java, FieldAttribute.REQUIRED)
						.transform { obj -> obj.set("type", "normal"); obj.set("logType", ""); obj.set("id_new", java.lang.String.valueOf(obj.get<Any>("id"))) }
						.removePrimaryKey()
						.removeField("id")
						.renameField("id_new", "id")
						.setRequired("id", true)
						.addPrimaryKey("id")
					_oldVersion++
				}

				if (_oldVersion == 2L) {
					val messageSchema = schema.get("Message")
					// Same copy, remove and rename pattern for buttonLinkId. The values are copied
					// into the required text field before the old field is dropped.
					messageSchema!!
						.addField("buttonLinkId_new", String::class.java, FieldAttribute.REQUIRED)
						.transform { obj -> obj.set("buttonLinkId_new", java.lang.String.valueOf(obj.get<Any>("buttonLinkId"))) }
						.removeField("buttonLinkId")
						.renameField("buttonLinkId_new", "buttonLinkId")
					_oldVersion++
				}

				if (_oldVersion == 3L) {
					// Creates the table for per-message seen state with a String primary key. The
					// flag set below marks that seen states must be migrated into it.
					val messageState = schema.create("MessageState")
					messageState.addField("id", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
						.addField("seen", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)

					val appPreferences = schema.get("AppPreferences")!!
					// Resets lastUpdateTimeInSeconds to 0 for the stored preferences. Most later
					// blocks repeat this reset.
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					myPreferenceManager.setShouldMigrateMessageSeen(true)
					_oldVersion++
				}

				if (_oldVersion == 4L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 5L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 6L) {
					val messageSchema = schema.get("Message")
					messageSchema!!
						.addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("imageUriHi", "") }
					_oldVersion++
				}

				if (_oldVersion == 7L) {
					val messageSchema = schema.get("Message")
					// Guarded by hasField because adding a field that already exists fails. A file
					// that passed through version 6 already has imageUriHi.
					if (!messageSchema!!.hasField("imageUriHi")) {
						schema.get("Message")!!.addField("imageUriHi", String::class.java, FieldAttribute.REQUIRED).transform { dynamicRealmObject -> dynamicRealmObject.set("imageUriHi", "") }
					}

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 8L) {
					val sheetSchema = schema.get("Sheet")
					// New indexed flag, set to false for every existing sheet.
					sheetSchema!!
						.addField("hiddenFromAgenda", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.addIndex("hiddenFromAgenda")
						.transform { dynamicRealmObject -> dynamicRealmObject.set("hiddenFromAgenda", false) }

					val appPreferences = schema.get("AppPreferences")!!
					// Adds three required preference fields. Existing rows receive
					// BusinessProfile's style constants and a disabled agenda widget.
					appPreferences.addField("categoriesStyle", String::class.java, FieldAttribute.REQUIRED)
						.addField("headerStyle", String::class.java, FieldAttribute.REQUIRED)
						.addField("widgetAgendaActive", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject ->
							dynamicRealmObject.set("categoriesStyle", BusinessProfile.filledStyles)
							dynamicRealmObject.set("headerStyle", BusinessProfile.positiveStyles)
							dynamicRealmObject.set("widgetAgendaActive", false)
							dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
						}

					_oldVersion++
				}

				if (_oldVersion == 9L) {
					// The preference reset depends on DEBUG_MODE being non-null. The counter still
					// advances either way.
					if (BuildConfig.DEBUG_MODE != null) {
						val appPreferences = schema.get("AppPreferences")!!
						appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					}
					_oldVersion++
				}

				if (_oldVersion == 10L) {
					// SheetOccurrence has no primary key. Its start and end dates are required and
					// indexed.
					schema.create("SheetOccurrence")
						.addField("id", String::class.java, FieldAttribute.REQUIRED)
						.addField("dateStart", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
						.addField("dateEnd", Date::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
						.addField("timeStart", String::class.java)
						.addField("timeEnd", String::class.java)

					val sheetSchema = schema.get("Sheet")!!
					// Each index is removed before its field. The time data moves from Sheet into
					// the occurrences list.
					sheetSchema.removeIndex("isStartTimeAvailable")
					sheetSchema.removeField("isStartTimeAvailable")
					sheetSchema.removeIndex("timeStart")
					sheetSchema.removeField("timeStart")
					sheetSchema.removeIndex("timeEnd")
					sheetSchema.removeField("timeEnd")
					// The new class must exist before Sheet can declare a list field that links to
					// it.
					val sheetOccurrenceSchema = schema.get("SheetOccurrence")!!
					sheetSchema.addRealmListField("occurrences", sheetOccurrenceSchema)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.addField("agendaGroup", String::class.java, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("agendaGroup", "month"); dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 11L) {
					// Added without REQUIRED, so existing categories get null for both dates. The
					// same holds for the other optional String and Date fields added below.
					val categorySchema = schema.get("Category")!!
					categorySchema
						.addField("restrictedDateStart", Date::class.java)
						.addField("restrictedDateEnd", Date::class.java)

					val favoriteSchema = schema.get("Favorite")!!
					favoriteSchema.addField("sheetOccurrenceId", String::class.java)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 12L) {
					val sheetSchema = schema.get("Sheet")!!
					sheetSchema.addField("buttonMapProvider", String::class.java)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 13L) {
					val categorySchema = schema.get("Category")!!
					categorySchema.addField("mapProvider", String::class.java)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 14L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 15L) {
					val categorySchema = schema.get("Category")!!
					// Existing categories default to showing the route (true).
					categorySchema.addField("mapShowRoute", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.transform { obj -> obj.set("mapShowRoute", true) }

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 16L) {
					val categorySchema = schema.get("Category")!!
					categorySchema.addField("gpxColor", String::class.java)

					val sheetSchema = schema.get("Sheet")!!
					sheetSchema.addField("buttonGpxColor", String::class.java)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 17L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.addField("userConnectionRequired", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject ->
							dynamicRealmObject.set("userConnectionRequired", false)
							dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L)
						}
					_oldVersion++
				}

				if (_oldVersion == 18L) {
					val sheetSchema = schema.get("Sheet")!!
					sheetSchema.addField("mapPinColor", String::class.java)

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 19L) {
					val categorySchema = schema.get("Category")!!
					// This step sets the new flag to false and does not reset
					// lastUpdateTimeInSeconds.
					categorySchema.addField("mapOpenDirectly", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("mapOpenDirectly", false) }

					_oldVersion++
				}

				if (_oldVersion == 20L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 21L) {
					val appPreferences = schema.get("AppPreferences")!!
					// The transform applies only to AppPreferences. The category field added below
					// keeps its default.
					appPreferences.addField("hadesComId", String::class.java)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }

					val categorySchema = schema.get("Category")!!
					categorySchema.addField("hadesCatId", String::class.java)

					_oldVersion++
				}

				if (_oldVersion == 22L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }

					val categorySchema = schema.get("Category")!!
					categorySchema.addField("dataHadesExpiredDate", Date::class.java)

					_oldVersion++
				}

				if (_oldVersion == 23L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }

					val sheetFileSchema = schema.get("SheetFile")!!
					sheetFileSchema.addField("open", java.lang.Boolean.TYPE, FieldAttribute.REQUIRED)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("open", false) }

					_oldVersion++
				}

				if (_oldVersion == 24L) {
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 25L) {
					val appPreferences = schema.get("AppPreferences")!!
					// Adds a list of plain strings rather than links to another class.
					appPreferences.addRealmListField("userConnectionDomains", String::class.java)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				/** Addresses on sheet level (true = hidden) */
				if (_oldVersion == 26L) {
					val sheetSchema = schema.get("Sheet")!!
					sheetSchema.addField("addressesHidden", java.lang.Boolean.TYPE)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("addressesHidden", false) }

					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				/** HADES events option on category level */
				if (_oldVersion == 27L) {
					val categorySchema = schema.get("Category")!!
					categorySchema.addField("hadesIsEvents", java.lang.Boolean.TYPE)
						.transform { dynamicRealmObject -> dynamicRealmObject.set("hadesIsEvents", false) }
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				// Final step for the current version 29. It has no increment because no block
				// follows.
				if (_oldVersion == 28L) {
					val sheetSchema = schema.get("Sheet")!!
					sheetSchema.addField("buttonActionLinkId", String::class.java)
					val appPreferences = schema.get("AppPreferences")!!
					appPreferences.transform { dynamicRealmObject -> dynamicRealmObject.set("lastUpdateTimeInSeconds", 0L) }
				}
			}
		})

		// Every later Realm.getDefaultInstance() uses this configuration, so the migration runs
		// the first time the file is opened after this point.
		Realm.setDefaultConfiguration(realmConfigurationBuilder.build())

		// Opened notifications go to NotificationLinkHandler with the shared preference manager.
		// Notifications that arrive while the app is in focus are still shown as notifications.
		// The subscription is kept even when the user disables notifications.
		OneSignal.startInit(this)
			.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
			.setNotificationOpenedHandler(NotificationLinkHandler(applicationContext, myPreferenceManager))
			.unsubscribeWhenNotificationsAreDisabled(false)
			.init()

		JodaTimeAndroid.init(this)

		// When no SheetNotice rows are stored, the whole cache directory is deleted before the
		// cleanup transaction.
		RealmHelper.executeInRealm { dao ->
			val count = dao.realm.where(SheetNotice::class.java).count()
			if (count == 0L) {
				this.cacheDir.deleteRecursively()
			}

			// Removes external sheets and categories and resets the HADES category dates
			dao.realm.executeTransaction(object : Realm.Transaction {
				override fun execute(realmTransaction: Realm) {
					// Realm passes its own instance to execute, so realmTransaction and dao.realm
					// refer to the same open Realm.
					AppUpdateTask.cleanUpMessages(AppDao(realmTransaction))

					val sheetsExternal = dao.sheetRepository.queryApp360Sheets().findAll()
					sheetsExternal.forEach {
						// Sub-objects are deleted or unlinked first, so that the owning object is
						// removed without leaving dangling references.
						it.deleteAllSubObjectsOrClearReferencesFromRealm()
						it.deleteFromRealm()
					}
					val categoriesExternal = dao.categoryRepository.queryAppSource().findAll()
					categoriesExternal.forEach {
						it.deleteAllSubObjectsOrClearReferencesFromRealm()
						it.deleteFromRealm()
					}

					// Reset HADES category expiry dates
					val hadesCategories = dao.categoryRepository.queryHadesExpired().findAll()
					Timber.tag("Hades").d("queryCategoryChildrenTypeHadesWithDataExpiredDate: ${hadesCategories.size}")
					hadesCategories.forEach {
						it.dataHadesExpiredDate = null
						it.dataHadesUpdated = null
					}
					// A second pass clears every category that still has an expiry date. After the
					// transaction, no category keeps a non-null dataHadesExpiredDate.
					val expiredCategories = dao.realm.where(Category::class.java).isNotNull("dataHadesExpiredDate").findAll()
					expiredCategories.forEach {
						it.dataHadesExpiredDate = null
						it.dataHadesUpdated = null
					}
				}
			})
		}
		// Runs last, after the Realm work, and relies on myPreferenceManager having been created
		// earlier in onCreate.
		deleteOldDatabaseFiles()
	}
}

package com.mirivia.app720

import android.os.Build
import android.os.Environment
import android.content.Intent
import app.content.model.BusinessProfile
import app.content.model.SheetNotice
import com.base.core.data.dao.AppDao
import app.download.RealmObjects
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.notification.NotificationLinkHandler
import com.onesignal.k1
import io.realm.b0
import io.realm.d0
import io.realm.h_2
import io.realm.j_2
import io.realm.x
import java.io.File
import java.util.Date

abstract class BaseApplication : c.o.b_2(), d.e.a.b.d.a.a_2 {

	companion object {
		/**
		 * Database file for this app. It is separate from the old "App360" files that
		 * deleteOldDatabaseFiles removes.
		 */
		private const val REALM_NAME = "app360.realm"
	}

	lateinit var myPreferenceManager: PreferenceManager
	var appStore: AppUpdateTask? = null

	override fun a() {
	}

	override fun b(requestCode: Int, intent: Intent?) {
	}

	enum class AppMode {
		normal,
		modecollecto
	}

	/**
	 * Removes the old "App360" database with its "-shm" and "-wal" companions, so no SQLite
	 * journal outlives its database. Finding the old database sets shouldMigrateMessageSeen, the
	 * same flag that migration step 3 sets.
	 */
	private fun deleteOldDatabaseFiles() {
		val old_database = getDatabasePath("App360").takeIf { it.exists() }
		if (old_database != null) {
			myPreferenceManager.shouldMigrateMessageSeen = true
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

		File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "logo").deleteRecursively()
		File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp").deleteRecursively()
	}

	/**
	 * myPreferenceManager is assigned before the migration is configured because step 3 writes to
	 * it, and deleteOldDatabaseFiles also needs it.
	 */
	override fun onCreate() {
		super.onCreate()

		// Runs only on API 20 and below. A failure is logged and startup continues.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				d.e.a.b.d.a.b(applicationContext, this)
			} catch (e: Exception) {
				l.a.a.a("ProviderInstaller").c(e)
			}
		}

		d.c.g.b.a.c_2.a(this)

		myPreferenceManager = PreferenceManager(applicationContext)
		myPreferenceManager.userUuid

		x.I0(this)

		val realmConfigurationBuilder = b0.a()
		realmConfigurationBuilder.f(REALM_NAME)
		realmConfigurationBuilder.b()
		// Must be one more than the last step handled below. Step 28 is the last step, so this is
		// 29. A new step 29 also needs its own `_oldVersion++` after step 28, and this value
		// becomes 30.
		val latestSchemaVersion = 29L
		realmConfigurationBuilder.g(latestSchemaVersion)
		// Each step upgrades the schema by one version until the latest one is reached
		realmConfigurationBuilder.e(object : d0 {
			override fun a(realm: h_2, oldVersion: Long, newVersion: Long) {
				// Each block checks for one exact version and then increments, so a single pass
				// runs every later block in order. A database at version 3 runs steps 3 through
				// 28.
				var _oldVersion = oldVersion
				val schema = realm.Z()
				if (_oldVersion == 0L) {
					val messageSchema = schema.d("Message")
					messageSchema!!.r("deleted")
					_oldVersion++
				}

				// id becomes a String. Its value is copied as text into id_new before id is
				// dropped, then id_new takes the name id. Dropping id first would lose the values.
				if (_oldVersion == 1L) {
					val messageSchema = schema.d("Message")
					messageSchema!!
						.a("id_new", String::class.java)
						.a("logType", String::class.java, j_2.REQUIRED)
						.w { obj -> obj.Aa("type", "normal"); obj.Aa("logType", ""); obj.Aa("id_new", java.lang.String.valueOf(obj.xa("id"))) }
						.t()
						.r("id")
						.u("id_new", "id")
						.v("id", true)
						.c("id")
					_oldVersion++
				}

				// Same copy-then-rename sequence as step 1, applied to buttonLinkId.
				if (_oldVersion == 2L) {
					val messageSchema = schema.d("Message")
					messageSchema!!
						.a("buttonLinkId_new", String::class.java, j_2.REQUIRED)
						.w { obj -> obj.Aa("buttonLinkId_new", java.lang.String.valueOf(obj.xa("buttonLinkId"))) }
						.r("buttonLinkId")
						.u("buttonLinkId_new", "buttonLinkId")
					_oldVersion++
				}

				if (_oldVersion == 3L) {
					val messageState = schema.c("MessageState")
					messageState.a("id", String::class.java, j_2.REQUIRED, j_2.PRIMARY_KEY)
						.a("seen", java.lang.Boolean.TYPE, j_2.REQUIRED)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					// Sets the same flag that deleteOldDatabaseFiles sets when the "App360"
					// database exists.
					myPreferenceManager.shouldMigrateMessageSeen = true
					_oldVersion++
				}

				if (_oldVersion == 4L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 5L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 6L) {
					val messageSchema = schema.d("Message")
					messageSchema!!
						.a("imageUriHi", String::class.java, j_2.REQUIRED)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("imageUriHi", "") }
					_oldVersion++
				}

				// Repeats step 6's imageUriHi field and empty default behind a check on that
				// field, so adding it twice is avoided.
				if (_oldVersion == 7L) {
					val messageSchema = schema.d("Message")
					if (!messageSchema!!.o("imageUriHi")) {
						schema.d("Message")!!.a("imageUriHi", String::class.java, j_2.REQUIRED).w { dynamicRealmObject -> dynamicRealmObject.Aa("imageUriHi", "") }
					}

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 8L) {
					val sheetSchema = schema.d("Sheet")
					sheetSchema!!
						.a("hiddenFromAgenda", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.b("hiddenFromAgenda")
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("hiddenFromAgenda", false) }

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.a("categoriesStyle", String::class.java, j_2.REQUIRED)
						.a("headerStyle", String::class.java, j_2.REQUIRED)
						.a("widgetAgendaActive", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.w { dynamicRealmObject ->
							dynamicRealmObject.Aa("categoriesStyle", BusinessProfile.defaultCategoriesStyle())
							dynamicRealmObject.Aa("headerStyle", BusinessProfile.defaultHeaderStyle())
							dynamicRealmObject.Aa("widgetAgendaActive", false)
							dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L)
						}

					_oldVersion++
				}

				if (_oldVersion == 9L) {
					// Only this step makes the lastUpdateTimeInSeconds reset depend on the build.
					// The version still advances either way.
					if (BuildConfig.DEBUG_MODE != null) {
						val appPreferences = schema.d("AppPreferences")!!
						appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					}
					_oldVersion++
				}

				if (_oldVersion == 10L) {
					schema.c("SheetOccurrence")
						.a("id", String::class.java, j_2.REQUIRED)
						.a("dateStart", Date::class.java, j_2.INDEXED, j_2.REQUIRED)
						.a("dateEnd", Date::class.java, j_2.INDEXED, j_2.REQUIRED)
						.a("timeStart", String::class.java)
						.a("timeEnd", String::class.java)

					// Applies the same two calls to each of isStartTimeAvailable, timeStart and
					// timeEnd, then links Sheet to the SheetOccurrence type created above.
					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.s("isStartTimeAvailable")
					sheetSchema.r("isStartTimeAvailable")
					sheetSchema.s("timeStart")
					sheetSchema.r("timeStart")
					sheetSchema.s("timeEnd")
					sheetSchema.r("timeEnd")
					val sheetOccurrenceSchema = schema.d("SheetOccurrence")!!
					sheetSchema.d("occurrences", sheetOccurrenceSchema)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.a("agendaGroup", String::class.java, j_2.REQUIRED)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("agendaGroup", "month"); dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 11L) {
					val categorySchema = schema.d("Category")!!
					categorySchema
						.a("restrictedDateStart", Date::class.java)
						.a("restrictedDateEnd", Date::class.java)

					val favoriteSchema = schema.d("Favorite")!!
					favoriteSchema.a("sheetOccurrenceId", String::class.java)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 12L) {
					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.a("buttonMapProvider", String::class.java)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 13L) {
					val categorySchema = schema.d("Category")!!
					categorySchema.a("mapProvider", String::class.java)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 14L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 15L) {
					val categorySchema = schema.d("Category")!!
					categorySchema.a("mapShowRoute", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.w { obj -> obj.Aa("mapShowRoute", true) }

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 16L) {
					val categorySchema = schema.d("Category")!!
					categorySchema.a("gpxColor", String::class.java)

					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.a("buttonGpxColor", String::class.java)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 17L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.a("userConnectionRequired", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.w { dynamicRealmObject ->
							dynamicRealmObject.Aa("userConnectionRequired", false)
							dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L)
						}
					_oldVersion++
				}

				if (_oldVersion == 18L) {
					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.a("mapPinColor", String::class.java)

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 19L) {
					val categorySchema = schema.d("Category")!!
					categorySchema.a("mapOpenDirectly", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("mapOpenDirectly", false) }

					_oldVersion++
				}

				if (_oldVersion == 20L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 21L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.a("hadesComId", String::class.java)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }

					val categorySchema = schema.d("Category")!!
					categorySchema.a("hadesCatId", String::class.java)

					_oldVersion++
				}

				if (_oldVersion == 22L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }

					val categorySchema = schema.d("Category")!!
					categorySchema.a("dataHadesExpiredDate", Date::class.java)

					_oldVersion++
				}

				if (_oldVersion == 23L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }

					val sheetFileSchema = schema.d("SheetFile")!!
					sheetFileSchema.a("open", java.lang.Boolean.TYPE, j_2.REQUIRED)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("open", false) }

					_oldVersion++
				}

				if (_oldVersion == 24L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				if (_oldVersion == 25L) {
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.e("userConnectionDomains", String::class.java)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				/** Addresses on sheet level (true = hidden) */
				if (_oldVersion == 26L) {
					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.a("addressesHidden", java.lang.Boolean.TYPE)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("addressesHidden", false) }

					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				/** HADES events option on category level */
				if (_oldVersion == 27L) {
					val categorySchema = schema.d("Category")!!
					categorySchema.a("hadesIsEvents", java.lang.Boolean.TYPE)
						.w { dynamicRealmObject -> dynamicRealmObject.Aa("hadesIsEvents", false) }
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
					_oldVersion++
				}

				// Last step, so it does not increment. If another step is appended, it must add
				// the increment here.
				if (_oldVersion == 28L) {
					val sheetSchema = schema.d("Sheet")!!
					sheetSchema.a("buttonActionLinkId", String::class.java)
					val appPreferences = schema.d("AppPreferences")!!
					appPreferences.w { dynamicRealmObject -> dynamicRealmObject.Aa("lastUpdateTimeInSeconds", 0L) }
				}
			}
		})

		x.K0(realmConfigurationBuilder.a())

		k1.x1(this)
			.a(k1.c0.Notification)
			.c(NotificationLinkHandler(applicationContext, myPreferenceManager))
			.d(false)
			.b()

		i.a.a.a.a.a(this)

		// An empty SheetNotice table clears the whole cache directory before the cleanup
		// transaction runs.
		RealmHelper.executeInRealm { dao ->
			val count = dao.getRealm().L0(SheetNotice::class.java).g()
			if (count == 0L) {
				this.cacheDir.deleteRecursively()
			}

			// Removes external sheets and categories and resets the HADES category dates
			dao.getRealm().A0(object : x.b_2 {
				override fun a(realmTransaction: x) {
					// Wraps the transaction's realm in its own AppDao, separate from the outer
					// dao.
					AppUpdateTask.cleanUpMessages(AppDao(realmTransaction))

					// Each external sheet's sub-objects are deleted before the sheet itself, while
					// they can still be reached from it.
					val sheetsExternal = dao.getSheetDao().querySheetExternal().v()
					sheetsExternal.forEach {
						RealmObjects.deleteSubObjects(it)
						it.ja()
					}
					val categoriesExternal = dao.getCategoryDao().queryCategorySourceExternal().v()
					categoriesExternal.forEach {
						RealmObjects.deleteSubObjects(it)
						it.ja()
					}

					// Reset HADES category expiry dates
					val hadesCategories = dao.getCategoryDao().queryCategoryChildrenTypeHadesWithDataExpiredDate().v()
					l.a.a.a("Hades").a("queryCategoryChildrenTypeHadesWithDataExpiredDate: ${hadesCategories.size}")
					hadesCategories.forEach {
						it.dataHadesExpiredDate = null
						it.dataHadesUpdated = null
					}
					val expiredCategories = dao.getCategoryDao().queryCategoryWithDataExpiredDate().v()
					expiredCategories.forEach {
						it.dataHadesExpiredDate = null
						it.dataHadesUpdated = null
					}
				}
			})
		}
		// Runs last, after the migration and cleanup, and outside the transaction.
		deleteOldDatabaseFiles()
	}
}

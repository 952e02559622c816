/*
 * Wraps one Realm instance and hands out the query and repository objects that work on it, each
 * built lazily on first access and given this same AppDao, so they all read and write through the
 * same realm. Several of them can be reached under more than one name, and the realm itself
 * through realm, database and database(). The class also wipes stored content in one pass and
 * turns JSON group lists into Group objects. The deleting and creating methods use Realm write
 * operations, so callers must run them inside a write transaction on the realm's thread.
 */
package app.data.dao

import app.content.model.Ad
import app.content.model.Address
import app.content.model.Category
import app.content.model.Category2
import app.content.model.ButtonActionFile
import app.content.model.ButtonGameImage
import app.content.model.Download
import app.content.model.FieldOption
import app.content.model.FileItem
import app.content.model.FormField
import app.content.model.FormSection
import app.content.model.GForm
import app.content.model.Condition as Geotification
import app.content.model.Group
import app.content.model.Mail
import app.content.model.Message
import app.content.model.Notification2
import app.content.model.Order
import app.content.model.OrderItem
import app.content.model.OrderItemVariation
import app.content.model.Phone
import app.content.model.QuizzAnswer
import app.content.model.SalesHours
import app.content.model.Score
import app.content.model.ContentItem as Sheet
import app.content.model.SheetImage
import app.content.model.SheetLink
import app.content.model.SheetRelation
import app.content.model.SheetStep
import app.content.model.SheetTag
import app.content.model.SheetTag2
import app.content.model.Shipping
import app.content.model.Stat
import app.content.model.TechSheet
import app.content.model.TechSheetCell
import app.content.model.TechSheetItem
import app.content.model.TechSheetMedia
import app.content.model.TechSheetSection
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.download.queryNotAppPreference
import app.repository.QueryProvider
import io.realm.Realm
import io.realm.RealmList
import org.json.JSONArray
import org.json.JSONObject

class AppDao(val realm: Realm) : QueryProvider {
    /**
     * Each holder uses Kotlin's lazy, which is synchronized by default, so each dao is created at
     * most once per AppDao, on first read. Holder names and held types do not line up, so the
     * getters below map them; for example, sessionDaoHolder backs surveyQueries.
     */
    private val sessionDaoHolder = lazy { SurveyRepository(this) }
    private val userDaoHolder = lazy { SurveyResponseRepository(this) }
    private val reportDaoHolder = lazy { SurveyQuestionRepository(this) }
    private val statsCleaner = lazy { StatDao(this) }

    private val taskDaoHolder = lazy { SheetRepository(this) }
    private val categoryDaoHolder = lazy { CategoryRepository(this) }
    private val orderDaoHolder = lazy { CartItemRepository(this) }
    private val salesHoursDaoHolder = lazy { UserRepository(this) }

    private val geotificationDaoHolder = lazy { FavoriteQueries(this) }
    private val messageDaoHolder = lazy { OrderQueries(this) }

    private val sheetDaoHolder = lazy { MessageQueries(this) }

    private val componentDaoHolder = lazy { ComponentDao(this) }

    private val formDaoHolder = lazy { GeotificationQueries(this) }

    private val openingHoursHolder = lazy { OpeningHours(this) }

    /**
     * statDaoHolder holds the AdRepository behind adRepository, while statsCleaner holds the
     * StatDao behind statDao.
     */
    private val statDaoHolder = lazy { AdRepository(this) }

    // Created but never exposed
    private val extraDaoHolder = lazy { EmptyDao(this) }

    /**
     * These three overrides satisfy QueryProvider: itemQueries returns the
     * SurveyResponseRepository in userDaoHolder, and statQueries returns the
     * SurveyQuestionRepository in reportDaoHolder.
     */
    override val surveyQueries: SurveyRepository
        get() = sessionDao

    override val statQueries: SurveyQuestionRepository
        get() = reportDao

    override val itemQueries: SurveyResponseRepository
        get() = userDao

    /**
     * The private getters read the lazy holders, and reading one is what builds its dao.
     */
    private val sessionDao: SurveyRepository
        get() = sessionDaoHolder.value

    private val userDao: SurveyResponseRepository
        get() = userDaoHolder.value

    private val reportDao: SurveyQuestionRepository
        get() = reportDaoHolder.value

    private val notificationDao: StatDao
        get() = statsCleaner.value

    private val taskDao: SheetRepository
        get() = taskDaoHolder.value

    private val userRepositoryDao: UserRepository
        get() = salesHoursDaoHolder.value

    /**
     * categoryDao is public and returns the same instance as categoryRepository.
     */
    val categoryDao: CategoryRepository
        get() = categoryDaoHolder.value

    private val geotificationDao: FavoriteQueries
        get() = geotificationDaoHolder.value

    private val messageDao: OrderQueries
        get() = messageDaoHolder.value

    private val sheetDao: MessageQueries
        get() = sheetDaoHolder.value

    private val componentDao: ComponentDao
        get() = componentDaoHolder.value

    private val formDao: GeotificationQueries
        get() = formDaoHolder.value

    private val orderDao: CartItemRepository
        get() = orderDaoHolder.value

    private val openingHoursDao: OpeningHours
        get() = openingHoursHolder.value

    private val adDao: AdRepository
        get() = statDaoHolder.value

    /**
     * Clears the local content store. Only the first query and the user query take appId; every
     * other listed type loses all its rows, whatever app they belong to. For types that own nested
     * objects, each object first goes through deleteAllSubObjectsOrClearReferencesFromRealm, then
     * the type is queried again and deleted, so the helper has run on every object before it is
     * removed.
     */
    fun deleteByAppId(appId: Long) {
        realm.queryNotAppPreference(appId).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.queryNotAppPreference(appId).findAll().deleteAllFromRealm()

        // Users are found through the UserRepository held in salesHoursDaoHolder and deleted along
        // with the rest.
        userRepositoryDao.queryUsersExcludingAppId(appId).findAll().deleteAllFromRealm()
        realm.where(Group::class.java).findAll().deleteAllFromRealm()
        realm.where(Download::class.java).findAll().deleteAllFromRealm()
        realm.where(Message::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(Message::class.java).findAll().deleteAllFromRealm()
        realm.where(Sheet::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(Sheet::class.java).findAll().deleteAllFromRealm()
        realm.where(Mail::class.java).findAll().deleteAllFromRealm()
        realm.where(Phone::class.java).findAll().deleteAllFromRealm()
        realm.where(FileItem::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetImage::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetRelation::class.java).findAll().deleteAllFromRealm()
        realm.where(Address::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetLink::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetTag::class.java).findAll().deleteAllFromRealm()
        realm.where(ButtonActionFile::class.java).findAll().deleteAllFromRealm()
        realm.where(QuizzAnswer::class.java).findAll().deleteAllFromRealm()
        realm.where(ButtonGameImage::class.java).findAll().deleteAllFromRealm()
        realm.where(Category2::class.java).findAll().deleteAllFromRealm()
        realm.where(Score::class.java).findAll().deleteAllFromRealm()
        realm.where(Category::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(Category::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetStep::class.java).findAll().deleteAllFromRealm()
        realm.where(SheetTag2::class.java).findAll().deleteAllFromRealm()
        realm.where(Ad::class.java).findAll().deleteAllFromRealm()
        realm.where(Order::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(Order::class.java).findAll().deleteAllFromRealm()
        // OrderItem and OrderItemVariation are deleted by type after the Order pass, so any rows
        // still present after it are also removed.
        realm.where(OrderItem::class.java).findAll().deleteAllFromRealm()
        realm.where(OrderItemVariation::class.java).findAll().deleteAllFromRealm()
        realm.where(TechSheet::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(TechSheet::class.java).findAll().deleteAllFromRealm()
        realm.where(TechSheetItem::class.java).findAll().deleteAllFromRealm()
        realm.where(TechSheetSection::class.java).findAll().deleteAllFromRealm()
        realm.where(TechSheetMedia::class.java).findAll().deleteAllFromRealm()
        realm.where(TechSheetCell::class.java).findAll().deleteAllFromRealm()
        realm.where(Shipping::class.java).findAll().deleteAllFromRealm()
        realm.where(SalesHours::class.java).findAll().deleteAllFromRealm()

        // Condition is imported as Geotification, and its objects get the same helper-then-delete
        // pass.
        realm.where(Geotification::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        realm.where(Geotification::class.java).findAll().deleteAllFromRealm()
        realm.where(Notification2::class.java).findAll().deleteAllFromRealm()

        // Collect information
        realm.where(GForm::class.java).findAll().forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
        // The form tables go parent first: GForm after the helper, then sections, fields and
        // options by type, so none remain whether or not the helper removed them.
        realm.where(GForm::class.java).findAll().deleteAllFromRealm()
        realm.where(FormSection::class.java).findAll().deleteAllFromRealm()
        realm.where(FormField::class.java).findAll().deleteAllFromRealm()
        realm.where(FieldOption::class.java).findAll().deleteAllFromRealm()

        // Statistics
        realm.where(Stat::class.java).findAll().deleteAllFromRealm()
    }

    /**
     * A null json leaves both lists untouched. optJSONArray gives null when a key is absent or not
     * an array, and addGroupsFromArray treats that as nothing to add. For
     * {"all_of":["a"],"one_of":["b","c"]}, the first list gains one Group and the second gains
     * two.
     */
    fun addGroupsFromJson(realmListGroupsAllOf: RealmList<Group>, realmListGroupsOneOf: RealmList<Group>, json: JSONObject?) {
        if (json != null) {
            this.addGroupsFromArray(realmListGroupsAllOf, json.optJSONArray("all_of"))
            this.addGroupsFromArray(realmListGroupsOneOf, json.optJSONArray("one_of"))
        }
    }

    /**
     * Creates one managed Group per array element, in array order, and appends it to realmList.
     * Existing entries stay and duplicates are not merged, so ["x","x"] adds two Groups with id
     * "x".
     */
    fun addGroupsFromArray(realmList: RealmList<Group>, array: JSONArray?) {
        if (array != null && array.length() > 0) {
            for (i in 0 until array.length()) {
                realm.createObject(Group::class.java)
                        .also {
                            // optString turns each element into text, so a number 12 in the array
                            // becomes the id "12".
                            val value = array.optString(i)
                            it.id = value
                            realmList.add(it)
                        }
            }
        }
    }

    // Statistics
    val statDao: StatDao
        /**
         * Returns the dao handling stat queries.
         */
        get() = notificationDao

    val openingHours: OpeningHours
        /**
         * Returns the dao handling opening hours queries.
         */
        get() = openingHoursDao

    /**
     * This getter and the ones below return the lazily built instances, so every call returns the
     * same object.
     */
    val sheetRepository: SheetRepository
        get() = taskDao

    /**
     * salesHoursDao returns the UserRepository, the same instance deleteByAppId uses to find
     * users.
     */
    val salesHoursDao: UserRepository
        get() = userRepositoryDao

    val components: ComponentDao
        /**
         * Returns the dao handling component queries.
         */
        get() = componentDao

    val categoryRepository: CategoryRepository
        get() = categoryDao

    val cartItemRepository: CartItemRepository
        get() = orderDao

    val favoriteQueries: FavoriteQueries
        get() = geotificationDao

    val orderQueries: OrderQueries
        get() = messageDao

    val messageQueries: MessageQueries
        get() = sheetDao

    val geotificationQueries: GeotificationQueries
        get() = formDao

    val adRepository: AdRepository
        get() = adDao

    // The forms other files call the realm, the favourites and the surveys in
    fun database(): Realm = realm
    /**
     * The property and the function both return the constructor's realm. surveyRepository() and
     * the surveyRepository property return the same SurveyRepository as surveyQueries.
     */
    val database: Realm get() = realm
    fun getFavoriteDao(): FavoriteQueries = favoriteQueries
    fun surveyRepository(): SurveyRepository = surveyQueries
    val surveyRepository: SurveyRepository get() = surveyQueries
}

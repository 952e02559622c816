/*
 * Builds Realm queries for Category records and runs the writes that change them. Each private
 * query extension adds one filter or sort and returns the same query. Public methods chain these
 * into active, unlocked, search, root, child and expiry lookups. importCategories writes
 * downloaded children under a root category and then relinks category favorites. Clearing,
 * code-sheet updates and marking run as separate transaction classes on the same dao.realm.
 */
package app.data.dao

import app.download.groupsAllowed as isAllowedByGroups
import app.download.groupsAllowed as restrictToAllowedGroups
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.DataSource
import app.content.model.Favorite
import app.json.CategoryImio
import com.mirivia.app720.util2.stripAccents
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.util.Calendar
import java.util.Locale

/**
 * Every query starts from dao.realm, so its results belong to that Realm instance and the thread
 * it is open on.
 */
class CategoryRepository (val dao: AppDao) {

    private fun RealmQuery<Category>.whereActive() = apply { equalTo("active", true) }

    private fun RealmQuery<Category>.whereId(id: String) = apply { equalTo("id", id) }

    private fun RealmQuery<Category>.whereParentId(parentId: String) = apply { equalTo("parentId", parentId) }

    /**
     * Maps a sort key to a field and direction; e.g. createdDescSortKey() sorts newest first, and
     * an unknown key falls back to ascending "sort", the same as the default key.
     */
    private fun RealmQuery<Category>.sortBy(sortKey: String): RealmQuery<Category> =
        apply {
            when (sortKey) {
                Category.defaultSortKey() -> {
                    sort("sort", Sort.ASCENDING)
                }
                Category.titleSearchSortKey() -> {
                    sort("titleSearch", Sort.ASCENDING)
                }
                Category.createdAscSortKey() -> {
                    sort("created", Sort.ASCENDING)
                }
                Category.createdDescSortKey() -> {
                    sort("created", Sort.DESCENDING)
                }
                else -> {
                    sort("sort", Sort.ASCENDING)
                }
            }
        }

    private fun Realm.queryCategory(): RealmQuery<Category> = where(Category::class.java)

    private fun RealmQuery<Category>.whereTitleSearch(text: String): RealmQuery<Category> =
        apply {
            contains("titleSearch", text)
        }

    private fun RealmQuery<Category>.sortByTitleSearch(): RealmQuery<Category> =
        apply {
            sort("titleSearch", Sort.ASCENDING)
        }

    /**
     * Keeps categories whose childrenType is anything but typeCategory(); the type field is not
     * checked here.
     */
    private fun RealmQuery<Category>.whereTypeCategory(): RealmQuery<Category> =
        apply {
            notEqualTo("childrenType", Category.typeCategory())
        }

    // Categories without a code, or already unlocked
    private fun RealmQuery<Category>.whereUnlocked(): RealmQuery<Category> =
        apply {
            // The group keeps the OR to these two tests, so it cannot override the active and
            // other AND filters chained around it.
            beginGroup()
                .isEmpty("code").or().equalTo("unlocked", true)
            .endGroup()
        }

    fun clearCategoriesForRoot(categoryImioRootId: String) {
        dao.realm.executeTransaction(
            ClearCategoriesTransaction(categoryImioRootId)
        )
    }

    /**
     * Returns null when nothing matches, or when the query filters or the per-object group check
     * reject the record; e.g. an inactive category gives null.
     */
    fun findCategory(categoryId: String): Category? = queryActiveById(categoryId).findFirst()?.takeIf { it.isAllowedByGroups() }

    fun importCategories(localId: Long, categoriesImio: List<CategoryImio>, categoryId: String) {
        // Runs synchronously. Nothing is written if the stored profile is missing (null never
        // equals localId) or belongs to another profile, e.g. profile 7 when localId is 5.
        dao.realm.executeTransaction { realmTransaction ->
            val profile: BusinessProfile? = realmTransaction.where(BusinessProfile::class.java).findFirst()
            // Only import for the current business profile
            if (profile?.localId == localId) {

                // The root is looked up by id alone, so an inactive root still receives children.
                val categoryImioRoot = realmTransaction.queryCategory().equalTo("id", categoryId).findFirst()

                categoryImioRoot?.apply root@{
                    val rootId: String = id
                    val rootSortKey: String = sortKey
                    // Imported categories point at the top imio root
                    val rootImioId: String = if (source == DataSource.sourceImio()) {
                        // A root that itself came from imio passes on its own top root id, so
                        // nested imports share one id and ClearCategoriesTransaction removes them
                        // together.
                        categoryImioRootId
                    } else {
                        id
                    }

                    childrenType = Category.typeGroup

                    if (importMessage.isNotEmpty()) {
                        importMessage = ""
                    }

                    // Expiry is one hour after now, e.g. an import at 10:00 expires at 11:00;
                    // ClearCategoriesTransaction sets it back to null.
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.HOUR_OF_DAY, 1)

                    expiryDate = calendar.time

                    for (categoryImio in categoriesImio) {
                        // Upserts by primary key: an existing record with this id is updated in
                        // place, otherwise one is created with that id, so a repeated import adds
                        // no duplicate rows.
                        val category = realmTransaction.queryCategory().equalTo("id", categoryImio.id).findFirst()
                            ?: realmTransaction.createObject(
                                Category::class.java,
                                categoryImio.id
                            )

                        category.apply {
                            source = DataSource.sourceImio()
                            title = categoryImio.title
                            // Lowercase, accent-stripped copy of the title that whereTitleSearch
                            // and sortByTitleSearch use.
                            titleSearch = title.stripAccents().lowercase(Locale.getDefault())
                            // Children inherit the root's sortKey, which findChildren applies when
                            // it lists their own children.
                            sortKey = rootSortKey
                            parentId = rootId
                            type = Category.typeCategory()
                            categoryImioRootId = rootImioId
                            url = categoryImio.url
                            // typeImio is the childrenType that queryImioExpired selects.
                            childrenType = Category.typeImio
                            active = true
                            icon = "fleche_droite"
                            // this@root reaches the root's color, because a plain color here would
                            // be the child's own field.
                            color = this@root.color
                            sort = categoryImio.position
                            unlocked = true
                            visible = true
                        }
                    }

                    val favorites: RealmResults<Favorite> = dao.favoriteQueries.queryFavoritesOfType(
                        localId, Favorite.categoryKey()).findAll()

                    // Each category favorite is looked up again by its typeId (the category id) after the
                    // import. If no category has that id, its link is set to null.
                    for (favorite in favorites) {
                        favorite.category = dao.categoryRepository.queryById(favorite.typeId).findFirst()
                    }
                }
            }
        }
    }

    /**
     * Sorts by the parent's sortKey. findAllAsync returns at once and fills in later, so callers
     * check isLoaded or listen for changes.
     */
    fun findChildren(category: Category): RealmResults<Category> =
        dao.realm.queryCategory()
            .whereParentId(category.id)
            .whereActive()
            .whereTypeCategory()
            .restrictToAllowedGroups()
            .sortBy(category.sortKey)
            .findAllAsync()

    fun queryUnlockedCategories(): RealmQuery<Category> =
        dao.realm.queryCategory()
            .whereActive()
            .whereTypeCategory()
            .whereUnlocked()
            .restrictToAllowedGroups()

    /**
     * Realm's contains is case-sensitive by default, so the query must already match the
     * lowercase, accent-free form stored in titleSearch.
     */
    fun searchCategories(query: String): RealmQuery<Category> =
        dao.realm.queryCategory()
            .whereActive()
            .whereTypeCategory()
            .whereTitleSearch(query)
            .restrictToAllowedGroups()
            .sortByTitleSearch()

    /**
     * Root level means parentId "0". Unlike the other lookups, this one keeps inactive and
     * group-restricted categories.
     */
    fun queryRootCategories(): RealmQuery<Category> =
        dao.realm.queryCategory()
            .whereParentId(0L.toString())
            .sortBy(Category.defaultSortKey())

    /**
     * Applies no active, type or group filter, so the transactions and favorite relinking can
     * reach any category by its id.
     */
    fun queryById(categoryId: String): RealmQuery<Category> = dao.realm.queryCategory().whereId(categoryId)

    fun queryActiveById(categoryId: String): RealmQuery<Category> =
        dao.realm.queryCategory()
            .whereId(categoryId)
            .whereActive()
            .whereTypeCategory()
            .restrictToAllowedGroups()

    /**
     * The group keeps the OR between typeHades and typeOffers; the date test then applies to both.
     */
    fun queryHadesExpired(): RealmQuery<Category> =
        dao.realm.queryCategory()
            .beginGroup()
                .equalTo("childrenType", Category.typeHades).or().equalTo("childrenType", Category.typeOffers)
            .endGroup()
            .isNotNull("dataHadesExpiredDate")

    fun queryImioExpired(): RealmQuery<Category> =
        dao.realm.queryCategory()
            .equalTo("childrenType", Category.typeImio)
            .isNotNull("dataImioExpiredDate")

    /**
     * Matches every category whose source differs from SOURCE_APP360.
     */
    fun queryAppSource(): RealmQuery<Category> =
        dao.realm.queryCategory().notEqualTo("source", DataSource.SOURCE_APP360)

    /**
     * executeTransaction blocks the calling thread until the write commits.
     */
    fun updateCodeSheets(categoryId: String, codeSheets: String) {
        dao.realm.executeTransaction(
            UpdateCodeSheetsTransaction(categoryId, codeSheets)
        )
    }

    /**
     * Marking happens only if the given code matches the category's code.
     */
    fun markCategory(categoryId: String, code: String) {
        dao.realm.executeTransaction(
            MarkCategoryTransaction(categoryId, code)
        )
    }
}

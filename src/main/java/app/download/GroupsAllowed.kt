package app.download

import app.content.model.Category
import app.content.model.CartItem
import app.content.model.Condition
import app.content.model.ContentItem
import app.content.model.Group
import app.content.model.Message
import app.data.dao.queryUserConnected
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults

/**
 * Keeps the list order and any duplicate ids.
 */
fun RealmList<Group>.toGroupIds(): List<String> {
	return mutableListOf<String>().apply {
		this@toGroupIds.forEach {
			add(it.id)
		}
	}
}

/**
 * Fonction pour restreindre la requête aux contenus autorisés
 * par les groupes de l'utilisateur connecté
 */
fun <E : RealmObject> RealmQuery<E>.groupsAllowed(path: String = ""): RealmQuery<E> {
	// path is prefixed verbatim, so a linked path needs its trailing dot. For example,
	// "contentItem." gives "contentItem.groupsOneOf.id".
	val userGroupIds: List<String>? = realm.queryUserConnected().findFirst()?.groups?.toGroupIds()
	if (userGroupIds != null && userGroupIds.isNotEmpty()) {
		beginGroup()
		beginGroup()
		isEmpty(path + "groupsAllOf")
		isEmpty(path + "groupsOneOf")
		endGroup()
		or()
		beginGroup()
		isEmpty(path + "groupsOneOf")
		or()
		`in`(path + "groupsOneOf.id", userGroupIds.toTypedArray())
		endGroup()
		endGroup()
	} else {
		// With no connected user or an empty group list, only conditions on the two group fields
		// are added, never an id comparison.
		isEmpty(path + "groupsAllOf")
		isEmpty(path + "groupsOneOf")
	}
	return this
}

fun <E : RealmObject> RealmResults<E>.groupsAllowed(): List<E> {
	// Returns a new list in the order of the results. Only groupsAllOf is checked; groupsOneOf is
	// ignored.
	if (isEmpty()) return emptyList()
	val connectedUser =  this.realm.queryUserConnected().findFirst()
	// On range les contenus dans les résultats dans le bon ordre
	// Seulement ceux autorisés en fonction de leurs groupes
	val userGroupIds: List<String> = connectedUser?.groups?.toGroupIds() ?: emptyList()
	return mutableListOf<E>().apply {
		this@groupsAllowed.forEach {
			if(it.groupsAllowedAllOf(userGroupIds)) {
				add(it)
			}
		}
	}
}

/**
 * Fonction pour vérifier si le [ContentItem], [Category]
 * est autorisé pour l'utilisateur connecté
 */
fun <E : RealmObject> E.groupsAllowedAllOf(userGroupIds: List<String> = realm.queryUserConnected().findFirst()?.groups?.toGroupIds() ?: emptyList()): Boolean {
	// Only ContentItem and Category are read here; any other type is always allowed. The default
	// argument reads the user again on every call, so loops should pass the ids once.
	val groupsAllOf = when(this) {
		is ContentItem -> groupsAllOf
		is Category -> groupsAllOf
		else -> null
	}?.toGroupIds()
	/**
	 * Si le content item n'a pas des groupes requis
	 * alors il est autorisé dans tous les cas
	 */
	if(groupsAllOf.isNullOrEmpty()) return true
	/**
	 * Si la liste des groupes du user contient tous les groupes
   * de groupsAllOf alors il est autorisé
   */
	return userGroupIds.containsAll(groupsAllOf)
}

/**
 * Fonction pour vérifier si le [ContentItem]
 * est autorisé pour l'utilisateur connecté
 */
fun <E : RealmObject> E.groupsAllowed(): Boolean {
	val realm = this.realm
	val connectedUser =  realm.queryUserConnected().findFirst()
	val userGroupIds: List<String> = connectedUser?.groups?.toGroupIds() ?: emptyList()
	// Unlike groupsAllowedAllOf, Message and Condition are checked too.
	val groupsAllOf: List<String> = when(this) {
		is ContentItem -> groupsAllOf.toGroupIds()
		is Category -> groupsAllOf.toGroupIds()
		is Message -> groupsAllOf.toGroupIds()
		is Condition -> groupsAllOf.toGroupIds()
		else -> RealmList<String>()
	}
	val groupsOneOf: List<String> = when(this) {
		is ContentItem -> groupsOneOf.toGroupIds()
		is Category -> groupsOneOf.toGroupIds()
		is Message -> groupsOneOf.toGroupIds()
		is Condition -> groupsOneOf.toGroupIds()
		else -> RealmList<String>()
	}
	/**
	 * Si groupsAllOf.isEmpty() && groupsOneOf.isEmpty()
	 * Alors le content item est autorisé pour tout le monde
	 */
	if(groupsAllOf.isEmpty() && groupsOneOf.isEmpty()) {
		return true
	}
	// Vérifie si le content item est autorisé pour l'utilisateur en fonction d'au moins un groupe dans groupsOneOf
	val allowedByGroupsOneOf = groupsOneOf.isEmpty() || groupsOneOf.any { group -> userGroupIds.contains(group) }
	// Vérifie si le content item est autorisé pour l'utilisateur en fonction de tous les groupes dans groupsAllOf
	val allowedByGroupsAllOf = userGroupIds.containsAll(groupsAllOf)
	// Example: allOf [a] and oneOf [b, c] are allowed for user [a, c] but refused for user [a]. An
	// empty oneOf counts as satisfied.
	return allowedByGroupsOneOf && allowedByGroupsAllOf
}

/**
 * Fonction pour filtrer les résultats de [CartItem]
 * autorisés par les [ContentItem.groupsAllOf] de l'utilisateur connecté
 */
fun RealmResults<CartItem>.groupsAllowedForCartItems(): List<CartItem> {
	if (isEmpty()) {
		return emptyList()
	}
	// User groups are read once for the whole loop.
	val connectedUser = realm.queryUserConnected().findFirst()
	val userGroupIds: List<String> = connectedUser?.groups?.toGroupIds() ?: emptyList()

	return mutableListOf<CartItem>().apply {
		this@groupsAllowedForCartItems.forEach {
			// Cart items without a content item are dropped.
			it.contentItem?.let { contentItem ->
				if (contentItem.groupsAllowedAllOf(userGroupIds)) {
					add(it)
				}
			}
		}
	}
}

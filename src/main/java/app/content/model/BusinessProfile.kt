/*
 * Stores a business's profile in Realm: address, coordinates, images, languages, colours, feature
 * flags and display styles. copyFrom brings this record in line with another instance one field at
 * a time. It assigns a field only when the values differ. hasSameValues tests nearly the same
 * fields with a chain of equality checks that stops at the first mismatch. The two methods do not
 * cover exactly the same fields: appName is copied but not compared, and hadesComId appears in
 * neither. The companion holds fixed style name strings.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The class is open and every constructor parameter has a default because Realm builds its own
 * subclasses of model classes and needs a no-argument constructor. Kotlin generates that
 * constructor only when all parameters have defaults. Only latitude, longitude, description and
 * hadesComId are nullable. The other strings default to empty, and the numbers and flags default
 * to zero and false.
 */
open class BusinessProfile(
    var localId: Long = 0,
    var colors: RealmList<String> = RealmList(),
    var backgroundColor: String = "",
    var countryShort: String = "",
    var countryLong: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var locality: String = "",
    var appName: String = "",
    var phoneNumber: String = "",
    var isActive: Boolean = false,
    var street: String = "",
    var street2: String = "",
    var streetNumber: String = "",
    var zipcode: String = "",
    var imageName: String = "",
    var imageURI: String = "",
    var logoName: String = "",
    var logoURI: String = "",
    var languages: RealmList<String> = RealmList(),
    var defaultLanguage: String = "",
    var isMultiLanguage: Boolean = false,
    var paymentsCatalogModeNotice: String = "",
    var isOpen: Boolean = false,
    var isPickup: Boolean = false,
    var isOnline: Boolean = false,
    var isVip: Boolean = false,
    var isOutdoor: Boolean = false,
    var isDelivery: Boolean = false,
    var isReservable: Boolean = false,
    var isAutoConfirm: Boolean = false,
    var isSearchable: Boolean = false,
    var homeGradientColor: String = "",
    var columnCount: Int = 0,
    var userConnectionType: String = "",
    var isPromoted: Boolean = false,
    var timestamp: Long = 0,
    var currentLanguage: String = "",
    var categoriesStyle: String = "",
    var headerStyle: String = "",
    var agendaGroup: String = "",
    var isVerified: Boolean = false,
    var description: String? = null,
    var hadesComId: String? = null,
    var userConnectionDomains: RealmList<String> = RealmList()
) : RealmObject() {

    // Assigns only the fields that differ from [other]; localId, zipcode, timestamp and currentLanguage are left as they are.
    fun copyFrom(other: BusinessProfile) {
        // deleteAllFromRealm() runs on the list this profile still holds, before the field is pointed at
        // other.colors. Swapping the two statements would run it on the incoming list instead.
        if (colors != other.colors) { colors.deleteAllFromRealm(); colors = other.colors }
        // Each guarded assignment compares with Kotlin's ==, so a field whose value already
        // matches keeps it and its setter is not called. For example, backgroundColor "a" against
        // "a" is skipped, while "" against "a" is replaced.
        if (backgroundColor != other.backgroundColor) backgroundColor = other.backgroundColor
        if (countryShort != other.countryShort) countryShort = other.countryShort
        if (countryLong != other.countryLong) countryLong = other.countryLong
        // latitude is a nullable Double. Null on both sides counts as equal and is skipped, while
        // null here and 45.0 in other assigns 45.0. The reverse case clears a stored coordinate
        // back to null.
        if (latitude != other.latitude) latitude = other.latitude
        if (longitude != other.longitude) longitude = other.longitude
        if (locality != other.locality) locality = other.locality
        // appName is copied here even though hasSameValues leaves it out. Two profiles that differ
        // only in appName therefore compare as equal, while copyFrom still changes appName.
        if (appName != other.appName) appName = other.appName
        if (phoneNumber != other.phoneNumber) phoneNumber = other.phoneNumber
        if (isActive != other.isActive) isActive = other.isActive
        if (street != other.street) street = other.street
        if (street2 != other.street2) street2 = other.street2
        if (streetNumber != other.streetNumber) streetNumber = other.streetNumber
        if (imageName != other.imageName) imageName = other.imageName
        if (imageURI != other.imageURI) imageURI = other.imageURI
        if (logoName != other.logoName) logoName = other.logoName
        if (logoURI != other.logoURI) logoURI = other.logoURI
        // As with colors, deleteAllFromRealm() must run on the current list before the reference is replaced with
        // other.languages.
        if (languages != other.languages) { languages.deleteAllFromRealm(); languages = other.languages }
        // defaultLanguage is a plain string updated separately from the languages list above, and
        // nothing here checks that it is one of that list's entries.
        if (defaultLanguage != other.defaultLanguage) defaultLanguage = other.defaultLanguage
        if (isMultiLanguage != other.isMultiLanguage) isMultiLanguage = other.isMultiLanguage
        if (paymentsCatalogModeNotice != other.paymentsCatalogModeNotice) paymentsCatalogModeNotice = other.paymentsCatalogModeNotice
        if (isOpen != other.isOpen) isOpen = other.isOpen
        if (isPickup != other.isPickup) isPickup = other.isPickup
        if (isOnline != other.isOnline) isOnline = other.isOnline
        if (isVip != other.isVip) isVip = other.isVip
        if (isOutdoor != other.isOutdoor) isOutdoor = other.isOutdoor
        if (isDelivery != other.isDelivery) isDelivery = other.isDelivery
        if (isReservable != other.isReservable) isReservable = other.isReservable
        if (isAutoConfirm != other.isAutoConfirm) isAutoConfirm = other.isAutoConfirm
        if (isSearchable != other.isSearchable) isSearchable = other.isSearchable
        if (homeGradientColor != other.homeGradientColor) homeGradientColor = other.homeGradientColor
        // columnCount is copied as given, including zero, which is also its constructor default.
        if (columnCount != other.columnCount) columnCount = other.columnCount
        if (userConnectionType != other.userConnectionType) userConnectionType = other.userConnectionType
        if (isPromoted != other.isPromoted) isPromoted = other.isPromoted
        if (categoriesStyle != other.categoriesStyle) categoriesStyle = other.categoriesStyle
        if (headerStyle != other.headerStyle) headerStyle = other.headerStyle
        if (agendaGroup != other.agendaGroup) agendaGroup = other.agendaGroup
        if (isVerified != other.isVerified) isVerified = other.isVerified
        // A null description in other replaces stored text, and text in other replaces a stored
        // null, because != treats null as a distinct value. hadesComId has no line in this method,
        // so it always keeps its current value.
        if (description != other.description) description = other.description
        // Unlike colors and languages, the current list gets no deleteAllFromRealm() call before it is replaced.
        if (userConnectionDomains != other.userConnectionDomains) userConnectionDomains = other.userConnectionDomains
    }


    // appName, zipcode, timestamp and currentLanguage are not part of the comparison.
    fun hasSameValues(other: BusinessProfile) : Boolean {
        // Only userConnectionDomains passes the other side through toList() before
        // comparing. The other two lists are compared as they are. The chain stops at the first
        // field that differs.
        return userConnectionDomains == other.userConnectionDomains.toList() &&
                languages == other.languages &&
                colors == other.colors &&
                backgroundColor == other.backgroundColor &&
                countryShort == other.countryShort &&
                countryLong == other.countryLong &&
                latitude == other.latitude &&
                longitude == other.longitude &&
                locality == other.locality &&
                phoneNumber == other.phoneNumber &&
                isActive == other.isActive &&
                street == other.street &&
                street2 == other.street2 &&
                streetNumber == other.streetNumber &&
                imageName == other.imageName &&
                imageURI == other.imageURI &&
                logoName == other.logoName &&
                logoURI == other.logoURI &&
                defaultLanguage == other.defaultLanguage &&
                isMultiLanguage == other.isMultiLanguage &&
                paymentsCatalogModeNotice == other.paymentsCatalogModeNotice &&
                isOpen == other.isOpen &&
                isPickup == other.isPickup &&
                isOnline == other.isOnline &&
                isVip == other.isVip &&
                isOutdoor == other.isOutdoor &&
                isDelivery == other.isDelivery &&
                isReservable == other.isReservable &&
                isAutoConfirm == other.isAutoConfirm &&
                isSearchable == other.isSearchable &&
                homeGradientColor == other.homeGradientColor &&
                columnCount == other.columnCount &&
                userConnectionType == other.userConnectionType &&
                isPromoted == other.isPromoted &&
                categoriesStyle == other.categoriesStyle &&
                headerStyle == other.headerStyle &&
                agendaGroup == other.agendaGroup &&
                isVerified == other.isVerified &&
                description == other.description
    }

    // These strings sit in the companion, so they belong to the class rather than to any stored
    // profile, and neither copyFrom nor hasSameValues touches them.
    companion object {
        val identifierStyles = "identifier"
        val combinedStyles = "combined"
        val filledStyles = "filled"
        val outlinedStyles = "outlined"
        val pastelStyles = "pastel"

        /**
         * A second pair of names is kept apart from the five above by a blank line. Like those
         * five, they are read-only vals holding fixed text, not const declarations.
         */
        val positiveStyles = "positive"
        val negativeStyles = "negative"
    }
}

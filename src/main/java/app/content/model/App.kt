/*
 * Stores one app of the app list as a Realm record whose fields are all private, so other code
 * reaches them only through the hand-written accessors below. Only name, keywords, city,
 * countryShort and languages can be read back. Every other field can be written but has no getter.
 * The setters store exactly what they are given and transform nothing, so a caller filling
 * nameSearch, keywordsSearch or citySearch must already have lowercased the text and removed its
 * accents.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * An app of the app list (the guides the user can open), as the apps sync stores it. The search
 * fields hold the lowercased, accent-free texts.
 */
open class App(@PrimaryKey private var id: Long = 0,
               private var name: String = "",
               private var nameSort: String = "",
               private var nameSearch: String = "",
               private var keywords: String = "",
               private var keywordsSearch: String = "",
               private var city: String = "",
               private var citySearch: String = "",
               private var zipcode: String = "",
               private var country: String = "",
               private var countryShort: String = "",
               private var latitude: Double? = null,
               private var longitude: Double? = null,
               private var phone: String = "",
               private var placeholder: Boolean = false,
               private var active: Boolean = false,
               private var sticky: Boolean = false,
               private var code: String = "",
               private var codeOnly: Boolean = false,
               private var color: String = "",
               private var logo: String = "",
               private var image: String = "",
               private var imageName: String = "",
               private var languages: RealmList<String> = RealmList()) : RealmObject() {

  fun getName() = this.name

  fun setName(name: String) {
    this.name = name
  }

  /**
   * nameSort has no getter, so it is never read back through this class; only queries on the
   * stored field can use it.
   */
  fun setNameSort(nameSort: String) {
    this.nameSort = nameSort
  }

  /**
   * Stored as given, with no normalisation here: passing "Liège" keeps "Liège", not "liege".
   */
  fun setNameSearch(nameSearch: String) {
    this.nameSearch = nameSearch
  }

  fun getKeywords() = this.keywords

  fun setKeywords(keywords: String) {
    this.keywords = keywords
  }

  fun setKeywordsSearch(keywordsSearch: String) {
    this.keywordsSearch = keywordsSearch
  }

  fun getCity() = this.city

  fun setCity(city: String) {
    this.city = city
  }

  fun setCitySearch(citySearch: String) {
    this.citySearch = citySearch
  }

  fun setZipcode(zipcode: String) {
    this.zipcode = zipcode
  }

  fun setCountry(country: String) {
    this.country = country
  }

  fun getCountryShort() = this.countryShort

  fun setCountryShort(countryShort: String) {
    this.countryShort = countryShort
  }

  /**
   * Null clears the coordinate. Latitude and longitude are set separately, so an app can end up
   * holding only one of them.
   */
  fun setLatitude(latitude: Double?) {
    this.latitude = latitude
  }

  fun setLongitude(longitude: Double?) {
    this.longitude = longitude
  }

  fun setPhone(phone: String) {
    this.phone = phone
  }

  fun setPlaceholder(placeholder: Boolean) {
    this.placeholder = placeholder
  }

  fun setActive(active: Boolean) {
    this.active = active
  }

  fun setSticky(sticky: Boolean) {
    this.sticky = sticky
  }

  /**
   * code and codeOnly are set independently; no rule between them is enforced here.
   */
  fun setCode(code: String) {
    this.code = code
  }

  fun setCodeOnly(codeOnly: Boolean) {
    this.codeOnly = codeOnly
  }

  fun setColor(color: String) {
    this.color = color
  }

  fun setLogo(logo: String) {
    this.logo = logo
  }

  fun setImage(image: String) {
    this.image = image
  }

  fun setImageName(imageName: String) {
    this.imageName = imageName
  }

  /**
   * Returns the list field itself rather than a copy, so changing it inside a write transaction
   * changes the stored app.
   */
  fun getLanguages() = this.languages
}

/*
 * Realm-persisted postal address whose text parts are private and changed only through setters,
 * while coordinates, box and region stay public. getFullAddress reads the stored parts and joins
 * the non-blank ones into a multi-line display string, with the country added only on request.
 */
package app.content.model

import io.realm.RealmObject
import java.util.Locale

open class Address(private var title: String = "",
                   private var city: String = "",
                   private var country: String = "",
                   var latitude: Double? = null,
                   var longitude: Double? = null,
                   private var street: String = "",
                   private var street2: String = "",
                   private var streetNumber: String = "",
                   private var zipcode: String = "",
                   private var floor: Int = 0,
                   var box: String = "",
                   var region: String = ""): RealmObject() {

  fun getStreet(): String? {
    return street
  }

  fun setStreet(street : String) {
    this.street = street
  }

  fun setStreet2(street2: String) {
    this.street2 = street2
  }

  fun setCity(city: String) {
    this.city = city
  }

  fun setCountry(country: String) {
    this.country = country
  }

  fun setFloor(floor: Int) {
    this.floor = floor
  }

  fun setStreetNumber(streetNumber: String) {
    this.streetNumber = streetNumber
  }

  fun setTitle(title: String) {
    this.title = title
  }

  fun setZipcode(zipcode: String) {
    this.zipcode = zipcode
  }

  fun getTitle() = this.title

  /**
   * Returns null when the street is blank, whatever the other fields hold; otherwise it builds
   * "street, number", then street2, then "zipcode, city", each on its own line and each piece only
   * if non-blank.
   */
  fun getFullAddress(withCountry: Boolean = false): String? {
    var fullAddress: String? = null

    if(!this.street.isBlank()) {
      fullAddress = this.street

      if(!this.streetNumber.isBlank())
        fullAddress += ", " + this.streetNumber

      if(!this.street2.isBlank())
        fullAddress += "\n" + this.street2

      // A zipcode/city line is started only if at least one of the two is non-blank, so no empty
      // trailing line appears.
      if(!this.zipcode.isBlank() || !this.city.isBlank()) {
        fullAddress += "\n"

        if(!this.zipcode.isBlank())
          fullAddress += zipcode

        if(!this.city.isBlank()) {
          // With zipcode "1000" and blank city, the result is "Main St, 5\n1000"; with both set it
          // becomes "Main St, 5\n1000, Brussels".
          fullAddress += if(!this.zipcode.isBlank())
                           ", " + this.city
                         else this.city
        }
      }

      // The country line is skipped unless withCountry is true and the country is non-blank, even
      // when the flag is set.
      if(withCountry) {
        if(!this.country.isBlank()) {
          val locale = Locale(Locale.getDefault().displayLanguage, this.country)

          fullAddress += "\n" + locale.displayCountry
        }
      }
    }

    return fullAddress
  }

  /**
   * No-argument constructor, which Realm needs to create instances.
   */
  constructor() : this(latitude = null, longitude = null)
}

package com.mirivia.app720.helper

import com.mirivia.app720.util2.stripAccents
import java.util.Locale
import java.util.TreeMap

object CountryNamesProvider {
    /**
     * Get a sorted map of country names.
     * The key is the ISO country code and the value is the country name.
     */
    fun getCountryNames(): Map<String, String> {
        val countries = HashMap<String, String>()
        val strings: Array<String> = Locale.getISOCountries()
        for (country in strings) {
            val locale = Locale("", country)
            // Names come from the default locale, so sort order changes with it.
            val name: String = locale.displayCountry
            countries[country] = name
        }
        val sorted_map = TreeMap<String, String>(CountryNameComparator(countries))
        sorted_map.putAll(countries)
        return sorted_map
    }

    /**
     * Comparator to sort the locale country names alphabetized.
     */
    class CountryNameComparator(map: HashMap<String, String>) : Comparator<String> {
        private var usMap: HashMap<String, String> = HashMap()

        init {
            usMap = map
        }

        override fun compare(p_First: String, p_Second: String): Int {
            // Every key compared must exist in the map, or the !! throws; names are compared after
            // accent stripping.
            val s1 = usMap[p_First]!!.stripAccents()
            val s2 = usMap[p_Second]!!.stripAccents()
            // Equal names are ordered by code, so they still keep separate entries and lookups find them.
            return if (s1 != s2) s1.compareTo(s2) else p_First.compareTo(p_Second)
        }
    }
}

package com.mirivia.app720.helper

import d.b.c.TextFormatter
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
            val s1 = TextFormatter.stripAccents(usMap[p_First]!!).toString()
            val s2 = TextFormatter.stripAccents(usMap[p_Second]!!).toString()
            // Never returns 0, so equal names still keep separate entries.
            return if(s1.compareTo(s2) <= 0) -1 else 1
        }
    }
}

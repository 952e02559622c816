/*
 * Joins the default locale's language and country with an underscore, for example "fr_FR", or
 * "fr_" when no country is set.
 */
package com.mirivia.app720.helper

import java.util.Locale

object LocaleHelper {
    fun getLocaleCode() =  Locale.getDefault().language + "_" + Locale.getDefault().country
}

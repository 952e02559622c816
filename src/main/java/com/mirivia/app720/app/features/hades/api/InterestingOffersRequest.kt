package com.mirivia.app720.app.features.hades.api

import network.http.client.requests.HttpRequests
import app.json.sheets.HadesSheet
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.mirivia.app720.util2.optDate
import com.mirivia.app720.util2.optStringNotNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * The offers of a Hades category: the request that fetches them and the parser that turns its
 * reply into HadesSheet objects for SheetRepository.syncSheetsFromHades.
 */
object InterestingOffersRequest {

    fun buildOffersRequest(comId: String, categoryId: String): Request =
            Fuel.get(HttpRequests.baseUrl + "/hades/offers", listOf("com_id" to comId, "cat_id" to categoryId, "app_version" to "5.11.0"))

    /**
     * Reads {"response":{"offers":[...]}}. Dates are epoch seconds; an offer without id is skipped.
     */
    fun parseOffers(data: String): List<HadesSheet> {
        val offers = JSONObject(data).optJSONObject("response")?.optJSONArray("offers") ?: return emptyList()
        return objects(offers).mapNotNull { offer ->
            val id = offer.optStringNotNull("id") ?: return@mapNotNull null
            HadesSheet(
                    id,
                    offer.optString("title"),
                    offer.optString("reference"),
                    offer.optString("body"),
                    objects(offer.optJSONArray("images")).map { HadesSheet.Image(it.optString("title"), it.optString("url"), it.optInt("position"), it.optString("copyright")) },
                    objects(offer.optJSONArray("websites")).map { HadesSheet.Website(it.optString("url"), it.optString("label"), it.optString("type")) },
                    objects(offer.optJSONArray("files")).map { HadesSheet.File(it.optString("name"), it.optString("url"), it.optString("title"), it.optString("extension")) },
                    objects(offer.optJSONArray("mails")).map { contact(it) },
                    objects(offer.optJSONArray("phones")).map { contact(it) },
                    objects(offer.optJSONArray("addresses")).map {
                        HadesSheet.Address(it.optStringNotNull("title"), it.optString("name"), it.optString("number"), it.optString("street"),
                                it.optString("postal_code"), it.optStringNotNull("city"), it.optString("region"), it.optString("country"),
                                if (it.has("latitude")) it.optDouble("latitude") else null,
                                if (it.has("longitude")) it.optDouble("longitude") else null)
                    },
                    objects(offer.optJSONArray("occurrences")).map {
                        HadesSheet.Occurrence(it.optString("title"), it.optString("description"), it.optDate("begin") ?: Date(0), it.optDate("end") ?: Date(0))
                    }
            )
        }
    }

    private fun contact(json: JSONObject) = HadesSheet.Contact(json.optString("label"), json.optString("value"), json.optString("type"))

    private fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

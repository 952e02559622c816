/*
 * Copies the elements of a JSONArray into a list of JSONObject, optionally ordered by an integer
 * field. Every public function keeps index order while copying and returns null for a null array.
 * Sorting uses IntFieldComparator, which reads the field with optInt, so a missing or non-numeric
 * value counts as 0. sortedWith is stable, so elements with equal keys keep their array order.
 * getJSONObject throws JSONException when an element is not an object.
 */
package app.json

import java.util.Comparator

import org.json.JSONArray
import org.json.JSONObject

object JsonObjectUtils {
    fun sortJsonObjects(
        jsonArray: JSONArray?,
        sort: String
    ): List<JSONObject>? {
        if (jsonArray == null)
            return null

        val len = jsonArray.length()
        val newJsonArray: MutableList<JSONObject> = mutableListOf()

        for (i in 0 until len) {
            newJsonArray.add(jsonArray.getJSONObject(i))
        }

        return newJsonArray.sortedWith(IntFieldComparator(sort))
    }

    class IntFieldComparator(
        private val sortJsonObjectByField: String
    ) : Comparator<JSONObject> {
        /**
         * For example, {"id":3} compared with {"name":"x"} compares 3 with 0, so the object
         * without an id sorts first.
         */
        override fun compare(firstObject: JSONObject, secondObject: JSONObject): Int {
            val firstField = firstObject.optInt(sortJsonObjectByField)
            val secondField = secondObject.optInt(sortJsonObjectByField)

            return compareValues(firstField, secondField)
        }
    }
    
    /**
     * When orderById is false, the copied list is returned in array order.
     */
    fun toJsonObjectList(
        jsonArray: JSONArray?,
        orderById: Boolean
    ): List<JSONObject>? {
        if (jsonArray == null)
            return null
        
        val len = jsonArray.length()
        val newJsonArray: MutableList<JSONObject> = mutableListOf()
        
        for (i in 0 until len) {
            newJsonArray.add(jsonArray.getJSONObject(i))
        }
        
        return if (orderById)
            newJsonArray.sortedWith(IntFieldComparator("id"))
        else
            newJsonArray
    }
    
    /**
     * Gives the same result as toJsonObjectList with orderById set to true.
     */
    fun toSortedJsonObjectList(jsonArray: JSONArray?): List<JSONObject>? {
        if (jsonArray == null)
            return null
        
        val len = jsonArray.length()
        val newJsonArray: MutableList<JSONObject> = mutableListOf()
        
        for (i in 0 until len) {
            newJsonArray.add(jsonArray.getJSONObject(i))
        }
        
        return newJsonArray.sortedWith(IntFieldComparator("id"))
    }
}

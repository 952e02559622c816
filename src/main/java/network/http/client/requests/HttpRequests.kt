/*
 * Builds Fuel requests for the backend. Every URL first goes through backendUrl. makeRequest sends
 * the pairs with a POST, and makePostRequest builds a multipart upload with whatever method the
 * caller passes.
 */
package network.http.client.requests

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.UploadRequest

/**
 * Builds the backend's requests on Fuel. The pairs go as form fields in the body, so passwords and
 * long item lists stay out of the URL.
 */
object HttpRequests {
    /** The backend's address in the code; the system property "app720.backend.url" points the requests elsewhere. */
    const val CODE_BASE_URL = "https://www.backend.example/api"
    /**
     * Read once when the object is first used. Setting the property later has no effect on
     * requests.
     */
    val baseUrl: String = System.getProperty("app720.backend.url", CODE_BASE_URL)

    /**
     * Only URLs that start with CODE_BASE_URL are rewritten, and all others pass unchanged.
     * Example: with baseUrl B, CODE_BASE_URL + "/update" becomes B + "/update".
     */
    fun backendUrl(url: String) = if (url.startsWith(CODE_BASE_URL)) baseUrl + url.removePrefix(CODE_BASE_URL) else url

    fun makeRequest(url: String, parameters: List<Pair<String, String>>): Request {
        return Fuel.post(backendUrl(url), parameters)
    }

    /**
     * A multipart request, to which file parts are added with add(DataPart).
     */
    fun makePostRequest(url: String, method: Method, parameters: List<Pair<String, String>>): UploadRequest {
        return Fuel.upload(backendUrl(url), method, parameters)
    }
}

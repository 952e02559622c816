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
    fun makeRequest(url: String, parameters: List<Pair<String, String>>): Request {
        return Fuel.post(url, parameters)
    }

    /**
     * A multipart request, to which file parts are added with add(DataPart).
     */
    fun makePostRequest(url: String, method: Method, parameters: List<Pair<String, String>>): UploadRequest {
        return Fuel.upload(url, method, parameters)
    }
}

/*
 * Builds HTTP requests for the backend's user, app, order, form, stats and survey endpoints. Each
 * method puts its arguments into a list of key/value pairs and passes that list, with a fixed URL,
 * to HttpRequests.makeRequest. The form upload is the one exception and uses makePostRequest.
 * Every Request goes through one of two logging helpers, which return it unchanged to the caller.
 * The only shared state is the log tag, and the methods can be called in any order.
 */
package com.mirivia.app720.api

import android.os.Build
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.Request
import network.http.client.requests.HttpRequests
import timber.log.Timber
import java.util.Locale

/** The name most callers use for BackendApi. */
typealias App360Api = BackendApi

/**
 * Most methods add the fixed "app_version" value "5.11.0". deleteUser, postForm and
 * postSurveyResults leave it out.
 */
object BackendApi {
    private const val LOG_TAG = "BackendRequest"

    /**
     * Despite its name, this receives the outgoing Request, not a response. It logs the Request's
     * string form and returns the same instance, so a call can wrap a return expression directly.
     */
    private fun logResponse(response: Request): Request {
        Timber.tag(LOG_TAG).d(response.toString())
        return response
    }

    /**
     * Logs only the given URL and never touches the request's contents. changePassword, login and
     * register use it, so their parameter lists, which include a password, are not written to the
     * log.
     */
    private fun logRequestUrlOnly(url: String, request: Request): Request {
        Timber.tag(LOG_TAG).d(url)
        return request
    }

    fun changePassword(email: String, newPassword: String, verificationCode: String, appId: String): Request {
        // The device language is read from Locale.getDefault() on each call, so it reflects the
        // locale at call time, for example "en". It is separate from any content language the
        // caller passes in.
        val args = listOf("email" to email, "password" to newPassword, "verification_code" to verificationCode, "device_language" to Locale.getDefault().language, "app_id" to appId, "app_version" to "5.11.0")
        val url = "https://www.backend.example/api/user/change_password"
        return logRequestUrlOnly(url, HttpRequests.makeRequest(url, args))
    }

    fun fetchApps(appId: String): Request {
        // This sends a fixed "update" of "0" and identifies the caller by app_id.
        // fetchPlatformApps hits the same URL but sends a caller-supplied update time and a
        // platform name instead.
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/apps", listOf("update" to "0", "app_id" to appId, "app_version" to "5.11.0")))
    }

    fun fetchAppConfig(appId: String, updateTimeInSeconds: String, lang: String, width: String, userId: String?, loadOrderHistory: Boolean, lastRemoteMessageId: String?, installDate: String): Request {
        // The list is mutable so that the optional user and message parameters below can be
        // appended. Each "support_*" entry is a constant "1" flag sent on every call.
        val args = mutableListOf(
            "app_id" to appId,
            "update" to updateTimeInSeconds,
            "lang" to lang,
            "width" to width,
            "support_products" to "1",
            "support_html" to "1",
            "support_multifencing" to "1",
            "support_schedules" to "1",
            "support_placenames" to "1",
            "support_html_messages" to "1",
            "support_multidates" to "1",
            "support_logs" to "1",
            "install_date" to installDate,
            "app_version" to "5.11.0"

        )

        // "order_history" can only be sent together with "user_id". With a null userId and
        // loadOrderHistory true, neither key is added.
        if (userId != null) {
            args.add("user_id" to userId)
            if (loadOrderHistory) args.add("order_history" to "1")
        }

        // The last remote message id is sent under the key "external_db". The key is left out
        // entirely when the id is null.
        if (lastRemoteMessageId != null) {
            args.add("external_db" to lastRemoteMessageId)
        }

        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/app", args))
    }

    fun fetchPlatformApps(updateTimeInSeconds: String): Request {
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/apps", listOf("update" to updateTimeInSeconds, "platform" to "demoplatform", "app_version" to "5.11.0")))
    }

    fun checkUpdate(appId: String, updateTimeInSeconds: String, machineName: String): Request {
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/update", listOf("app_id" to appId, "update" to updateTimeInSeconds, "machine_name" to machineName, "app_version" to "5.11.0")))
    }

    fun login(email: String, password: String, appId: String): Request {
        val args = listOf("email" to email, "password" to password, "device_language" to Locale.getDefault().language, "app_id" to appId, "app_version" to "5.11.0")
        val url = "https://www.backend.example/api/user/login"
        return logRequestUrlOnly(url, HttpRequests.makeRequest(url, args))
    }

    fun loginWithId(id: String, appId: String): Request {
        val args = listOf("id" to id, "device_language" to Locale.getDefault().language, "app_id" to appId, "app_version" to "5.11.0")
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/login_with_id", args))
    }

    fun recoverPassword(email: String, contentLanguage: String, appId: String): Request {
        val args = listOf("email" to email, "content_language" to contentLanguage, "device_language" to Locale.getDefault().language, "app_id" to appId, "app_version" to "5.11.0")
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/recover", args))
    }

    fun register(email: String, password: String, firstName: String, lastName: String, appId: String, contentLanguage: String): Request {
        val args = listOf("email" to email, "password" to password, "lastname" to lastName, "firstname" to firstName, "content_language" to contentLanguage, "device_language" to Locale.getDefault().language, "app_id" to appId, "app_version" to "5.11.0")
        val url = "https://www.backend.example/api/user/register"
        return logRequestUrlOnly(url, HttpRequests.makeRequest(url, args))
    }

    fun requestUserData(userId: String, email: String, appId: String): Request {
        // This endpoint gets the device language under the key "language" rather than
        // "device_language".
        val args = listOf("user_id" to userId, "email" to email, "app_id" to appId, "language" to Locale.getDefault().language, "app_version" to "5.11.0")
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/request_data", args))
    }

    fun deleteUser(userId: String): Request {
        // Only "user_id" is sent, with no app_id or app_version.
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/delete", listOf(Pair("user_id", userId))))
    }

    fun postForm(list: List<Pair<String, String>>, files: List<DataPart>): Request {
        // The request is created from the text fields first, and then the file parts are added to
        // it. An empty files list adds nothing and leaves a fields-only request.
        val request = HttpRequests.makePostRequest("https://www.backend.example/api/form", Method.POST, list)
        request.add(*files.toTypedArray())
        return logResponse(request)
    }

    fun submitOrder(appId: String, lang: String, userId: String, isPayment: Boolean, shippingId: String, items: String, note: String, cartTotal: String, total: String, street: String, street2: String, zipCode: String, city: String, country: String, firstName: String, lastName: String, phoneNumber: String, locale: String): Request {
        // A single isPayment flag picks both the "payment_type" value and the endpoint below. True
        // gives "in_app" and /order/pay, and false gives "removal" and /order/removal, so the two
        // can never disagree.
        val args = listOf(
                "platform" to "demoplatform",
                "app_version" to "5.11.0",
                "app_id" to appId,
                "lang" to lang,
                "user_id" to userId,
                "shipping_id" to shippingId,
                "note" to note,
                "cart_total" to cartTotal,
                "total" to total,
                "payment_type" to if (isPayment) "in_app" else "removal",
                "address" to street,
                "address2" to street2,
                "zipcode" to zipCode,
                "city" to city,
                "country" to country,
                "firstname" to firstName,
                "lastname" to lastName,
                "phone" to phoneNumber,
                "items" to items,
                "locale" to locale
        )

        val path = if (isPayment) "https://www.backend.example/api/order/pay" else "https://www.backend.example/api/order/removal"
        return logResponse(HttpRequests.makeRequest(path, args))
    }

    /**
     * The device model and OS release come from android.os.Build at call time, not from the
     * arguments.
     */
    fun postStatsResults(appId: String, uuid: String, dpi: String, lang: String, userId: String, items: String): Request {
        val args = listOf(
                "app_id" to appId,
                "user_id" to userId,
                "uuid" to uuid,
                "dpi" to dpi,
                "lang" to lang,
                "items" to items,
                "model" to Build.MODEL,
                "platform" to "android",
                "platform_version" to Build.VERSION.RELEASE,
                "app_version" to "5.11.0"
        )

        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/stats/results", args))
    }

    fun postSurveyResults(appId: String, uuid: String, userId: String, items: String): Request {
        // Unlike postStatsResults, this sends no app_version, platform or device fields.
        val args = listOf(
                "app_id" to appId,
                "user_id" to userId,
                "uuid" to uuid,
                "items" to items
        )

        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/surveys/results", args))
    }

    fun checkEmailAvailability(email: String): Request {
        // Only the email and app version are sent, so availability is checked without an app_id.
        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/availability", listOf("email" to email, "app_version" to "5.11.0")))
    }

    fun fetchUserData(userId: String, appId: String): Request {
        // The user id goes under the key "id" here. requestUserData sends it as "user_id", so the
        // two calls are not interchangeable.
        val requestParams = listOf(
                "id" to userId,
                "device_language" to Locale.getDefault().language,
                "app_id" to appId,
                "app_version" to "5.11.0"
        )

        return logResponse(HttpRequests.makeRequest("https://www.backend.example/api/user/data", requestParams))
    }
}

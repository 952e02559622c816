// Stand-in for the app's backend (https://www.backend.example/api, built by com.mirivia.app720.api.BackendApi), for
// the files its content names, its payment pages, the Imio site of Imio categories and the Hades offers, because none
// of them is reachable from the build machines. A small HTTP server on 127.0.0.1 (an ephemeral port) that does the
// work: the demo app of demo-app.json, users, orders, forms, stats and survey results, update checks. Tests and the
// start launcher run it; the app finds it through the system property app720.backend.url (the base that start() gives).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToLong

class BackendServer(
        /** The folder with demo-app.json and files/. */
        private val dataDir: File = File(System.getProperty("app720.backend.data", "stubs/backend")),
        /** The languages the app offers; null = those of the data file ("en", "fr"). */
        languages: List<String>? = null,
        /** The scheme of the app's payment return link (<scheme>://payment?status=...). */
        private val returnScheme: String = "com.mirivia.theswanhotelcollection",
        /** The version code of the app on the store; above the app's own (602) the app offers to update. */
        @Volatile var storeVersionCode: Int = 602
) {
    /** One request as the server got it: the form fields (or query) and the uploaded files by field name. */
    class Received(val method: String, val path: String, val params: Map<String, String>, val files: Map<String, ByteArray>)

    /** A sent form: the form found from its field ids (null when none matches), its fields and images. */
    class FormSubmission(val formId: Long?, val params: Map<String, String>, val images: Map<String, ByteArray>)

    private val startSeconds = nowSeconds()
    val content = DemoContent(File(dataDir, "demo-app.json"), languages, startSeconds)
    val accounts = Accounts(JSONObject(File(dataDir, "demo-app.json").readText()).optJSONArray("users"), content.appId)

    private val requests = Collections.synchronizedList(ArrayList<Received>())
    private val failures = HashMap<String, ArrayDeque<Pair<Int, String>>>()
    private val statsStore = Collections.synchronizedList(ArrayList<JSONObject>())
    private val surveyStore = Collections.synchronizedList(ArrayList<JSONObject>())
    private val formStore = Collections.synchronizedList(ArrayList<FormSubmission>())

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The server's root address, e.g. http://127.0.0.1:4321 (files, Imio, payment pages). */
    lateinit var root: String
        private set

    /** Starts listening (on the given port, else a free one); returns the API base to put into the system property app720.backend.url. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            http.executor = pool
            http.createContext("/") { exchange -> handle(exchange) }
            http.start()
            server = http
            executor = pool
            root = "http://127.0.0.1:${http.address.port}"
        }
        return "$root/api"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // For tests

    /** The code /user/recover sent to this e-mail (to type into the change-password screen). */
    fun verificationCode(email: String): String? = accounts.recoveryCode(email)

    /** The SMS code /user/login_with_id sent for this identifier. */
    fun smsCode(identifier: String): String? = accounts.smsCode(identifier)

    /** Adds or replaces a row of a content list ("sheets", "categories", ...): the next /update answers true. */
    fun publish(list: String, rowJson: String) = content.publish(list, JSONObject(rowJson), nowSeconds())

    /** Removes a row of a content list: the next update deletes it in the app. */
    fun unpublish(list: String, id: String): Boolean = content.unpublish(list, id, nowSeconds())

    /** Changes keys of the app object (e.g. {"name": "..."}). */
    fun publishApp(fieldsJson: String) = content.publishApp(JSONObject(fieldsJson), nowSeconds())

    /** The next request to this path (e.g. "/api/app") answers with this HTTP status and body instead. */
    fun failNext(path: String, status: Int, body: String = "") {
        synchronized(failures) { failures.getOrPut(path) { ArrayDeque() }.addLast(status to body) }
    }

    /** The requests received on this path (e.g. "/api/user/login"), oldest first. */
    fun received(path: String): List<Received> = synchronized(requests) { requests.filter { it.path == path } }

    val stats: List<JSONObject> get() = synchronized(statsStore) { statsStore.toList() }
    val surveyResults: List<JSONObject> get() = synchronized(surveyStore) { surveyStore.toList() }
    val forms: List<FormSubmission> get() = synchronized(formStore) { formStore.toList() }

    // HTTP

    private class Reply(val status: Int, val type: String, val body: ByteArray, val location: String? = null)

    private fun json(value: JSONObject, status: Int = 200) = Reply(status, "application/json; charset=utf-8", value.toString().toByteArray())

    private fun response(vararg pairs: Pair<String, Any?>): Reply {
        val response = JSONObject()
        for ((key, value) in pairs) response.put(key, value)
        return json(JSONObject().put("response", response))
    }

    private fun status(status: String) = response("status" to status)

    private fun notFound() = json(JSONObject().put("error", "not_found"), 404)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val received = read(exchange)
            requests += received
            val failure = synchronized(failures) { failures[received.path]?.removeFirstOrNull() }
            if (failure != null) Reply(failure.first, "application/json; charset=utf-8", failure.second.toByteArray())
            else route(received)
        } catch (e: Exception) {
            json(JSONObject().put("error", e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(reply.status, if (head || reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (!head && reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun read(exchange: HttpExchange): Received {
        val params = LinkedHashMap<String, String>()
        val files = LinkedHashMap<String, ByteArray>()
        exchange.requestURI.rawQuery?.let { params.putAll(decodeForm(it)) }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("multipart/form-data") -> readMultipart(body, type.substringAfter("boundary=").trim('"', ' '), params, files)
            body.isNotEmpty() -> params.putAll(decodeForm(String(body, Charsets.UTF_8)))
        }
        return Received(exchange.requestMethod, exchange.requestURI.path, params, files)
    }

    private fun decodeForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun readMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so offsets are byte offsets
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            val data = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: continue
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            if (Regex("filename=\"").containsMatchIn(disposition)) files[name] = data
            else params[name] = String(data, Charsets.UTF_8)
        }
    }

    private fun route(r: Received): Reply {
        val path = r.path
        return when {
            path.startsWith("/api/") -> api(path.removePrefix("/api"), r)
            path.startsWith("/files/") -> file(path.removePrefix("/files/"))
            path.startsWith("/imio/") -> imio(path.removePrefix("/imio/"), r)
            path == "/@search" -> json(content.imioSearch(r.params.filterKeys { it.startsWith("taxonomy_") }, bSize(r), root))
            path.startsWith("/payment/") -> payment(path.removePrefix("/payment/"))
            path == "/legal" -> html("Legal notice", "<h1>Legal notice</h1><p>${content.appValue("name", "en", root)}. " +
                    "Publisher: the town's tourist office. Hosting: a demo server. Contact: info@example.com.</p>")
            else -> notFound()
        }
    }

    private fun api(path: String, r: Received): Reply = when (path) {
        "/apps" -> apps(r)
        "/app" -> app(r)
        "/update" -> update(r)
        "/user/login" -> login(r)
        "/user/login_with_id" -> loginWithId(r)
        "/user/data" -> userData(r)
        "/user/availability" -> availability(r)
        "/user/register" -> register(r)
        "/user/recover" -> recover(r)
        "/user/change_password" -> changePassword(r)
        "/user/request_data" -> requestData(r)
        "/user/delete" -> deleteUser(r)
        "/order/removal" -> order(r, pay = false)
        "/order/pay" -> order(r, pay = true)
        "/form" -> form(r)
        "/stats/results" -> statsResults(r)
        "/surveys/results" -> surveysResults(r)
        "/hades/offers" -> response("offers" to content.hadesOffers(r.params["com_id"].orEmpty(), r.params["cat_id"].orEmpty(),
                content.languages.first(), root))
        else -> notFound()
    }

    private fun p(r: Received, key: String) = r.params[key]?.trim().orEmpty()

    private fun knownApp(r: Received) = p(r, "app_id").toLongOrNull() == content.appId

    // Content

    /** /apps: the app asked for (app_id), or, for a platform, every app changed since "update". */
    private fun apps(r: Received): Reply {
        val apps = JSONArray()
        val since = p(r, "update").toLongOrNull() ?: 0L
        val wanted = if (r.params.containsKey("app_id")) knownApp(r) else since == 0L || content.changedAt > since
        if (wanted) apps.put(content.appsEntry(content.languages.first(), root))
        return json(JSONObject().put("apps", apps))
    }

    /** /app: the content (all of it, or what changed since "update"), with the user's groups and orders. */
    private fun app(r: Received): Reply {
        if (!knownApp(r)) return notFound()
        val since = p(r, "update").toLongOrNull() ?: 0L
        val reply = content.appReply(p(r, "lang"), since, root)
        val userId = p(r, "user_id").toLongOrNull()
        if (userId != null) {
            val user = accounts.user(userId)
            val userJson = JSONObject().put("id", userId)
            if (user == null) userJson.put("status", "delete")
            else userJson.put("status", "update").put("groups", JSONArray(user.groups))
            reply.put("user", userJson)
            if (user != null) {
                val orders = JSONArray()
                val all = since == 0L || p(r, "order_history") == "1"
                for (order in accounts.ordersOf(userId)) {
                    if (all) orders.put(order.toJson("create"))
                    else if (order.changedAt > since) orders.put(order.toJson("update"))
                }
                if (orders.length() > 0 || all) reply.put("orders", orders)
            }
        }
        return json(reply)
    }

    /** /update: true when the content or an order of the app changed after "update"; and the store's version. */
    private fun update(r: Received): Reply {
        if (!knownApp(r)) return notFound()
        val since = p(r, "update").toLongOrNull() ?: 0L
        val newest = maxOf(content.changedAt, accounts.ordersChangedAt(content.appId))
        return response("update" to (newest > since), "android_version_code" to storeVersionCode)
    }

    private fun file(name: String): Reply {
        val file = File(File(dataDir, "files"), name)
        if (name.contains("..") || !file.isFile) return notFound()
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "gpx" -> "application/gpx+xml"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
        return Reply(200, type, file.readBytes())
    }

    private fun bSize(r: Received) = p(r, "b_size").toIntOrNull() ?: 25

    private fun imio(path: String, r: Received): Reply {
        if (path.contains("/@@images/image")) {
            val name = content.imioImageFile(path.substringBefore("/@@images")) ?: return notFound()
            return file(name)
        }
        return content.imioPage(path.trimEnd('/'), bSize(r), root)?.let { json(it) } ?: notFound()
    }

    // Users

    private fun login(r: Received): Reply {
        val user = accounts.userByEmail(p(r, "email")) ?: return status("email_unknown")
        if (user.password != r.params["password"]) return status("bad_password")
        return json(JSONObject().put("response", accounts.userReply(user)))
    }

    /** Sends an SMS code to the user with this identifier; the app checks it, then asks /user/data. */
    private fun loginWithId(r: Received): Reply {
        val identifier = p(r, "id")
        val user = accounts.userByIdOrIdentifier(identifier)?.takeIf { it.identifier != null } ?: return status("id_unknown")
        return response("status" to "sms", "validation_code" to accounts.newSmsCode(user.identifier!!))
    }

    private fun userData(r: Received): Reply {
        val user = accounts.userByIdOrIdentifier(p(r, "id")) ?: return status("id_unknown")
        return json(JSONObject().put("response", accounts.userReply(user)))
    }

    private fun availability(r: Received): Reply {
        val email = p(r, "email")
        if (!EMAIL.matches(email)) return status("missing_parameters")
        return status(if (accounts.userByEmail(email) == null) "ok" else "email_already_exists")
    }

    private fun register(r: Received): Reply {
        val email = p(r, "email")
        val password = r.params["password"].orEmpty()
        if (!EMAIL.matches(email) || password.isEmpty()) return status("missing_parameters")
        if (accounts.userByEmail(email) != null) return status("email_already_exists")
        val appId = p(r, "app_id").toLongOrNull() ?: content.appId
        val user = accounts.addUser(email, password, p(r, "firstname"), p(r, "lastname"), emptyList(), null, appId)
        return response("status" to "ok", "user_id" to user.id)
    }

    /** Keeps a new verification code for the e-mail (a real backend would mail it). */
    private fun recover(r: Received): Reply {
        val user = accounts.userByEmail(p(r, "email")) ?: return status("email_unknown")
        accounts.newRecoveryCode(user.email)
        return status("ok")
    }

    private fun changePassword(r: Received): Reply {
        val user = accounts.userByEmail(p(r, "email")) ?: return status("email_unknown")
        val password = r.params["password"].orEmpty()
        if (password.isEmpty()) return status("missing_parameters")
        if (!accounts.useRecoveryCode(user.email, p(r, "verification_code"))) return status("bad_code")
        user.password = password
        return response("status" to "ok", "user_id" to user.id, "firstname" to user.firstName, "lastname" to user.lastName)
    }

    private fun requestData(r: Received): Reply {
        val user = p(r, "user_id").toLongOrNull()?.let { accounts.user(it) } ?: return status("id_unknown")
        if (!user.email.equals(p(r, "email"), ignoreCase = true)) return status("email_unknown")
        accounts.addDataRequest(user.id)
        return status("ok")
    }

    private fun deleteUser(r: Received): Reply {
        val id = p(r, "user_id").toLongOrNull() ?: return status("id_unknown")
        return status(if (accounts.deleteUser(id)) "ok" else "id_unknown")
    }

    // Orders

    /**
     * Prices the order from the content (a product's price is its "rating", a variation's the option's "price"),
     * with the chosen shipping's fee (free from its threshold) and, for an in-app payment, its optional fee.
     * Pick-up payment answers {"response":{"status":"ok"}}; in-app payment {"status":"open","links":{"paymentUrl"}}.
     */
    private fun order(r: Received, pay: Boolean): Reply {
        fun answer(status: String, orderId: Long? = null, url: String? = null): Reply =
                if (!pay) response("status" to status, "order_id" to orderId)
                else json(JSONObject().put("status", status).put("order_id", orderId)
                        .put("links", JSONObject().apply { if (url != null) put("paymentUrl", url) }))

        val lang = p(r, "lang").ifEmpty { content.languages.first() }
        val userId = p(r, "user_id").toLongOrNull()
        val items = try { JSONArray(p(r, "items")) } catch (e: JSONException) { null }
        val shippingId = p(r, "shipping_id")
        val shipping = content.row("shippings", shippingId, lang, root)?.takeIf { it.optInt("active", 1) == 1 }
        if (!knownApp(r) || userId == null || items == null || items.length() == 0 || shipping == null) return answer("missing_parameters")
        if (shipping.optInt("notes_required") == 1 && p(r, "note").isEmpty()) return answer("missing_parameters")
        if (shipping.optInt("delivery_mode") == 1 && listOf("address", "zipcode", "city").any { p(r, it).isEmpty() }) return answer("missing_parameters")
        val user = accounts.user(userId) ?: return answer("failed")
        if (!pay && shipping.optInt("payment_removal_enabled") != 1) return answer("failed")

        val orderItems = JSONArray()
        var subtotal = 0.0
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: return answer("missing_parameters")
            val sheetId = item.optString("id")
            val sheet = content.row("sheets", sheetId, lang, root)
            val quantity = item.optInt("quantity")
            if (sheet == null || sheet.optString("button_action_type") != "basket" || quantity < 1) return answer("failed")
            var unit = sheet.optDouble("rating").takeIf { !it.isNaN() } ?: 0.0
            val variations = JSONArray()
            val chosen = item.optJSONObject("variations")
            for (key in chosen?.keys()?.asSequence()?.toList() ?: emptyList()) {
                val price = variationPrice(sheetId, key) ?: chosen!!.optDouble(key).takeIf { !it.isNaN() } ?: 0.0
                unit += price
                variations.put(JSONObject().put("title", key).put("price", price))
            }
            val total = cents(unit * quantity)
            subtotal += total
            orderItems.put(JSONObject().put("title", sheet.optString("title")).put("quantity", quantity).put("total", total).put("variations", variations))
        }
        subtotal = cents(subtotal)
        val shippingCost = fee(shipping, "shipping_fee", "shipping_threshold", subtotal)
        val transactionCost = if (pay) fee(shipping, "optional_fee", "optional_threshold", subtotal) else 0.0
        val address = JSONObject()
        for (key in listOf("firstname", "lastname", "phone", "address", "address2", "zipcode", "city", "country")) address.put(key, p(r, key))
        val order = accounts.addOrder(user.id, content.appId, if (pay) "in_app" else "removal", orderItems, subtotal,
                shippingCost, transactionCost, shippingId, p(r, "note"), address, if (pay) "pending" else "received", nowSeconds())
        return if (pay) answer("open", order.id, "$root/payment/${order.id}") else answer("ok", order.id)
    }

    /** The price of a variation the app names "Type: Option", in any language of the content. */
    private fun variationPrice(sheetId: String, key: String): Double? {
        val variations = content.rawRow("sheets", sheetId)?.optJSONArray("product_variations") ?: return null
        for (i in 0 until variations.length()) {
            val variation = variations.getJSONObject(i)
            val typeNames = content.translations(variation.optJSONObject("division")?.opt("name"))
            val options = variation.optJSONArray("options") ?: continue
            for (j in 0 until options.length()) {
                val option = options.getJSONObject(j)
                val optionNames = content.translations(option.optJSONObject("brand")?.opt("name"))
                if (typeNames.any { t -> optionNames.any { o -> "$t: $o" == key } }) return option.optDouble("price", 0.0)
            }
        }
        return null
    }

    private fun fee(shipping: JSONObject, feeKey: String, thresholdKey: String, subtotal: Double): Double {
        val fee = shipping.optDouble(feeKey).takeIf { !it.isNaN() } ?: return 0.0
        val threshold = shipping.optDouble(thresholdKey).takeIf { !it.isNaN() }
        return if (fee != 0.0 && (threshold == null || subtotal < threshold)) fee else 0.0
    }

    private fun cents(value: Double) = (value * 100).roundToLong() / 100.0

    // The payment pages the app opens in its web view; their end sends the app its payment return link.

    private fun payment(path: String): Reply {
        val parts = path.trim('/').split('/')
        return when {
            parts.size == 2 && parts[0] == "success" -> paymentEnd(parts[1], "paid")
            parts.size == 2 && parts[0] == "cancelled" -> paymentEnd(parts[1], "cancelled")
            parts.size == 1 -> paymentPage(parts[0])
            parts.size == 2 && parts[1] == "confirm" -> paymentAction(parts[0], "paid")
            parts.size == 2 && parts[1] == "cancel" -> paymentAction(parts[0], "cancelled")
            else -> notFound()
        }
    }

    private fun pendingOrder(id: String): BackendOrder? = id.toLongOrNull()?.let { accounts.order(it) }?.takeIf { it.paymentType == "in_app" }

    private fun expired(order: BackendOrder) = order.state == "pending" && nowSeconds() - order.changedAt > PAYMENT_DELAY

    private fun paymentPage(id: String): Reply {
        val order = pendingOrder(id) ?: return notFound()
        return when {
            order.state == "paid" -> redirect("$root/payment/success/${order.id}")
            order.state == "cancelled" -> redirect("$root/payment/cancelled/${order.id}")
            expired(order) -> paymentEnd(id, "expired")
            else -> html("Payment", "<h1>Order ${order.id}</h1><p>Amount to pay: ${"%.2f".format(order.total)}</p>" +
                    "<p><a id=\"pay\" href=\"$root/payment/${order.id}/confirm\">Pay</a> " +
                    "<a id=\"cancel\" href=\"$root/payment/${order.id}/cancel\">Cancel</a></p>")
        }
    }

    private fun paymentAction(id: String, state: String): Reply {
        val order = pendingOrder(id) ?: return notFound()
        if (order.state == "pending" && !expired(order)) accounts.setOrderState(order, state, nowSeconds())
        return when (order.state) {
            "paid" -> redirect("$root/payment/success/${order.id}")
            "cancelled" -> redirect("$root/payment/cancelled/${order.id}")
            else -> redirect("$root/payment/${order.id}")
        }
    }

    /** The last page: its title is the payment's state (the web view reads it) and it links back to the app. */
    private fun paymentEnd(id: String, state: String): Reply {
        val order = pendingOrder(id) ?: return notFound()
        if (state != "expired" && order.state != state) return notFound()
        val link = "$returnScheme://payment?status=$state&order_id=${order.id}"
        return html(state, "<h1>Order ${order.id}: $state</h1><p><a id=\"return\" href=\"$link\">Back to the app</a></p>",
                "<meta http-equiv=\"refresh\" content=\"1;url=$link\">")
    }

    private fun html(title: String, body: String, head: String = ""): Reply =
            Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title>$head</head><body>$body</body></html>".toByteArray())

    private fun redirect(url: String) = Reply(302, "text/plain", ByteArray(0), url)

    // Uploads

    /** /form: the fields cid_<field id> (cid_<id>_<n> for several choices) and the images as files. */
    private fun form(r: Received): Reply {
        val fieldIds = (r.params.keys + r.files.keys).mapNotNull { FIELD.matchEntire(it)?.groupValues?.get(1)?.toLongOrNull() }.toSet()
        if (fieldIds.isEmpty()) return status("missing_parameters")
        var formId: Long? = null
        var missing = false
        for (form in content.rows("forms", content.languages.first(), root)) {
            val fields = (0 until (form.optJSONArray("sections")?.length() ?: 0)).flatMap { s ->
                val list = form.getJSONArray("sections").getJSONObject(s).optJSONArray("fields") ?: JSONArray()
                (0 until list.length()).map { list.getJSONObject(it) }
            }
            if (fields.none { it.optLong("id") in fieldIds }) continue
            formId = form.getLong("id")
            // The text fields always come (blank when left empty): a required one must be filled.
            missing = fields.any { f ->
                f.optInt("required") == 1 && f.optString("type") in TEXT_FIELDS && r.params["cid_${f.optLong("id")}"].isNullOrBlank()
            }
            break
        }
        if (formId == null) return status("unknown_form")
        if (missing) return status("missing_parameters")
        formStore += FormSubmission(formId, r.params, r.files)
        return response("status" to "ok", "form_id" to formId)
    }

    private fun items(r: Received): List<JSONObject>? = try {
        JSONArray(p(r, "items")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    } catch (e: JSONException) {
        null
    }

    /** /stats/results: the viewed pages and categories, kept with who sent them. */
    private fun statsResults(r: Received): Reply {
        val items = items(r)
        if (!knownApp(r) || items == null || items.any { !it.has("id") || !it.has("type") || !it.has("date") }) return status("missing_parameters")
        for (item in items) statsStore += JSONObject(item.toString()).put("app_id", content.appId).put("user_id", p(r, "user_id"))
                .put("uuid", p(r, "uuid")).put("lang", p(r, "lang")).put("dpi", p(r, "dpi"))
        return response("status" to "ok", "count" to items.size)
    }

    /** /surveys/results: the answers to the survey questions (their ids must be the content's). */
    private fun surveysResults(r: Received): Reply {
        val items = items(r)
        if (!knownApp(r) || items == null || items.any { !it.has("id") || !it.has("date") }) return status("missing_parameters")
        if (items.any { content.rawRow("survey_questions", it.optString("id")) == null }) return status("unknown_question")
        for (item in items) surveyStore += JSONObject(item.toString()).put("app_id", content.appId).put("user_id", p(r, "user_id")).put("uuid", p(r, "uuid"))
        return response("status" to "ok", "count" to items.size)
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val FIELD = Regex("cid_(\\d+)(?:_\\d+)?")
        private val TEXT_FIELDS = setOf("textfield", "textarea", "number", "email")
        /** An in-app payment left this long (seconds) expires. */
        private const val PAYMENT_DELAY = 30 * 60

        private fun nowSeconds() = System.currentTimeMillis() / 1000
    }
}

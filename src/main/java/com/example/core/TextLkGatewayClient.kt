/*
 * Talks to the Text.lk contacts and SMS API, choosing for every call between a direct request
 * carrying a build-time API token and a request to a backend gateway carrying the signed-in user's
 * Firebase ID token. Each public operation first validates and normalises its input: it checks
 * UIDs against a pattern, turns phone numbers into digits prefixed with the country code, and
 * trims text. Bad input gets a 400 Failure before any network work. The operation then passes a
 * method, a target and a JSON body, together with a parser lambda, to executeDirect or
 * executeBackendProxy. Both transports run the blocking OkHttp call on Dispatchers.IO using one
 * lazily built client, and they return HTTP errors and exceptions as TextLkResult.Failure instead
 * of throwing. A non-null configuredApiToken always wins over the gateway.
 */
package com.example.core

import com.example.BuildConfig
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state apart from the lazy httpClient, so each call's outcome depends only on
 * its arguments, build configuration and the remote reply.
 */
object TextLkGatewayClient {

    /**
     * Used only by sendSms when useHttpEndpoint is true. Every contact call goes to V3_BASE_URL.
     */
    const val HTTP_BASE_URL = "https://app.text.lk/api/http"
    const val V3_BASE_URL = "https://app.text.lk/api/v3"

    /**
     * Shared by every request body, including the "{}" bodies that executeDirect puts in for POST
     * and PATCH calls with no payload.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // ── Build-time configuration; values still containing "DEFAULT_VALUE" count as unset ─

    fun configuredApiToken(): String? =
        runCatching { BuildConfig.TEXT_LK_API_TOKEN }
            .getOrDefault("")
            .trim()
            .takeIf { it.isNotBlank() && !it.contains("DEFAULT_VALUE") }

    /**
     * Cut to 11 characters, so a configured "MyCompanySMS1" (13 characters) becomes "MyCompanySM".
     * A blank or placeholder value falls back to "DLChat".
     */
    fun defaultSenderId(): String =
        runCatching { BuildConfig.TEXT_LK_SENDER_ID }
            .getOrDefault("")
            .trim()
            .let { if (it.isNotBlank() && !it.contains("DEFAULT_VALUE")) it.take(11) else "DLChat" }

    /**
     * Returns an empty string instead of null when unset, so callers must test for blank. Passing
     * the empty result straight to listGroupContacts gives a 400, because isValidUid needs at
     * least 3 characters.
     */
    fun defaultGroupId(): String =
        runCatching { BuildConfig.TEXT_LK_DEFAULT_GROUP_ID }
            .getOrDefault("")
            .trim()
            .let { if (it.isNotBlank() && !it.contains("DEFAULT_VALUE")) it else "" }

    /** True when this build can call Text.lk directly with a configured token. */
    fun isDirectConfigured(): Boolean = configuredApiToken() != null

    /**
     * True when SMS can be sent — either directly with a baked-in token, or indirectly
     * via the backend gateway.
     */
    fun isConfigured(): Boolean = isDirectConfigured() || com.example.core.BackendGatewayClient.isConfigured

    // ── HTTP client ───────────────────────────────────────────────────────────

    private val httpClient: OkHttpClient by lazy {
        // Every request from both transports shares this client. No write timeout is set, so
        // OkHttp's default applies.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    // ── Firebase auth helper ──────────────────────────────────────────────────

    /**
     * Returns the current Firebase ID token, or null if the user is not signed in.
     */
    private suspend fun firebaseIdToken(): String? = try {
        // getIdToken(false) returns the cached token while it is still valid and refreshes it
        // otherwise. A null currentUser short-circuits to null.
        Firebase.auth.currentUser?.getIdToken(false)?.await()?.token
    } catch (_: Throwable) {
        // Any failure, including a failed refresh, is treated as signed out, so
        // executeBackendProxy then answers 401.
        null
    }

    // ── Contacts ─────────────────────────────────────────────────────────────

    /**
     * Fetches one page of contacts from the Text.lk group, either directly (configured token)
     * or through the backend gateway.
     *
     * @param groupId  Text.lk Group UID.
     * @param page     1-based page number.
     */
    suspend fun listGroupContacts(
        groupId: String,
        page: Int = 1
    ): TextLkResult<TextLkContactsPage> {
        // The trimmed value is what gets validated and also what goes into the URL and the gateway
        // body.
        val gid = groupId.trim()
        if (!isValidUid(gid)) return TextLkResult.Failure(
            400,
            "Enter a valid Text.lk Group ID (3–64 letters, digits, _ or -)."
        )
        // A page of 0 or -3 becomes 1, and the same value is passed to the parser as the fallback
        // page.
        val safePage = page.coerceAtLeast(1)

        // Path A: direct Text.lk call (baked-in token)
        val directToken = configuredApiToken()
        // Direct path. The group ID can be put straight into the URL path because isValidUid
        // allows only letters, digits, _ and -.
        if (directToken != null) {
            // The listing is a POST with an empty JSON object as body, and the page goes in the
            // query string through HttpUrl so it gets encoded.
            return executeDirect(
                method = "POST",
                url = "$V3_BASE_URL/contacts/${gid}/all".toHttpUrl().newBuilder()
                    .addQueryParameter("page", safePage.toString())
                    .build()
                    .toString(),
                apiToken = directToken,
                payload = JSONObject()
            ) { json -> parseContactsPageJson(json, gid, safePage) }
        }

        // Path B: via backend gateway
        return executeBackendProxy(
            method = "POST",
            path = "/textlk/contacts/list",
            payload = JSONObject().apply {
                put("groupId", gid)
                put("page", safePage)
            }
        ) { json -> parseContactsPageJson(json, gid, safePage) }
    }

    suspend fun viewContact(
        groupId: String,
        contactUid: String
    ): TextLkResult<TextLkContact> {
        val gid = groupId.trim()
        val uid = contactUid.trim()
        if (!isValidUid(gid) || !isValidUid(uid)) {
            return TextLkResult.Failure(400, "Valid Group ID and Contact UID are required.")
        }

        val directToken = configuredApiToken()
        if (directToken != null) {
            return executeDirect(
                method = "POST",
                url = "$V3_BASE_URL/contacts/${gid}/search/${uid}",
                apiToken = directToken,
                payload = JSONObject()
            ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
        }

        return executeBackendProxy(
            method = "POST",
            path = "/textlk/contacts/view",
            payload = JSONObject().apply {
                put("groupId", gid)
                put("contactUid", uid)
            }
        ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
    }

    suspend fun createContact(
        groupId: String,
        phoneRaw: String,
        firstName: String,
        lastName: String,
        extraFields: Map<String, String> = emptyMap()
    ): TextLkResult<TextLkContact> {
        val gid = groupId.trim()
        if (!isValidUid(gid)) return TextLkResult.Failure(400, "Enter a valid Text.lk Group ID.")
        // The Elvis return leaves early when the number cannot be normalised. For example, "12345"
        // has only five digits and is rejected.
        val phone = toTextLkPhone(phoneRaw)
            ?: return TextLkResult.Failure(
                400,
                "Enter a valid phone number (for example 94771234567 or 0771234567)."
            )
        // This upper-case Text.lk body is used only by the direct path. The gateway path below
        // sends camelCase fields and the raw extraFields instead.
        val payload = buildContactPayload(phone, firstName, lastName, extraFields)

        val directToken = configuredApiToken()
        if (directToken != null) {
            return executeDirect(
                method = "POST",
                url = "$V3_BASE_URL/contacts/${gid}/store",
                apiToken = directToken,
                payload = payload
            ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
        }

        return executeBackendProxy(
            method = "POST",
            path = "/textlk/contacts/store",
            payload = JSONObject().apply {
                put("groupId", gid)
                put("phone", phone)
                put("firstName", firstName.trim())
                put("lastName", lastName.trim())
                // extraFields is left out when empty. Its keys are copied as given, without the
                // upper-casing or reserved-key filtering that buildContactPayload applies.
                if (extraFields.isNotEmpty()) put("extraFields", JSONObject(extraFields))
            }
        ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
    }

    suspend fun updateContact(
        groupId: String,
        contactUid: String,
        phoneRaw: String,
        firstName: String,
        lastName: String,
        extraFields: Map<String, String> = emptyMap()
    ): TextLkResult<TextLkContact> {
        val gid = groupId.trim()
        val uid = contactUid.trim()
        if (!isValidUid(gid) || !isValidUid(uid)) {
            return TextLkResult.Failure(400, "Valid Group ID and Contact UID are required.")
        }
        val phone = toTextLkPhone(phoneRaw)
            ?: return TextLkResult.Failure(400, "Enter a valid phone number.")
        val payload = buildContactPayload(phone, firstName, lastName, extraFields)

        val directToken = configuredApiToken()
        if (directToken != null) {
            // Updates use PATCH on both paths, with the same body shapes as createContact.
            return executeDirect(
                method = "PATCH",
                url = "$V3_BASE_URL/contacts/${gid}/update/${uid}",
                apiToken = directToken,
                payload = payload
            ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
        }

        return executeBackendProxy(
            method = "PATCH",
            path = "/textlk/contacts/update",
            payload = JSONObject().apply {
                put("groupId", gid)
                put("contactUid", uid)
                put("phone", phone)
                put("firstName", firstName.trim())
                put("lastName", lastName.trim())
                if (extraFields.isNotEmpty()) put("extraFields", JSONObject(extraFields))
            }
        ) { json -> parseContactJson(json.optJSONObject("data") ?: json, gid) }
    }

    suspend fun deleteContact(
        groupId: String,
        contactUid: String
    ): TextLkResult<String> {
        val gid = groupId.trim()
        val uid = contactUid.trim()
        if (!isValidUid(gid) || !isValidUid(uid)) {
            return TextLkResult.Failure(400, "Valid Group ID and Contact UID are required.")
        }

        val directToken = configuredApiToken()
        if (directToken != null) {
            // payload = null makes executeDirect send a DELETE with no body.
            return executeDirect(
                method = "DELETE",
                url = "$V3_BASE_URL/contacts/${gid}/delete/${uid}",
                apiToken = directToken,
                payload = null
            ) { json -> json.optString("message", "Contact deleted") }
        }

        // The gateway DELETE, unlike the direct one, always carries a JSON body naming the group
        // and contact.
        return executeBackendProxy(
            method = "DELETE",
            path = "/textlk/contacts/delete",
            payload = JSONObject().apply {
                put("groupId", gid)
                put("contactUid", uid)
            }
        ) { json -> json.optString("message", "Contact deleted") }
    }

    // ── SMS ──────────────────────────────────────────────────────────────────

    suspend fun sendSms(
        recipientRaw: String,
        message: String,
        senderId: String = defaultSenderId(),
        useHttpEndpoint: Boolean = false
    ): TextLkResult<TextLkSmsResult> {
        // The recipient goes through the same normalisation as contacts, so "0771234567" is sent
        // as "94771234567".
        val recipient = toTextLkPhone(recipientRaw)
            ?: return TextLkResult.Failure(400, "Enter a valid recipient phone number.")
        val text = message.trim()
        if (text.isEmpty()) return TextLkResult.Failure(400, "SMS message text cannot be empty.")
        // A blank senderId such as "  " falls back to defaultSenderId(). take(11) is applied again
        // because a caller-supplied ID is not cut anywhere else.
        val sender = senderId.trim().ifBlank { defaultSenderId() }.take(11)
        // Recorded only in the returned result as a label. It does not affect the gateway route.
        val endpoint = if (useHttpEndpoint) "HTTP" else "API_V3"

        val directToken = configuredApiToken()
        if (directToken != null) {
            // Both direct endpoints get the same body. Only the base URL changes.
            val url = if (useHttpEndpoint) "$HTTP_BASE_URL/sms/send" else "$V3_BASE_URL/sms/send"
            return executeDirect(
                method = "POST",
                url = url,
                apiToken = directToken,
                payload = JSONObject().apply {
                    put("recipient", recipient)
                    put("sender_id", sender)
                    put("type", "plain")
                    put("message", text)
                }
            ) { json ->
                val data = json.optJSONObject("data") ?: JSONObject()
                // The message ID is read from data.uid, then data.id, otherwise it is empty. The
                // status defaults to "success" because executeDirect has already turned an "error"
                // status into a Failure.
                TextLkSmsResult(
                    json.optString("status", "success"),
                    data.optString("uid", data.optString("id", "")),
                    recipient,
                    text,
                    endpoint
                )
            }
        }

        // The gateway body uses senderId instead of sender_id and sends no "type". The choice of
        // endpoint is passed on as useHttpEndpoint.
        return executeBackendProxy(
            method = "POST",
            path = "/textlk/sms/send",
            payload = JSONObject().apply {
                put("recipient", recipient)
                put("senderId", sender)
                put("message", text)
                put("useHttpEndpoint", useHttpEndpoint)
            }
        ) { json ->
            val data = json.optJSONObject("data") ?: JSONObject()
            // The gateway reply is read differently from the direct one: the ID comes from
            // data.uid, then from a top-level messageId.
            TextLkSmsResult(
                json.optString("status", "success"),
                data.optString("uid", json.optString("messageId", "")),
                recipient,
                text,
                endpoint
            )
        }
    }

    // ── Phone number conversion ───────────────────────────────────────────────

    fun isValidUid(id: String): Boolean = UID_REGEX.matches(id.trim())

    /**
     * Converts a local-format phone number to E.164 without the '+' prefix,
     * as required by the Text.lk v3 API.
     *
     * Examples (defaultCountryDial = "94"):
     *   "0771234567"   → "94771234567"
     *   "+94771234567" → "94771234567"
     *   "94771234567"  → "94771234567"
     *   "00971501234"  → "971501234"
     */
    fun toTextLkPhone(raw: String, defaultCountryDial: String = "94"): String? {
        // Blank input returns null before any prefix rules run.
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Strips spaces, dashes, brackets and the plus sign, so "077 123-4567" becomes
        // "0771234567" before the prefix rules look at the original string s.
        var digits = s.filter { it.isDigit() }
        when {
            // "+94 77 123 4567" keeps its digits as they are: "94771234567".
            s.startsWith("+") -> { /* already includes country code — digits only is correct */ }
            // Checked before the single-zero rule, so an international prefix is not read as a
            // local trunk zero. "00971501234" becomes "971501234".
            s.startsWith("00") -> digits = digits.drop(2)
            // A local number with its leading 0 swaps that 0 for the country dial code.
            // "0771234567" has 10 digits and becomes "94" + "771234567" = "94771234567".
            s.startsWith("0") && digits.length in 9..11 ->
                digits = defaultCountryDial.filter { it.isDigit() } + digits.drop(1)
            // Nine bare digits are taken as a local number without its 0, so "771234567" becomes
            // "94771234567". An 11-digit "94771234567" matches no branch and passes through
            // unchanged.
            digits.length == 9 ->
                digits = defaultCountryDial.filter { it.isDigit() } + digits
        }
        // Accepts 9 to 15 digits, matching the E.164 maximum length. Anything shorter or longer
        // returns null.
        if (digits.length !in 9..15) return null
        if (!digits.all { it.isDigit() }) return null
        return digits
    }

    // ── JSON helpers ─────────────────────────────────────────────────────────

    /** Builds the Text.lk contact body; extra keys are upper-cased and may not override the core fields. */
    internal fun buildContactPayload(
        phone: String,
        firstName: String,
        lastName: String,
        extraFields: Map<String, String>
    ): JSONObject {
        val obj = JSONObject()
        // PHONE is always present. Blank names are left out instead of being sent as empty
        // strings.
        obj.put("PHONE", phone)
        if (firstName.isNotBlank()) obj.put("FIRST_NAME", firstName.trim())
        if (lastName.isNotBlank()) obj.put("LAST_NAME", lastName.trim())
        for ((key, value) in extraFields) {
            // A key like " city " becomes "CITY". If two keys normalise to the same name, the one
            // iterated later overwrites the earlier one.
            val normalizedKey = key.trim().uppercase()
            // Empty keys are dropped, and so are keys that would collide with PHONE, FIRST_NAME or
            // LAST_NAME, so the core fields set above always stand.
            if (normalizedKey.isNotEmpty() && normalizedKey !in setOf("PHONE", "FIRST_NAME", "LAST_NAME")) {
                // Blank values are skipped, so an extra field cannot be sent as empty.
                if (value.isNotBlank()) obj.put(normalizedKey, value.trim())
            }
        }
        return obj
    }

    internal fun parseContactJson(obj: JSONObject, groupId: String): TextLkContact {
        // Custom fields are read from the nested custom_fields object when it exists, otherwise
        // from the contact object itself.
        val fields = obj.optJSONObject("custom_fields") ?: obj
        // PHONE is looked up in fields first, then phone and then to on the outer object, with an
        // empty string as the last fallback. The names work the same way.
        val phone = fields.optString("PHONE", obj.optString("phone", obj.optString("to", "")))
        val firstName = fields.optString("FIRST_NAME", obj.optString("first_name", obj.optString("firstName", "")))
        val lastName = fields.optString("LAST_NAME", obj.optString("last_name", obj.optString("lastName", "")))
        val knownKeys = setOf(
            "uid", "id", "group_id", "PHONE", "phone", "to", "FIRST_NAME", "first_name",
            "firstName", "LAST_NAME", "last_name", "lastName", "custom_fields"
        )
        val extras = LinkedHashMap<String, String>()
        // Every key not listed in knownKeys becomes an extra, in the reply's key order. Values
        // that are blank or the text "null" are dropped, and non-string values are kept in their
        // string form.
        for (key in fields.keys()) {
            if (key !in knownKeys) {
                val value = fields.optString(key, "")
                if (value.isNotBlank() && value != "null") extras[key] = value
            }
        }
        // The UID always comes from the outer object, even when the fields come from
        // custom_fields.
        val uid = obj.optString("uid", obj.optString("id", ""))
        return TextLkContact(uid, groupId, phone, firstName, lastName, extras)
    }

    /** Accepts both a plain `data` array and a paginated `data` object that wraps the array. */
    internal fun parseContactsPageJson(root: JSONObject, groupId: String, fallbackPage: Int = 1): TextLkContactsPage {
        // For {"data":[...]} the array comes from the root and dataObj is null, so the pages use
        // fallbackPage and total is the count of parsed contacts.
        val dataObj = root.optJSONObject("data")
        var array: JSONArray? = root.optJSONArray("data")
        // For {"data":{"data":[...],"current_page":2,"last_page":5,"total":87}} the nested array
        // replaces the root one, and the page fields come from data. If neither shape matches, the
        // list is empty.
        dataObj?.optJSONArray("data")?.let { array = it }
        val contacts = buildList {
            array?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Array elements that are not JSON objects are skipped instead of failing the
                    // whole page.
                    arr.optJSONObject(i)?.let { add(parseContactJson(it, groupId)) }
                }
            }
        }
        val currentPage = dataObj?.optInt("current_page", fallbackPage) ?: fallbackPage
        val lastPage = dataObj?.optInt("last_page", fallbackPage) ?: fallbackPage
        val total = dataObj?.optInt("total", contacts.size) ?: contacts.size
        return TextLkContactsPage(contacts, currentPage, lastPage, total)
    }

    /**
     * A body that is not JSON, such as an HTML error page, gives "Text.lk request failed (500)"
     * for code 500.
     */
    internal fun parseErrorMessage(raw: String, code: Int): String {
        val obj = runCatching { JSONObject(raw) }.getOrNull()
            ?: return "Text.lk request failed ($code)"
        // "message" is preferred and "error" is used when message is blank. If both are blank, the
        // generic text with the code is returned.
        val message = obj.optString("message").ifBlank { obj.optString("error") }
        return message.ifBlank { "Text.lk request failed ($code)" }
    }

    // ── Transport ────────────────────────────────────────────────────────────

    private suspend fun <T> executeDirect(
        method: String,
        url: String,
        apiToken: String,
        payload: JSONObject?,
        parser: (JSONObject) -> T
    ): TextLkResult<T> = withContext(Dispatchers.IO) {
        // Exceptions from building the request, from execute and from the parser lambda all become
        // Failure(0, ...), never a thrown exception.
        try {
            val builder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $apiToken")
                .header("Accept", "application/json")
            val body = payload?.toString()?.toRequestBody(jsonMedia)
            // OkHttp requires a body for POST and PATCH, so "{}" is put in when the payload is
            // null. DELETE may go without one. Any other method becomes a GET, and the payload is
            // ignored.
            when (method) {
                "POST" -> builder.post(body ?: "{}".toRequestBody(jsonMedia))
                "PATCH" -> builder.patch(body ?: "{}".toRequestBody(jsonMedia))
                "DELETE" -> if (body != null) builder.delete(body) else builder.delete()
                else -> builder.get()
            }
            // use closes the response after the body has been read in full as a string.
            httpClient.newCall(builder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                // A body that is not JSON becomes an empty object. A 200 reply with plain text
                // therefore still reaches the parser, which fills in its defaults.
                val json = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
                // Text.lk can answer 200 with "status": "error"
                val status = json.optString("status", "")
                // Success needs both a 2xx code and a status other than "error". A 200 reply with
                // "status":"error" becomes Failure(200, message).
                if (response.isSuccessful && !status.equals("error", ignoreCase = true)) {
                    TextLkResult.Success(parser(json))
                } else {
                    TextLkResult.Failure(response.code, parseErrorMessage(raw, response.code))
                }
            }
        } catch (e: Exception) {
            // Code 0 marks a failure that produced no HTTP response.
            TextLkResult.Failure(0, e.localizedMessage ?: "Network error contacting Text.lk.")
        }
    }

    private suspend fun <T> executeBackendProxy(
        method: String,
        path: String,
        payload: JSONObject,
        parser: (JSONObject) -> T
    ): TextLkResult<T> {
        // The base URL is checked before the Firebase token is fetched, so a missing gateway is
        // reported as NotConfigured rather than 401.
        val baseUrl = com.example.core.BackendGatewayClient.configuredBaseUrl()
            ?: return TextLkResult.NotConfigured(
                "Text.lk API token is not set. Add TEXT_LK_API_TOKEN (or DL_BACKEND_BASE_URL) in Secrets and rebuild."
            )
        // The token is fetched on the caller's dispatcher. Only the HTTP exchange moves to IO.
        val idToken = firebaseIdToken()
            ?: return TextLkResult.Failure(401, "Sign in to your DL Chat account first.")
        return withContext(Dispatchers.IO) {
            try {
                // The path is appended to baseUrl as is, without adding or removing slashes.
                val builder = Request.Builder()
                    .url(baseUrl + path)
                    .header("Authorization", "Bearer $idToken")
                    .header("Accept", "application/json")
                val body = payload.toString().toRequestBody(jsonMedia)
                // A body is always sent. Any method other than PATCH or DELETE goes out as POST.
                when (method) {
                    "PATCH" -> builder.patch(body)
                    "DELETE" -> builder.delete(body)
                    else -> builder.post(body)
                }
                httpClient.newCall(builder.build()).execute().use { response ->
                    val raw = response.body?.string() ?: ""
                    val json = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
                    // Unlike executeDirect, only the HTTP status decides. A 2xx reply carrying
                    // "status":"error" is still passed to the parser.
                    if (!response.isSuccessful) {
                        TextLkResult.Failure(response.code, parseErrorMessage(raw, response.code))
                    } else {
                        TextLkResult.Success(parser(json))
                    }
                }
            } catch (e: Exception) {
                // Code 0 again means no HTTP response, which lets callers tell transport failures
                // apart from gateway rejections.
                TextLkResult.Failure(0, e.localizedMessage ?: "Network error contacting backend.")
            }
        }
    }

    /**
     * Anchored at both ends, 3 to 64 characters from letters, digits, _ and -. "ab" fails and
     * "grp_01-A" passes.
     */
    private val UID_REGEX = Regex("^[A-Za-z0-9_-]{3,64}$")
}

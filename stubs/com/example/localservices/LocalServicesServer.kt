// Replacement server (on this machine) for the HTTP services the app's clients call and that can't be reached here:
// the backend gateway (WhatsApp health, WhatsApp support/OTP messages, the Text.lk contacts and SMS proxy), the Legion
// OAuth endpoints (authorize, token, userinfo, introspect, revoke, and a token-exchange proxy) and the update feed
// (release list and package files). The JDK's HttpServer on 127.0.0.1 at a free port; all state is kept in memory
// for the process. start() starts it once, points the clients' settings (system properties) at it and returns its
// base URL. WhatsApp messages and OTP codes it is asked to deliver are printed to stdout for the person testing.
package com.example.localservices

import com.example.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object LocalServicesServer {
    /** The settings the clients read in place of their build values or hard-coded hosts. */
    const val BACKEND_URL_PROPERTY = "dl.backend.url"
    const val UPDATE_URL_PROPERTY = "dl.update.url"
    const val LEGION_OAUTH_URL_PROPERTY = "dl.legion.oauth.url"
    const val LEGION_TOKEN_PROXY_URL_PROPERTY = "dl.legion.token.proxy.url"
    const val LEGION_CLIENT_SECRET_PROPERTY = "dl.legion.client.secret"

    const val TEXT_LK_PAGE_SIZE = 10
    private const val TOKEN_LIFETIME_SECONDS = 3600L
    private const val CODE_LIFETIME_MS = 10 * 60 * 1000L
    private val E164 = Regex("^\\+[1-9][0-9]{7,14}$")

    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null
    @Volatile var baseUrl: String = ""
        private set

    // ── WhatsApp Business configuration (the backend's own variables) and delivered messages ──
    class WhatsAppMessage(val messageId: String, val toPhoneE164: String, val ticketId: String?, val text: String, val otpCode: String?)
    /** Variable name -> value; a blank value counts as missing. */
    val whatsAppVariables = LinkedHashMap<String, String>()
    @Volatile var whatsAppEnabled = true
    @Volatile var whatsAppTemplateApproved = true
    val whatsAppMessages = mutableListOf<WhatsAppMessage>()

    // ── Text.lk groups and sent SMS ──
    class TextLkContact(val uid: String, var phone: String, var firstName: String, var lastName: String, val extras: LinkedHashMap<String, String>)
    class SentSms(val uid: String, val recipient: String, val senderId: String, val message: String, val endpoint: String)
    val textLkGroups = LinkedHashMap<String, MutableList<TextLkContact>>()
    val sentSms = mutableListOf<SentSms>()

    // ── Legion OAuth: registered clients, members, codes and tokens ──
    class OAuthClient(val clientId: String, val secret: String, val redirectUri: String)
    class Member(val legionUserId: String, val username: String, val displayName: String, val unitName: String, val memberNumber: String, val joinedAt: String)
    private class AuthCode(val clientId: String, val redirectUri: String, val scope: String, val member: Member, val expiresAtMs: Long)
    private class Grant(val clientId: String, val scope: String, val member: Member, val expiresAtSec: Long, var revoked: Boolean = false)
    val oauthClients = LinkedHashMap<String, OAuthClient>()
    val members = LinkedHashMap<String, Member>()
    private val authCodes = HashMap<String, AuthCode>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()

    // ── Update feed ──
    class Release(val versionName: String, val versionCode: Int, val channel: String, val releaseDate: String, val notes: List<String>, val fileName: String, val sha256: String, val sizeBytes: Long)
    val releases = mutableListOf<Release>()
    private val files = HashMap<String, ByteArray>()

    /** Starts the server once, points the clients at it and returns its base URL. */
    fun start(): String = synchronized(lock) {
        server?.let { return baseUrl }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "local-services").apply { isDaemon = true } }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        whatsAppVariables.putAll(
            linkedMapOf(
                "WHATSAPP_PHONE_NUMBER_ID" to randomDigits(15),
                "WHATSAPP_DISPLAY_PHONE_NUMBER" to "+1 555 01${randomDigits(2)}",
                "WHATSAPP_ACCESS_TOKEN" to randomToken(),
                "WHATSAPP_WEBHOOK_VERIFY_TOKEN" to randomToken(),
                "WHATSAPP_OTP_TEMPLATE" to "auth_code",
                "WHATSAPP_GRAPH_API_VERSION" to "v21.0",
            )
        )
        val client = registerClient(BuildConfig.APPLICATION_ID, "dlchat://oauth/callback")
        publishRelease(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, listOf("Installed version."))
        val next = BuildConfig.VERSION_NAME.substringBeforeLast('.') + "." + (BuildConfig.VERSION_NAME.substringAfterLast('.').toIntOrNull()?.plus(1) ?: 1)
        publishRelease(next, BuildConfig.VERSION_CODE + 1, listOf("Published by the local update feed."))
        System.setProperty(BACKEND_URL_PROPERTY, "$baseUrl/backend")
        System.setProperty(UPDATE_URL_PROPERTY, "$baseUrl/updates/releases.json")
        System.setProperty(LEGION_OAUTH_URL_PROPERTY, "$baseUrl/oauth")
        System.setProperty(LEGION_TOKEN_PROXY_URL_PROPERTY, "$baseUrl/oauth-proxy/token")
        System.setProperty(LEGION_CLIENT_SECRET_PROPERTY, client.secret)
        println("[local-services] listening on $baseUrl")
        baseUrl
    }

    fun registerClient(clientId: String, redirectUri: String): OAuthClient = synchronized(lock) {
        OAuthClient(clientId, randomToken(), redirectUri).also { oauthClients[clientId] = it }
    }

    /** Adds a release to the feed; its package is a small zip naming the version, listed with its true SHA-256. */
    fun publishRelease(versionName: String, versionCode: Int, notes: List<String>, channel: String = "stable"): Release = synchronized(lock) {
        // The package is a zip holding only release.txt, with no manifest or signature, so it is
        // not an APK that Android's package installer would accept, although it is named and
        // served as one.
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("release.txt"))
                zip.write("versionName=$versionName\nversionCode=$versionCode\nchannel=$channel\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        val fileName = "package-$versionCode.apk"
        files[fileName] = bytes
        val release = Release(versionName, versionCode, channel, isoDate(Date()), notes, fileName, sha256(bytes), bytes.size.toLong())
        releases.removeAll { it.versionCode == versionCode }
        releases.add(release)
        release
    }

    /** Replaces the served file of a release while the feed keeps listing the published hash (a corrupted mirror). */
    fun replacePackageFile(versionCode: Int, bytes: ByteArray) = synchronized(lock) {
        files[releases.first { it.versionCode == versionCode }.fileName] = bytes
    }

    fun lastWhatsAppCode(phoneE164: String): String? = synchronized(lock) {
        whatsAppMessages.lastOrNull { it.toPhoneE164 == phoneE164 && it.otpCode != null }?.otpCode
    }

    // ── Dispatch ─────────────────────────────────────────────────────────────

    private class Reply(val code: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8", val location: String? = null)

    private fun json(code: Int, obj: JSONObject) = Reply(code, obj.toString().toByteArray())
    private fun error(code: Int, message: String) = json(code, JSONObject().put("status", "error").put("error", message).put("message", message))
    private fun oauthError(code: Int, error: String, description: String) = json(code, JSONObject().put("error", error).put("error_description", description))

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) {
                when {
                    path.startsWith("/backend/") -> backend(exchange, path.removePrefix("/backend"), body)
                    path.startsWith("/oauth/") || path == "/oauth-proxy/token" -> oauth(exchange, path, body)
                    path.startsWith("/updates/") -> updates(exchange.requestMethod, path.removePrefix("/updates/"))
                    else -> error(404, "No such endpoint: $path")
                }
            }
        } catch (e: org.json.JSONException) {
            error(400, "Request body is not valid JSON.")
        } catch (e: Exception) {
            error(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    // ── Backend gateway: WhatsApp and the Text.lk proxy ──────────────────────

    /** The caller's Firebase ID token: a JWT whose payload names an unexpired user. */
    private fun idTokenUser(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        // Only the payload's exp and sub are read, with no check of the signature, issuer or
        // audience, whereas Firebase's ID-token verification checks all three; a token whose
        // header says alg none passes here.
        val payload = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull() ?: return null
        if (payload.optLong("exp", 0) < System.currentTimeMillis() / 1000) return null
        return payload.optString("sub").takeIf { it.isNotBlank() }
    }

    private fun backend(exchange: HttpExchange, path: String, body: String): Reply {
        idTokenUser(exchange) ?: return error(401, "A valid Firebase ID token is required.")
        val method = exchange.requestMethod
        if (method == "GET" && path == "/whatsapp/health") return json(200, whatsAppHealth())
        val req = if (body.isBlank()) JSONObject() else JSONObject(body)
        return when ("$method $path") {
            "POST /whatsapp/send-support" -> whatsAppSend(req)
            "POST /textlk/contacts/list" -> group(req) { contacts ->
                val total = contacts.size
                val lastPage = maxOf(1, (total + TEXT_LK_PAGE_SIZE - 1) / TEXT_LK_PAGE_SIZE)
                val page = req.optInt("page", 1).coerceAtLeast(1)
                val items = JSONArray()
                contacts.drop((page - 1) * TEXT_LK_PAGE_SIZE).take(TEXT_LK_PAGE_SIZE).forEach { items.put(contactJson(it)) }
                json(200, JSONObject().put("status", "success").put("data",
                    JSONObject().put("data", items).put("current_page", page).put("last_page", lastPage).put("total", total)))
            }
            "POST /textlk/contacts/view" -> contact(req) { _, c -> json(200, JSONObject().put("status", "success").put("data", contactJson(c))) }
            "POST /textlk/contacts/store" -> group(req) { contacts ->
                val fields = contactFields(req) ?: return@group error(422, "The phone must be 9 to 15 digits.")
                if (contacts.any { it.phone == fields.phone }) return@group error(422, "The phone has already been taken.")
                val created = TextLkContact(randomHex(13), fields.phone, fields.firstName, fields.lastName, fields.extras)
                contacts.add(created)
                json(200, JSONObject().put("status", "success").put("message", "Contact created.").put("data", contactJson(created)))
            }
            "PATCH /textlk/contacts/update" -> contact(req) { contacts, c ->
                val fields = contactFields(req) ?: return@contact error(422, "The phone must be 9 to 15 digits.")
                if (contacts.any { it !== c && it.phone == fields.phone }) return@contact error(422, "The phone has already been taken.")
                c.phone = fields.phone
                c.firstName = fields.firstName
                c.lastName = fields.lastName
                c.extras.putAll(fields.extras)
                json(200, JSONObject().put("status", "success").put("message", "Contact updated.").put("data", contactJson(c)))
            }
            "DELETE /textlk/contacts/delete" -> contact(req) { contacts, c ->
                contacts.remove(c)
                json(200, JSONObject().put("status", "success").put("message", "Contact ${c.uid} deleted."))
            }
            "POST /textlk/sms/send" -> {
                val recipient = req.optString("recipient")
                val sender = req.optString("senderId").trim()
                val message = req.optString("message").trim()
                when {
                    !recipient.matches(Regex("^[0-9]{9,15}$")) -> error(422, "The recipient must be 9 to 15 digits.")
                    sender.isEmpty() || sender.length > 11 -> error(422, "The sender id must be 1 to 11 characters.")
                    message.isEmpty() -> error(422, "The message field is required.")
                    else -> {
                        val sms = SentSms(randomHex(13), recipient, sender, message, if (req.optBoolean("useHttpEndpoint")) "HTTP" else "API_V3")
                        // Nothing reaches a phone: the message is only kept in sentSms and
                        // printed, whereas Text.lk's gateway would deliver it as an SMS.
                        sentSms.add(sms)
                        println("[local-services] SMS ${sms.uid} from ${sms.senderId} to ${sms.recipient} (${sms.endpoint}): ${sms.message}")
                        json(200, JSONObject().put("status", "success").put("messageId", sms.uid)
                            .put("data", JSONObject().put("uid", sms.uid).put("to", recipient).put("sender_id", sender)))
                    }
                }
            }
            else -> error(404, "No such endpoint: $method $path")
        }
    }

    private fun missingWhatsAppVariables() = whatsAppVariables.filterValues { it.isBlank() }.keys.toList()

    private fun whatsAppHealth(): JSONObject {
        val v = whatsAppVariables
        return JSONObject()
            .put("configured", !v["WHATSAPP_PHONE_NUMBER_ID"].isNullOrBlank() && !v["WHATSAPP_ACCESS_TOKEN"].isNullOrBlank())
            .put("enabled", whatsAppEnabled)
            .put("webhookConfigured", !v["WHATSAPP_WEBHOOK_VERIFY_TOKEN"].isNullOrBlank())
            .put("otpProviderEnabled", !v["WHATSAPP_OTP_TEMPLATE"].isNullOrBlank())
            .put("otpTemplateApproved", !v["WHATSAPP_OTP_TEMPLATE"].isNullOrBlank() && whatsAppTemplateApproved)
            .put("displayPhoneNumber", v["WHATSAPP_DISPLAY_PHONE_NUMBER"].orEmpty())
            .put("graphApiVersion", v["WHATSAPP_GRAPH_API_VERSION"].orEmpty().ifBlank { "v21.0" })
            .put("missingVariables", JSONArray(missingWhatsAppVariables()))
            .put("messagesSent", whatsAppMessages.size)
    }

    private fun whatsAppSend(req: JSONObject): Reply {
        val health = whatsAppHealth()
        if (!health.getBoolean("configured")) return error(503, "WhatsApp Business is not configured (missing ${missingWhatsAppVariables().joinToString(", ")}).")
        if (!whatsAppEnabled) return error(503, "WhatsApp Business messaging is disabled.")
        val to = req.optString("toPhoneE164").trim()
        if (!E164.matches(to)) return error(400, "toPhoneE164 must be an E.164 phone number.")
        val isOtp = req.optBoolean("isOtp", false)
        val otp = if (isOtp) req.optJSONArray("templateParams")?.optString(0).orEmpty() else null
        if (otp != null) {
            if (!health.getBoolean("otpTemplateApproved")) return error(409, "The WhatsApp authentication template is not approved.")
            if (!otp.matches(Regex("^[0-9]{4,8}$"))) return error(400, "templateParams must hold a 4 to 8 digit code.")
        }
        val text = otp?.let { "Your verification code is $it." } ?: req.optString("textBody").trim()
        if (text.isEmpty() && req.optString("templateName").isBlank()) return error(400, "textBody or templateName is required.")
        val message = WhatsAppMessage("wamid." + randomHex(24), to, req.optString("ticketId").ifBlank { null }, text.ifEmpty { "template " + req.optString("templateName") }, otp)
        whatsAppMessages.add(message)
        println("[local-services] WhatsApp ${message.messageId} to $to: ${message.text}")
        return json(200, JSONObject().put("messageId", message.messageId).put("status", "accepted"))
    }

    private class ContactFields(val phone: String, val firstName: String, val lastName: String, val extras: LinkedHashMap<String, String>)

    private fun contactFields(req: JSONObject): ContactFields? {
        val phone = req.optString("phone").trim()
        if (!phone.matches(Regex("^[0-9]{9,15}$"))) return null
        val extras = LinkedHashMap<String, String>()
        req.optJSONObject("extraFields")?.let { obj -> obj.keys().forEach { k -> extras[k.trim().uppercase()] = obj.optString(k).trim() } }
        return ContactFields(phone, req.optString("firstName").trim(), req.optString("lastName").trim(), extras)
    }

    private fun contactJson(c: TextLkContact): JSONObject {
        val obj = JSONObject().put("uid", c.uid).put("phone", c.phone).put("first_name", c.firstName).put("last_name", c.lastName)
        c.extras.forEach { (k, v) -> if (v.isNotBlank()) obj.put(k, v) }
        return obj
    }

    private fun group(req: JSONObject, block: (MutableList<TextLkContact>) -> Reply): Reply {
        val gid = req.optString("groupId").trim()
        if (!gid.matches(Regex("^[A-Za-z0-9_-]{3,64}$"))) return error(422, "The group id is invalid.")
        return block(textLkGroups.getOrPut(gid) { mutableListOf() })
    }

    private fun contact(req: JSONObject, block: (MutableList<TextLkContact>, TextLkContact) -> Reply): Reply = group(req) { contacts ->
        val uid = req.optString("contactUid").trim()
        val found = contacts.firstOrNull { it.uid == uid } ?: return@group error(404, "Contact $uid was not found in this group.")
        block(contacts, found)
    }

    // ── Legion OAuth ─────────────────────────────────────────────────────────

    private fun oauth(exchange: HttpExchange, path: String, body: String): Reply {
        val method = exchange.requestMethod
        return when {
            method == "GET" && path == "/oauth/authorize" -> authorize(query(exchange.requestURI.rawQuery))
            method == "POST" && path == "/oauth/token" -> token(JSONObject(body.ifBlank { "{}" }), viaProxy = false)
            // The token-exchange proxy holds the client secrets, so the app never needs one for the exchange.
            method == "POST" && path == "/oauth-proxy/token" -> token(JSONObject(body.ifBlank { "{}" }), viaProxy = true)
            method == "GET" && path == "/oauth/userinfo" -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
                val grant = activeGrant(token) ?: return oauthError(401, "invalid_token", "The access token is invalid, expired or revoked.")
                json(200, memberJson(grant.member).put("scope", grant.scope).put("grantedScope", grant.scope))
            }
            method == "POST" && path == "/oauth/introspect" -> {
                val req = JSONObject(body.ifBlank { "{}" })
                authenticateClient(req, secretRequired = true) ?: return oauthError(401, "invalid_client", "Client authentication failed.")
                val grant = activeGrant(req.optString("token")) ?: return json(200, JSONObject().put("active", false))
                json(200, JSONObject().put("active", true).put("username", grant.member.username).put("scope", grant.scope)
                    .put("exp", grant.expiresAtSec).put("client_id", grant.clientId).put("sub", grant.member.legionUserId))
            }
            method == "POST" && path == "/oauth/revoke" -> {
                val req = JSONObject(body.ifBlank { "{}" })
                authenticateClient(req, secretRequired = false) ?: return oauthError(401, "invalid_client", "Client authentication failed.")
                val token = req.optString("token")
                (accessTokens[token] ?: refreshTokens[token])?.takeIf { it.clientId == req.optString("client_id") }?.revoked = true
                json(200, JSONObject())
            }
            else -> oauthError(404, "not_found", "No such endpoint: $method $path")
        }
    }

    private fun authenticateClient(req: JSONObject, secretRequired: Boolean): OAuthClient? {
        val client = oauthClients[req.optString("client_id")] ?: return null
        val secret = req.optString("client_secret")
        if (secret.isEmpty() && !secretRequired) return client
        return client.takeIf { secret == it.secret }
    }

    private fun authorize(params: Map<String, String>): Reply {
        val client = oauthClients[params["client_id"].orEmpty()]
        if (client == null || params["redirect_uri"] != client.redirectUri) {
            return Reply(400, "Unknown client or redirect URI.".toByteArray(), "text/plain; charset=utf-8")
        }
        fun redirect(extra: String) = Reply(302, ByteArray(0), "text/plain", "${client.redirectUri}?$extra&state=${enc(params["state"].orEmpty())}")
        if (params["response_type"] != "code") return redirect("error=unsupported_response_type")
        val username = params["username"].orEmpty().trim()
        if (username.isEmpty()) {
            // The sign-in page: the member names themselves and the form comes back here.
            val hidden = params.entries.joinToString("") { (k, v) -> "<input type=\"hidden\" name=\"${html(k)}\" value=\"${html(v)}\">" }
            val page = "<html><body><h1>Legion sign-in</h1><form method=\"get\" action=\"authorize\">$hidden" +
                "<label>Username <input name=\"username\"></label><label>Display name <input name=\"display_name\"></label>" +
                "<label>Unit <input name=\"unit\"></label><button type=\"submit\">Allow</button></form></body></html>"
            return Reply(200, page.toByteArray(), "text/html; charset=utf-8")
        }
        // The member is whoever the username parameter names, matched case-insensitively and
        // created on first use with the next number (DL-0003 when two members exist). No password
        // is asked, whereas RFC 6749 requires the authorization server to verify the resource
        // owner's identity first.
        val member = members.getOrPut(username.lowercase()) {
            val number = members.size + 1
            Member("lg_" + randomHex(12), username, params["display_name"].orEmpty().trim().ifBlank { username },
                params["unit"].orEmpty().trim(), "DL-%04d".format(number), isoDate(Date()))
        }
        val code = randomToken()
        authCodes[code] = AuthCode(client.clientId, client.redirectUri, params["scope"].orEmpty().ifBlank { "profile" }, member, System.currentTimeMillis() + CODE_LIFETIME_MS)
        return redirect("code=${enc(code)}")
    }

    private fun token(req: JSONObject, viaProxy: Boolean): Reply {
        val client = oauthClients[req.optString("client_id")] ?: return oauthError(401, "invalid_client", "Unknown client.")
        if (!viaProxy && req.optString("client_secret") != client.secret) return oauthError(401, "invalid_client", "Client authentication failed.")
        val grant = when (req.optString("grant_type")) {
            "authorization_code" -> {
                val code = authCodes.remove(req.optString("code"))
                    ?: return oauthError(400, "invalid_grant", "The authorization code is invalid or was already used.")
                if (code.expiresAtMs < System.currentTimeMillis()) return oauthError(400, "invalid_grant", "The authorization code has expired.")
                if (code.clientId != client.clientId || code.redirectUri != req.optString("redirect_uri")) {
                    return oauthError(400, "invalid_grant", "The code was issued to another client or redirect URI.")
                }
                Grant(client.clientId, code.scope, code.member, 0)
            }
            "refresh_token" -> {
                val old = refreshTokens.remove(req.optString("refresh_token"))
                    ?.takeIf { !it.revoked && it.clientId == client.clientId }
                    ?: return oauthError(400, "invalid_grant", "The refresh token is invalid or was revoked.")
                // Refreshing ends the access token issued with this refresh token; the refresh token is used up.
                old.revoked = true
                old
            }
            else -> return oauthError(400, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token.")
        }
        val issued = Grant(grant.clientId, grant.scope, grant.member, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS)
        val accessToken = randomToken()
        val refreshToken = randomToken()
        accessTokens[accessToken] = issued
        refreshTokens[refreshToken] = issued
        return json(200, JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", TOKEN_LIFETIME_SECONDS)
            .put("refresh_token", refreshToken).put("scope", issued.scope))
    }

    private fun activeGrant(token: String): Grant? =
        accessTokens[token]?.takeIf { !it.revoked && it.expiresAtSec > System.currentTimeMillis() / 1000 }

    private fun memberJson(m: Member): JSONObject = JSONObject()
        .put("sub", m.legionUserId).put("legionUserId", m.legionUserId).put("username", m.username).put("displayName", m.displayName)
        .put("verificationStatus", "verified").put("memberNumber", m.memberNumber)
        .put("primaryUnitName", m.unitName).put("primaryUnitSlug", m.unitName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
        .put("role", "member").put("status", "active").put("joinedAt", m.joinedAt)

    // ── Update feed ──────────────────────────────────────────────────────────

    private fun updates(method: String, name: String): Reply {
        if (method != "GET") return error(405, "Only GET is served.")
        if (name == "releases.json") {
            val sorted = releases.sortedByDescending { it.versionCode }
            val list = JSONArray()
            sorted.forEach { list.put(releaseJson(it)) }
            val root = JSONObject().put("releases", list)
            sorted.firstOrNull { it.channel == "stable" }?.let { root.put("latest", releaseJson(it)) }
            return json(200, root)
        }
        val bytes = files[name.removePrefix("files/")] ?: return error(404, "No such file.")
        return Reply(200, bytes, "application/vnd.android.package-archive")
    }

    private fun releaseJson(r: Release): JSONObject = JSONObject()
        .put("versionName", r.versionName).put("versionCode", r.versionCode).put("channel", r.channel).put("releaseDate", r.releaseDate)
        .put("downloadUrl", "$baseUrl/updates/files/${r.fileName}").put("sha256", r.sha256).put("fileSizeBytes", r.sizeBytes)
        .put("releaseNotes", JSONArray(r.notes))

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
        URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun html(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun randomHex(n: Int) = String(CharArray(n) { "0123456789abcdef"[random.nextInt(16)] })
    private fun randomDigits(n: Int) = String(CharArray(n) { '0' + random.nextInt(10) })
    private fun randomToken() = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun isoDate(d: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)
}

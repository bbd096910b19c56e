/*
 * Client for the Legion identity service (OAuth 2): reads callback links, keeps the OAuth state,
 * a pending authorization code, the token session and the last user info in one private
 * preferences file, and talks to the token, userinfo, introspection and revocation endpoints.
 * A code is exchanged through the configured token-exchange proxy, or directly with the build
 * secret; with neither it is kept as the pending code. Every network call runs on the IO
 * dispatcher and comes back as a Result.
 */
package com.example.core

import android.content.Context
import android.net.Uri
import com.example.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

object DeathLegionOAuthClient {
    /** Base of the service's OAuth endpoints (token, userinfo, introspect, revoke). */
    private val OAUTH_BASE_URL: String get() = System.getProperty("dl.legion.oauth.url") ?: "https://auth.example/api/oauth"
    private val AUTHORIZE_URL: String get() = "$OAUTH_BASE_URL/authorize"
    const val REDIRECT_URI = "dlchat://oauth/callback"
    private const val DEFAULT_SCOPE = "profile email identity unit"

    private const val PREFS_NAME = "dl_legion_oauth_state"
    private const val KEY_PENDING_CODE = "dl_oauth_pending_code"
    private const val KEY_STATE = "dl_oauth_state"
    private const val KEY_STATE_CREATED_MS = "dl_oauth_state_created_ms"
    private const val KEY_ACCESS_TOKEN = "dl_oauth_access_token"
    private const val KEY_REFRESH_TOKEN = "dl_oauth_refresh_token"
    private const val KEY_EXPIRES_AT_MS = "dl_oauth_expires_at_ms"
    private const val KEY_SCOPE = "dl_oauth_scope"
    private const val KEY_USER_INFO = "dl_oauth_user_info"

    /** An authorization started longer ago than this no longer accepts its callback. */
    private const val STATE_LIFETIME_MS = 10 * 60 * 1000L

    private val secureRandom = SecureRandom()

    data class Config(
        val clientId: String,
        val redirectUri: String,
        val tokenExchangeProxyUrl: String
    )

    data class TokenSession(
        val accessToken: String,
        val refreshToken: String,
        val expiresAtEpochMs: Long,
        val scope: String
    )

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Build-time values still containing "DEFAULT_VALUE" count as unset.
    private fun buildValue(raw: String): String = raw.trim().takeIf { !it.contains("DEFAULT_VALUE") }.orEmpty()

    fun getConfig(context: Context): Config = Config(
        clientId = BuildConfig.APPLICATION_ID,
        redirectUri = REDIRECT_URI,
        tokenExchangeProxyUrl = buildValue(System.getProperty("dl.legion.token.proxy.url") ?: BuildConfig.DEATH_LEGION_TOKEN_PROXY_URL)
    )

    fun configuredBuildSecret(): String = buildValue(System.getProperty("dl.legion.client.secret") ?: BuildConfig.DEATH_LEGION_CLIENT_SECRET)

    /**
     * Reads a link to the redirect URI. Returns null for any other link, and for a callback that
     * carries neither a code nor an error.
     */
    fun parseCallbackUri(uri: Uri): DeathLegionCallbackPayload? {
        val redirect = Uri.parse(REDIRECT_URI)
        if (!uri.scheme.equals(redirect.scheme, ignoreCase = true)) return null
        if (!uri.host.equals(redirect.host, ignoreCase = true)) return null
        if (uri.path.orEmpty().trimEnd('/') != redirect.path.orEmpty()) return null
        if (uri.isOpaque) return null
        val code = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }
        val error = uri.getQueryParameter("error")?.takeIf { it.isNotBlank() }
        if (code == null && error == null) return null
        return DeathLegionCallbackPayload(
            code = code,
            state = uri.getQueryParameter("state"),
            error = error,
            errorDescription = uri.getQueryParameter("error_description")?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Starts an authorization: stores a fresh state and returns the authorize URL to open in the
     * browser.
     */
    fun buildAuthorizationUrl(context: Context): String {
        val bytes = ByteArray(24).also { secureRandom.nextBytes(it) }
        val state = bytes.joinToString("") { "%02x".format(it) }
        prefs(context).edit()
            .putString(KEY_STATE, state)
            .putLong(KEY_STATE_CREATED_MS, System.currentTimeMillis())
            .apply()
        val cfg = getConfig(context)
        return Uri.parse(AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", cfg.clientId)
            .appendQueryParameter("redirect_uri", cfg.redirectUri)
            .appendQueryParameter("scope", DEFAULT_SCOPE)
            .appendQueryParameter("state", state)
            .build()
            .toString()
    }

    /** True only for the stored, unexpired state; the stored state is used up either way. */
    fun validateAndConsumeState(context: Context, returnedState: String?): Boolean {
        val store = prefs(context)
        val expected = store.getString(KEY_STATE, null)
        val createdMs = store.getLong(KEY_STATE_CREATED_MS, 0L)
        store.edit().remove(KEY_STATE).remove(KEY_STATE_CREATED_MS).apply()
        if (expected.isNullOrBlank() || returnedState.isNullOrBlank()) return false
        if (System.currentTimeMillis() - createdMs > STATE_LIFETIME_MS) return false
        return expected == returnedState
    }

    fun getPendingAuthCode(context: Context): String? =
        prefs(context).getString(KEY_PENDING_CODE, null)?.takeIf { it.isNotBlank() }

    fun clearPendingAuthCode(context: Context) {
        prefs(context).edit().remove(KEY_PENDING_CODE).apply()
    }

    /**
     * Exchanges the code kept when no token route was configured. Its state was checked when it
     * was captured, so it is not checked again.
     */
    suspend fun completePendingAuthCode(context: Context): Result<DeathLegionUserInfo> {
        val code = getPendingAuthCode(context)
            ?: return Result.failure(IllegalStateException("No pending authorization code to complete."))
        return exchangeCodeForSession(context, code, null, false)
    }

    fun saveTokenSession(
        context: Context,
        accessToken: String,
        refreshToken: String,
        expiresInSeconds: Long,
        scope: String
    ) {
        prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_EXPIRES_AT_MS, System.currentTimeMillis() + expiresInSeconds * 1000L)
            .putString(KEY_SCOPE, scope)
            .apply()
    }

    fun getTokenSession(context: Context): TokenSession? {
        val store = prefs(context)
        val accessToken = store.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() } ?: return null
        return TokenSession(
            accessToken = accessToken,
            refreshToken = store.getString(KEY_REFRESH_TOKEN, "").orEmpty(),
            expiresAtEpochMs = store.getLong(KEY_EXPIRES_AT_MS, 0L),
            scope = store.getString(KEY_SCOPE, "").orEmpty()
        )
    }

    fun parseUserInfoJson(json: JSONObject): DeathLegionUserInfo {
        fun text(vararg keys: String): String =
            keys.firstNotNullOfOrNull { key -> json.optString(key).takeIf { json.has(key) && !json.isNull(key) && it.isNotBlank() } }.orEmpty()
        return DeathLegionUserInfo(
            legionUserId = text("legionUserId", "sub", "id"),
            username = text("username", "preferred_username"),
            displayName = text("displayName", "name"),
            email = text("email"),
            avatarUrl = text("avatarUrl", "picture"),
            verificationStatus = text("verificationStatus"),
            memberNumber = text("memberNumber"),
            primaryUnitName = text("primaryUnitName"),
            primaryUnitSlug = text("primaryUnitSlug"),
            primaryUnitColor = text("primaryUnitColor"),
            role = text("role"),
            currentRole = text("currentRole"),
            status = text("status"),
            memberId = text("memberId"),
            joinedAt = text("joinedAt"),
            grantedScope = text("grantedScope", "scope")
        )
    }

    fun cacheUserInfo(context: Context, info: DeathLegionUserInfo) {
        val json = JSONObject().apply {
            put("legionUserId", info.legionUserId)
            put("username", info.username)
            put("displayName", info.displayName)
            put("email", info.email)
            put("avatarUrl", info.avatarUrl)
            put("verificationStatus", info.verificationStatus)
            put("memberNumber", info.memberNumber)
            put("primaryUnitName", info.primaryUnitName)
            put("primaryUnitSlug", info.primaryUnitSlug)
            put("primaryUnitColor", info.primaryUnitColor)
            put("role", info.role)
            put("currentRole", info.currentRole)
            put("status", info.status)
            put("memberId", info.memberId)
            put("joinedAt", info.joinedAt)
            put("grantedScope", info.grantedScope)
        }
        prefs(context).edit().putString(KEY_USER_INFO, json.toString()).apply()
    }

    /**
     * Trades the stored refresh token for a new session (same route as the code exchange), then
     * reads the user info with the new access token.
     */
    suspend fun refreshAccessToken(context: Context): Result<DeathLegionUserInfo> = withContext(Dispatchers.IO) {
        val session = getTokenSession(context)
        if (session == null || session.refreshToken.isBlank()) {
            return@withContext Result.failure(IllegalStateException("No Death Legion refresh token is stored; link the account again."))
        }
        val cfg = getConfig(context)
        val proxyUrl = cfg.tokenExchangeProxyUrl.trim()
        val buildSecret = configuredBuildSecret()
        if (proxyUrl.isBlank() && buildSecret.isBlank()) {
            return@withContext Result.failure(
                IllegalStateException("Add your Token-Exchange Proxy URL in Settings or configure DEATH_LEGION_CLIENT_SECRET in Secrets to refresh the session.")
            )
        }
        try {
            val bodyJson = JSONObject().apply {
                put("grant_type", "refresh_token")
                put("refresh_token", session.refreshToken)
                put("client_id", cfg.clientId)
                if (proxyUrl.isBlank()) put("client_secret", buildSecret)
            }
            val request = Request.Builder()
                .url(proxyUrl.ifBlank { "$OAUTH_BASE_URL/token" })
                .post(bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()
            val accessToken = httpClient.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(IllegalStateException("OAuth token refresh HTTP ${resp.code}: ${raw.take(180)}"))
                }
                val root = JSONObject(raw)
                val newAccessToken = root.optString("access_token")
                if (newAccessToken.isBlank()) {
                    return@withContext Result.failure(IllegalStateException("Token endpoint returned no access_token."))
                }
                // A response without a new refresh token keeps the old one.
                saveTokenSession(
                    context = context,
                    accessToken = newAccessToken,
                    refreshToken = root.optString("refresh_token").ifBlank { session.refreshToken },
                    expiresInSeconds = root.optLong("expires_in", 3600),
                    scope = root.optString("scope").ifBlank { session.scope }
                )
                newAccessToken
            }
            fetchUserInfo(context, accessToken)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Asks the service to revoke the stored token, then forgets the session, the pending code and
     * the cached user info whatever the answer.
     */
    suspend fun revokeSession(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        val session = getTokenSession(context)
        val outcome = if (session == null) {
            Result.success(Unit)
        } else {
            runCatching {
                val cfg = getConfig(context)
                val secret = configuredBuildSecret()
                val body = JSONObject().apply {
                    put("token", session.accessToken)
                    put("client_id", cfg.clientId)
                    if (secret.isNotBlank()) put("client_secret", secret)
                }
                val request = Request.Builder()
                    .url("$OAUTH_BASE_URL/revoke")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                httpClient.newCall(request).execute().use { resp ->
                    check(resp.isSuccessful) { "Revoke HTTP ${resp.code}" }
                }
            }
        }
        prefs(context).edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT_MS)
            .remove(KEY_SCOPE)
            .remove(KEY_PENDING_CODE)
            .remove(KEY_USER_INFO)
            .apply()
        outcome
    }

    /**
     * Exchanges an OAuth authorization code for a stored token session and returns the linked user's
     * profile. It can first check the returned state, then picks a route: post to a configured proxy,
     * or post directly to the token endpoint with the build secret. If neither route exists, it saves
     * the code in preferences and fails. On success it either saves the tokens and hands off to
     * fetchUserInfo, or parses user fields the endpoint returned directly, and every error, thrown or
     * HTTP, comes back as Result.failure.
     */
    suspend fun exchangeCodeForSession(
        context: Context,
        code: String,
        returnedState: String?,
        validateState: Boolean
    ): Result<DeathLegionUserInfo> = withContext(Dispatchers.IO) {
        // The state check runs before any preference write or network call, so a false result from
        // validateAndConsumeState ends the exchange with a SecurityException and nothing else happens.
        if (validateState) {
            val ok = DeathLegionOAuthClient.validateAndConsumeState(context, returnedState)
            if (!ok) {
                return@withContext Result.failure(SecurityException("Invalid or expired OAuth state parameter."))
            }
        }

        val cfg = DeathLegionOAuthClient.getConfig(context)
        val proxyUrl = cfg.tokenExchangeProxyUrl.trim()
        val buildSecret = DeathLegionOAuthClient.configuredBuildSecret()

        // With no route to a token endpoint, the code is kept under dl_oauth_pending_code so linking
        // can finish later; a later successful exchange calls clearPendingAuthCode.
        if (proxyUrl.isBlank() && buildSecret.isBlank()) {
            context.getSharedPreferences("dl_legion_oauth_state", Context.MODE_PRIVATE)
                .edit()
                .putString("dl_oauth_pending_code", code)
                .apply()
            // no token endpoint configured — can't exchange automatically
            return@withContext Result.failure(
                IllegalStateException(
                    "Authorization code captured for ${cfg.redirectUri}. Add your Token-Exchange Proxy URL in Settings or configure DEATH_LEGION_CLIENT_SECRET in Secrets to finish linking."
                )
            )
        }

        // A configured proxy URL always wins; reaching the direct endpoint here implies the build
        // secret is non-blank, because the blank-and-blank case returned above.
        val endpoint = proxyUrl.ifBlank { "$OAUTH_BASE_URL/token" }

        return@withContext try {
            val bodyJson = JSONObject().apply {
                put("grant_type", "authorization_code")
                put("code", code)
                put("redirect_uri", cfg.redirectUri)
                put("client_id", cfg.clientId)
                // The secret is sent only on the direct route, so a proxy never receives
                // client_secret.
                if (proxyUrl.isBlank() && buildSecret.isNotBlank()) {
                    put("client_secret", buildSecret)
                }
            }

            val request = Request.Builder()
                .url(endpoint)
                .post(bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            DeathLegionOAuthClient.httpClient.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The error text prefers error_description, then error, then the first 180
                    // characters of the raw body; a non-JSON body throws here and yields "". For
                    // example, a 400 with {"error":"invalid_grant"} gives "OAuth token exchange HTTP
                    // 400: invalid_grant".
                    val errText = try {
                        val j = JSONObject(raw)
                        j.optString("error_description").ifBlank { j.optString("error") }
                    } catch (_: Throwable) {
                        ""
                    }
                    val msg = if (errText.isBlank()) raw.take(180) else errText
                    return@withContext Result.failure(
                        IllegalStateException("OAuth token exchange HTTP ${resp.code}: $msg")
                    )
                }

                DeathLegionOAuthClient.clearPendingAuthCode(context)
                val root = JSONObject(raw)
                val accessToken = root.optString("access_token")
                val refreshToken = root.optString("refresh_token")
                // When the fields are absent, expires_in defaults to 3600 seconds and scope defaults
                // to the full scope string.
                val expiresIn = root.optLong("expires_in", 3600)
                val scope = root.optString("scope", "profile email identity unit")

                // The session is saved before fetchUserInfo runs, so fetchUserInfo sees a stored
                // session and does not write its own one-hour, no-refresh session over it.
                if (accessToken.isNotBlank()) {
                    DeathLegionOAuthClient.saveTokenSession(
                        context = context,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        expiresInSeconds = expiresIn,
                        scope = scope
                    )
                    DeathLegionOAuthClient.fetchUserInfo(context, accessToken)
                } else if (root.has("id") || root.has("sub") || root.has("legionUserId")) {
                    val info = DeathLegionOAuthClient.parseUserInfoJson(root)
                    DeathLegionOAuthClient.cacheUserInfo(context, info)
                    Result.success(info)
                } else {
                    Result.failure(IllegalStateException("Token endpoint returned neither access_token nor userinfo."))
                }
            }
        } catch (e: Exception) {
            // This catch also covers IO errors and a 2xx body that is not valid JSON.
            Result.failure(e)
        }
    }

    /**
     * Calls the userinfo endpoint with a bearer token, parses the profile and caches it. If no token
     * session is stored yet, it records this token as one, with no refresh token and a one-hour
     * lifetime. Any failure comes back as Result.failure.
     */
    suspend fun fetchUserInfo(
        context: Context,
        accessToken: String
    ): Result<DeathLegionUserInfo> = withContext(Dispatchers.IO) {
        // A blank token is rejected before any request is built.
        if (accessToken.isBlank()) return@withContext Result.failure(IllegalArgumentException("Access token is required."))
        return@withContext try {
            val request = Request.Builder()
                .url("$OAUTH_BASE_URL/userinfo")
                .get()
                .header("Authorization", "Bearer ${accessToken.trim()}")
                .header("Accept", "application/json")
                .build()

            DeathLegionOAuthClient.httpClient.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext Result.failure(
                        IllegalStateException("Death Legion UserInfo HTTP ${resp.code}: ${raw.take(160)}")
                    )
                }
                // A 2xx body that is not JSON throws here, and the catch below turns that into a
                // failure.
                val json = JSONObject(raw)
                val user = DeathLegionOAuthClient.parseUserInfoJson(json)

                // Store a session for this token when none is stored yet
                if (DeathLegionOAuthClient.getTokenSession(context) == null) {
                    // The userinfo response carries no lifetime, so 3600 seconds is assumed. The scope
                    // falls back to the full default string when the profile reports none.
                    DeathLegionOAuthClient.saveTokenSession(
                        context = context,
                        accessToken = accessToken.trim(),
                        refreshToken = "",
                        expiresInSeconds = 3600,
                        scope = user.grantedScope.ifBlank { "profile email identity unit" }
                    )
                }

                DeathLegionOAuthClient.cacheUserInfo(context, user)
                Result.success(user)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reports whether the stored access token is still active. With a build secret, it asks the
     * introspection endpoint and maps that response's fields. Without one, it treats a successful
     * userinfo call as proof the token is active and builds the result from the user and the stored
     * session. It fails at once when no session is stored.
     */
    suspend fun introspectActiveToken(context: Context): Result<DeathLegionIntrospectionResult> = withContext(Dispatchers.IO) {
        val session = DeathLegionOAuthClient.getTokenSession(context)
            ?: return@withContext Result.failure(IllegalStateException("No stored Death Legion access token."))

        val cfg = DeathLegionOAuthClient.getConfig(context)
        val secret = DeathLegionOAuthClient.configuredBuildSecret()

        // Only the secret route asks the server about the token directly; the endpoint authenticates
        // the client with client_id and client_secret.
        if (secret.isNotBlank()) {
            return@withContext try {
                val body = JSONObject().apply {
                    put("token", session.accessToken)
                    put("client_id", cfg.clientId)
                    put("client_secret", secret)
                }
                val request = Request.Builder()
                    .url("$OAUTH_BASE_URL/introspect")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Accept", "application/json")
                    .build()

                DeathLegionOAuthClient.httpClient.newCall(request).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        return@withContext Result.failure(
                            IllegalStateException("Introspect HTTP ${resp.code}: ${raw.take(140)}")
                        )
                    }
                    // Missing fields fall back to defaults: active becomes false and exp becomes 0, so
                    // a bare {} reads as an inactive token.
                    val root = JSONObject(raw)
                    Result.success(
                        DeathLegionIntrospectionResult(
                            active = root.optBoolean("active", false),
                            username = root.optString("username"),
                            scope = root.optString("scope"),
                            expiresAtEpochSec = root.optLong("exp", 0L)
                        )
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

        // Besides checking the token, this call also refreshes the cached user info. Because a session
        // already exists, fetchUserInfo leaves the stored session as it is.
        val infoResult = DeathLegionOAuthClient.fetchUserInfo(context, session.accessToken)

        if (infoResult.isSuccess) {
            val user = infoResult.getOrThrow()
            // Expiry comes from the stored session in milliseconds, and integer division drops the
            // remainder, so 5_000_999 ms becomes 5000 seconds.
            return@withContext Result.success(
                DeathLegionIntrospectionResult(
                    active = true,
                    username = user.username,
                    scope = user.grantedScope.ifBlank { session.scope },
                    expiresAtEpochSec = session.expiresAtEpochMs / 1000
                )
            )
        }

        // infoResult is a failure here, so exceptionOrNull returns its exception, and that exception
        // is passed through unchanged.
        return@withContext Result.failure(infoResult.exceptionOrNull()!!)
    }
}

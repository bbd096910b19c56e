/*
 * Exchanges an OAuth authorization code for a stored token session and returns the linked user's
 * profile. It can first check the returned state, then picks a route: post to a configured proxy,
 * or post directly to the token endpoint with the build secret. If neither route exists, it saves
 * the code in preferences and fails. On success it either saves the tokens and hands off to
 * fetchUserInfo, or parses user fields the endpoint returned directly, and every error, thrown or
 * HTTP, comes back as Result.failure.
 */
package com.example.core

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun exchangeCodeForSession(
    validateState: Boolean,
    context: Context,
    returnedState: String,
    code: String
): Result<DeathLegionUserInfo> {
    // The state check runs before any preference write or network call, so a false result from
    // validateAndConsumeState ends the exchange with a SecurityException and nothing else happens.
    if (validateState) {
        val ok = DeathLegionOAuthClient.validateAndConsumeState(context, returnedState)
        if (!ok) {
            return Result.failure(SecurityException("Invalid or expired OAuth state parameter."))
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
        return Result.failure(
            IllegalStateException(
                "Authorization code captured for ${cfg.redirectUri}. Add your Token-Exchange Proxy URL in Settings or configure DEATH_LEGION_CLIENT_SECRET in Secrets to finish linking."
            )
        )
    }

    // A configured proxy URL always wins; reaching the direct endpoint here implies the build
    // secret is non-blank, because the blank-and-blank case returned above.
    val endpoint = proxyUrl.ifBlank { "https://auth.example/api/oauth/token" }

    return try {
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
                return Result.failure(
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

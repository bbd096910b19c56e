/*
 * Calls the userinfo endpoint with a bearer token, parses the profile and caches it. If no token
 * session is stored yet, it records this token as one, with no refresh token and a one-hour
 * lifetime. Any failure comes back as Result.failure.
 */
package com.example.core

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchUserInfo(
    context: Context,
    accessToken: String
): Result<DeathLegionUserInfo> {
    // A blank token is rejected before any request is built.
    if (accessToken.isBlank()) return Result.failure(IllegalArgumentException("Access token is required."))
    return try {
        val request = Request.Builder()
            .url("https://auth.example/api/oauth/userinfo")
            .get()
            .header("Authorization", "Bearer ${accessToken.trim()}")
            .header("Accept", "application/json")
            .build()

        DeathLegionOAuthClient.httpClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return Result.failure(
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

/*
 * Reports whether the stored access token is still active. With a build secret, it asks the
 * introspection endpoint and maps that response's fields. Without one, it treats a successful
 * userinfo call as proof the token is active and builds the result from the user and the stored
 * session. It fails at once when no session is stored.
 */
package com.example.core

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun introspectActiveToken(context: Context): Result<DeathLegionIntrospectionResult> {
    val session = DeathLegionOAuthClient.getTokenSession(context)
        ?: return Result.failure(IllegalStateException("No stored Death Legion access token."))

    val cfg = DeathLegionOAuthClient.getConfig(context)
    val secret = DeathLegionOAuthClient.configuredBuildSecret()

    // Only the secret route asks the server about the token directly; the endpoint authenticates
    // the client with client_id and client_secret.
    if (secret.isNotBlank()) {
        return try {
            val body = JSONObject().apply {
                put("token", session.accessToken)
                put("client_id", cfg.clientId)
                put("client_secret", secret)
            }
            val request = Request.Builder()
                .url("https://auth.example/api/oauth/introspect")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Accept", "application/json")
                .build()

            DeathLegionOAuthClient.httpClient.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return Result.failure(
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
                        expEpochSeconds = root.optLong("exp", 0L)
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
        return Result.success(
            DeathLegionIntrospectionResult(
                active = true,
                username = user.username,
                scope = user.grantedScope.ifBlank { session.scope },
                expEpochSeconds = session.expiresAtEpochMs / 1000
            )
        )
    }

    // infoResult is a failure here, so exceptionOrNull returns its exception, and that exception
    // is passed through unchanged.
    return Result.failure(infoResult.exceptionOrNull()!!)
}

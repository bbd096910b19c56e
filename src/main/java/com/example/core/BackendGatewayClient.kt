/*
 * Sends WhatsApp messages through an HTTPS backend and reads that backend's WhatsApp configuration
 * health. Each public call first resolves the base URL from build config, then a Firebase ID
 * token. If either is missing it returns NotConfigured or a 401 Failure before any network work.
 * Requests run on the IO dispatcher through one shared OkHttp client, and both POST calls go
 * through postAuthenticated with a parser for the success body. Every outcome, including thrown
 * exceptions, comes back as a BackendGatewayResult instead of propagating.
 */
package com.example.core

import com.example.BuildConfig
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Calls the Cloud Functions WhatsApp Business endpoints, authenticating with the signed-in user's
 * Firebase ID token.
 */
object BackendGatewayClient {
    /**
     * Content type attached to every POST body, which is the serialized JSONObject payload.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use and then reused by every call. Connecting times out after 12 seconds and
     * each read after 15 seconds.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // Only HTTPS URLs or local loopback / emulator host URLs count as configured.
    fun configuredBaseUrl(): String? {
        val raw = runCatching { System.getProperty("dl.backend.url") ?: BuildConfig.DL_BACKEND_BASE_URL }.getOrDefault("").trim().trimEnd('/')
        // A value that still contains the DEFAULT_VALUE marker counts as unset, just like a blank
        // one.
        return raw.takeIf { it.isNotBlank() && !it.contains("DEFAULT_VALUE") && (it.startsWith("https://") || it.startsWith("http://127.0.0.1") || it.startsWith("http://10.0.2.2")) }
    }

    /**
     * Re-evaluates the build config on every read; nothing is cached.
     */
    val isConfigured: Boolean
        get() = configuredBaseUrl() != null

    /**
     * Returns null when nobody is signed in or the token fetch throws. Callers turn null into a
     * 401 Failure without contacting the backend.
     */
    private suspend fun authToken(): String? {
        return try {
            val user = Firebase.auth.currentUser ?: return null
            // Passing false lets Firebase return its cached token, refreshing it only when it has
            // expired.
            user.getIdToken(false)?.await()?.token
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun getWhatsAppHealth(): BackendGatewayResult<WhatsAppHealthSnapshot> {
        val baseUrl = configuredBaseUrl() ?: return BackendGatewayResult.NotConfigured("Cloud Functions backend URL (DL_BACKEND_BASE_URL) is not configured yet.")
        // The URL is checked before the token, so a missing URL is reported as NotConfigured even
        // when no user is signed in.
        val token = authToken() ?: return BackendGatewayResult.Failure(401, "Sign in with an Admin account to check WhatsApp Business health.")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/whatsapp/health")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                // use closes the response on every path, including the early return below.
                httpClient.newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    // An empty or non-JSON body becomes an empty object, so the opt lookups below
                    // return their defaults instead of throwing.
                    val json = try { JSONObject(bodyText) } catch (_: Throwable) { JSONObject() }
                    if (!response.isSuccessful) {
                        // Uses the body's "error" field when present, otherwise a generic message
                        // with the status, e.g. "WhatsApp health check failed (403)".
                        return@withContext BackendGatewayResult.Failure(response.code, json.optString("error", "WhatsApp health check failed (${response.code})"))
                    }
                    
                    // A missing or non-array field leaves missingVariables empty.
                    val missingArray = json.optJSONArray("missingVariables")
                    val missingVariables = mutableListOf<String>()
                    if (missingArray != null) {
                        for (i in 0 until missingArray.length()) {
                            missingVariables.add(missingArray.optString(i))
                        }
                    }

                    // Every flag defaults to false when absent, so a partial body reads as not
                    // ready.
                    val snapshot = WhatsAppHealthSnapshot(
                        configured = json.optBoolean("configured", false),
                        enabled = json.optBoolean("enabled", false),
                        webhookConfigured = json.optBoolean("webhookConfigured", false),
                        otpProviderEnabled = json.optBoolean("otpProviderEnabled", false),
                        otpTemplateApproved = json.optBoolean("otpTemplateApproved", false),
                        displayPhoneNumber = json.optString("displayPhoneNumber", ""),
                        graphApiVersion = json.optString("graphApiVersion", "v21.0"),
                        missingVariables = missingVariables
                    )
                    BackendGatewayResult.Success(snapshot)
                }
            } catch (exc: Exception) {
                // Code 0 marks a failure that has no HTTP status, such as a timeout or refused
                // connection.
                BackendGatewayResult.Failure(0, exc.localizedMessage ?: "Network error contacting backend.")
            }
        }
    }

    suspend fun sendWhatsAppSupportNotification(
        ticketId: String,
        toPhoneE164: String,
        textBody: String,
        templateName: String? = null
    ): BackendGatewayResult<String> {
        val payload = JSONObject().apply {
            put("ticketId", ticketId)
            put("toPhoneE164", toPhoneE164)
            put("textBody", textBody)
            // templateName is sent only when it is non-blank; otherwise the key is left out.
            templateName?.takeIf { it.isNotBlank() }?.let { put("templateName", it) }
        }
        // The success value is the returned messageId, or "dispatched" when the body has none.
        return postAuthenticated<String>("/whatsapp/send-support", payload) { json ->
            json.optString("messageId", "dispatched")
        }
    }

    suspend fun dispatchWhatsAppOtp(
        toPhoneE164: String,
        otpCode: String
    ): BackendGatewayResult<String> {
        val payload = JSONObject().apply {
            put("toPhoneE164", toPhoneE164)
            // The OTP goes to the same endpoint marked isOtp, with the code as the only element of
            // templateParams and no ticketId or textBody.
            put("isOtp", true)
            put("templateParams", JSONArray().put(otpCode))
        }
        return postAuthenticated<String>("/whatsapp/send-support", payload) { json ->
            json.optString("messageId", "dispatched")
        }
    }

    private suspend fun <T> postAuthenticated(
        path: String,
        payload: JSONObject,
        parser: (JSONObject) -> T
    ): BackendGatewayResult<T> {
        val baseUrl = configuredBaseUrl() ?: return BackendGatewayResult.NotConfigured("Cloud Functions backend URL (DL_BACKEND_BASE_URL) is not configured yet.")
        val token = authToken() ?: return BackendGatewayResult.Failure(401, "Authentication token unavailable.")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl$path")
                    .header("Authorization", "Bearer $token")
                    .post(payload.toString().toRequestBody(jsonMedia))
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    val json = try { JSONObject(bodyText) } catch (_: Throwable) { JSONObject() }
                    
                    if (!response.isSuccessful) {
                        // The message falls back from "error" to "reason" to a generic text, e.g.
                        // "Backend error (500)".
                        return@withContext BackendGatewayResult.Failure(response.code, json.optString("error", json.optString("reason", "Backend error (${response.code})")))
                    }
                    // The parser runs inside the try, so an exception it throws becomes a code 0
                    // Failure.
                    BackendGatewayResult.Success(parser(json))
                }
            } catch (exc: Exception) {
                BackendGatewayResult.Failure(0, exc.localizedMessage ?: "Network error contacting backend.")
            }
        }
    }
}

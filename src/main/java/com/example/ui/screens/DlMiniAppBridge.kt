/*
 * Exposes one JavaScript-callable method that returns the user's id and display name as a JSON
 * string, only while the supplied consent check passes.
 */
package com.example.ui.screens

import android.webkit.JavascriptInterface

import org.json.JSONObject

class DlMiniAppBridge(
    private val userId: String,
    private val displayName: String,
    private val consentGrantedProvider: () -> Boolean
) {
    @JavascriptInterface
    fun getProfileSummary(): String {
        // Consent is re-read on every call, so a change applies to the next request.
        if (!consentGrantedProvider()) {
            return JSONObject(
                mapOf(
                    "granted" to false,
                    "error" to "User consent required"
                )
            ).toString()
        }
        return JSONObject(
            mapOf(
                "granted" to true,
                "userId" to userId,
                "displayName" to displayName,
                "sdkVersion" to "dl-miniapp-1.0"
            )
        ).toString()
    }
}

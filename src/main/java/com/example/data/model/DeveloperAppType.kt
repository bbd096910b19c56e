/*
 * Kinds of app, each with a display label, read back from raw strings.
 */
package com.example.data.model

enum class DeveloperAppType(val label: String) {
    BOT("Bot App"),
    MINI_APP("Mini App"),
    BUSINESS_INTEGRATION("Business Integration"),
    WEB_APP("Web App"),
    ENTERPRISE_INTERNAL("Enterprise Internal"),
    AUTOMATION("Automation"),
    OAUTH_APP("OAuth App");

    companion object {
        fun fromRaw(raw: String?): DeveloperAppType {
            // Compares against constant names case-insensitively, so "mini_app" gives MINI_APP,
            // while null, a label like "Mini App" or any unknown value falls back to BOT.
            return entries.find { it.name.equals(raw, ignoreCase = true) } ?: BOT
        }
    }
}

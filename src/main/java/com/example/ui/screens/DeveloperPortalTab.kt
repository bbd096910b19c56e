/*
 * Defines the developer portal's six tabs, each with its label text; declaration order sets each
 * tab's ordinal.
 */
package com.example.ui.screens

enum class DeveloperPortalTab(val label: String) {
    DASHBOARD("Dashboard"),
    APPS_KEYS("Apps & Keys"),
    BOTS("Bots"),
    MINIAPPS_PLUGINS("Mini Apps & Plugins"),
    OAUTH_WEBHOOKS("OAuth & Webhooks"),
    DOCS_SDK_SUPPORT("SDKs, CLI & Support")
}

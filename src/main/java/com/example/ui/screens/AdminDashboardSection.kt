/*
 * Lists the admin dashboard's sections, each with the label text it carries; the report and user
 * rows write one of these into shared state to switch the active section.
 */
package com.example.ui.screens

/**
 * Declaration order sets each entry's ordinal and its place in entries.
 */
enum class AdminDashboardSection(val label: String) {
    OVERVIEW("Overview"),
    USERS("Users"),
    REPORTS("Reports"),
    MODERATION_CASES("Moderation Cases"),
    RESTRICTIONS_WARNINGS("Restrictions & Warnings"),
    APPEALS_REVIEW("Appeals Review"),
    SUPPORT_TICKETS("Support Tickets"),
    SUPPORT_AGENTS_RBAC("Support Agents & RBAC"),
    HELP_CENTER_CMS("Help Center CMS"),
    PHONE_AUTH_HEALTH("Phone Auth Health"),
    WHATSAPP_BUSINESS("WhatsApp Business"),
    TEXT_LK_GATEWAY("Text.lk SMS Gateway"),
    SECURITY_EVENTS("Security Events"),
    AUDIT_LOGS("Audit Logs"),
    PLATFORM_SETTINGS("Platform Settings"),
    BUSINESS_VERIFY("Business Verify"),
    DEV_MARKETPLACE("Dev & Plugins")
}

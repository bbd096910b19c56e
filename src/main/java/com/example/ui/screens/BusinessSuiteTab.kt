/*
 * Lists the business suite's tabs, each paired with the label text it carries.
 */
package com.example.ui.screens

enum class BusinessSuiteTab(val label: String) {
    OVERVIEW("Account & Profile"),
    CATALOG("Catalog & Orders"),
    CRM("CRM & Automations"),
    BOOKINGS("Bookings"),
    ANALYTICS("Campaigns & CSV"),
    CREATOR_ORG("Creator & Org"),
    VERIFY_ALERTS("Verify & Alerts")
}

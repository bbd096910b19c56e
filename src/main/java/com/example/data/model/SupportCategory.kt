/*
 * Fixed list of support topics, each with a user-facing label; a stored value is turned back into
 * a topic by matching its constant name.
 */
package com.example.data.model

enum class SupportCategory(val label: String) {
    ACCOUNT_PHONE("Account & Phone Verification"),
    OTP_LOGIN("OTP & Login Issues"),
    CHATS_MESSAGING("Chats & Messaging"),
    GROUPS_CHANNELS("Groups & Channels"),
    CALLS_MEDIA("Calls & Media"),
    LINKED_DEVICES("Linked Devices"),
    RESTRICTIONS_APPEALS("Account Restrictions & Appeals"),
    PRIVACY_SECURITY("Privacy & Security"),
    REPORT_ABUSE("Report Abuse / Scam"),
    WHATSAPP_BUSINESS("WhatsApp Business Notices"),
    TECHNICAL_BUG("Technical Bug"),
    FEATURE_REQUEST("Feature Request"),
    GENERAL_INQUIRY("General Inquiry");

    companion object {
        /**
         * Matches the constant name exactly and case-sensitively, so null, a label, or text such
         * as "account_phone" falls back to GENERAL_INQUIRY.
         */
        fun fromRaw(raw: String?): SupportCategory {
            return entries.find { it.name == raw } ?: GENERAL_INQUIRY
        }
    }
}

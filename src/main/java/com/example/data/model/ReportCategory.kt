/*
 * Lists report reasons, each with a display label.
 */
package com.example.data.model

enum class ReportCategory(val label: String) {
    SPAM("Spam"),
    IMPERSONATION("Impersonation"),
    HARASSMENT("Harassment"),
    SCAM("Scam or phishing"),
    INAPPROPRIATE_CONTENT("Inappropriate content"),
    OTHER("Other safety issue");

    companion object {
        fun fromRaw(raw: String?): ReportCategory {
            // Matches the constant name, not the label, so null, unknown or differently cased
            // input yields OTHER.
            return entries.firstOrNull { it.name == raw } ?: OTHER
        }
    }
}

/*
 * Lists how long an enforcement lasts, each with a display label, and turns a choice into the
 * expiry stored on the restriction: epoch milliseconds, or -1 for no end.
 */
package com.example.data.model

enum class DlRestrictionDuration(val label: String, val hours: Int?) {
    H1("1 hour", 1),
    H24("24 hours", 24),
    D7("7 days", 24 * 7),
    D30("30 days", 24 * 30),
    /** The hours come from the admin's custom-hours field. */
    CUSTOM("Custom", null),
    PERMANENT("Permanent", null);

    /**
     * PERMANENT gives -1; CUSTOM uses customHours, raised to at least 1; the others their fixed
     * hours after nowMs.
     */
    fun expiresAtEpochMs(customHours: Int, nowMs: Long = System.currentTimeMillis()): Long {
        if (this == PERMANENT) return -1L
        val h = hours ?: customHours.coerceAtLeast(1)
        return nowMs + h * 3_600_000L
    }
}

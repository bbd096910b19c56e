/*
 * Ranks staff roles numerically and derives each permission check from a rank threshold, so a
 * capability also belongs to every higher role.
 */
package com.example.data.model

/** Platform staff hierarchy (higher [rank] = more authority). */
enum class DlStaffRole(val label: String, val rank: Int) {
    USER("User", 0),
    SUPPORT_AGENT("Support Agent", 10),
    SENIOR_SUPPORT_AGENT("Senior Support Agent", 20),
    MODERATOR("Moderator", 30),
    SENIOR_MODERATOR("Senior Moderator", 40),
    ADMIN("Admin", 50),
    SUPER_ADMIN("Super Admin", 60);

    /**
     * The checks compare ranks, so MODERATOR (30) passes canModerateUsers but fails
     * canPermanentBan, which needs 40.
     */
    val canOpenStaffConsole: Boolean get() = rank >= SUPPORT_AGENT.rank
    val canModerateUsers: Boolean get() = rank >= MODERATOR.rank
    val canPermanentBan: Boolean get() = rank >= SENIOR_MODERATOR.rank
    val canManageRolesAndPlatform: Boolean get() = rank >= ADMIN.rank

    companion object {
        fun fromRaw(raw: String?): DlStaffRole =
            entries.firstOrNull { it.name == raw } ?: USER
    }
}

/*
 * Lists the moderation states an account can be in, each with a display label and a flag that
 * marks the severe suspensions.
 */
package com.example.data.model

/** Moderation lifecycle state of an account. */
enum class DlAccountStatus(val label: String, val isSevereSuspension: Boolean = false) {
    ACTIVE("Active"),
    WARNING_ISSUED("Warning issued"),
    MESSAGING_RESTRICTED("Messaging restricted"),
    MEDIA_RESTRICTED("Media sharing restricted"),
    GROUP_CREATION_RESTRICTED("Group creation restricted"),
    GROUP_PARTICIPATION_RESTRICTED("Group participation restricted"),
    CHANNEL_CREATION_RESTRICTED("Channel creation restricted"),
    CHANNEL_POSTING_RESTRICTED("Channel posting restricted"),
    CALLING_RESTRICTED("Calling restricted"),
    /**
     * Only TEMP_SUSPENDED, PERM_SUSPENDED and DELETION_PENDING set the severe flag, and every
     * other entry keeps the false default.
     */
    TEMP_SUSPENDED("Temporary suspension", isSevereSuspension = true),
    PERM_SUSPENDED("Permanent suspension", isSevereSuspension = true),
    UNDER_REVIEW("Under review"),
    DELETION_PENDING("Account deletion pending", isSevereSuspension = true);

    companion object {
        /**
         * Matches the exact, case-sensitive enum name, so null or an unknown string such as
         * "active" falls back to ACTIVE.
         */
        fun fromRaw(raw: String?): DlAccountStatus =
            entries.firstOrNull { it.name == raw } ?: ACTIVE
    }
}

/*
 * Maps each feature that can be restricted on an account to a short key and a display label, and
 * converts a key back to its feature.
 */
package com.example.data.model

/** Account feature restriction keys. */
enum class DlFeatureRestriction(val key: String, val label: String) {
    SEND_DM("dm", "Direct messages"),
    SEND_GROUP("groupSend", "Group messages"),
    SEND_MEDIA("media", "Photos & videos"),
    SEND_FILES("files", "Documents & files"),
    SEND_VOICE("voice", "Voice messages"),
    START_CALLS("calls", "Voice & video calls"),
    CREATE_GROUPS("createGroup", "Create groups"),
    JOIN_GROUPS("joinGroup", "Join groups & channels"),
    CREATE_CHANNELS("createChannel", "Create channels"),
    POST_CHANNELS("channelPost", "Post in channels"),
    COMMENT_POSTS("comment", "Reactions & comments"),
    POST_STORIES("stories", "Status stories"),
    EDIT_PROFILE("editProfile", "Profile editing"),
    SEND_INVITES("invitations", "Contact requests & invites");

    companion object {
        /**
         * Key comparison is exact and case-sensitive, so "DM" returns null, and unlike the status
         * and role parsers an unknown key gives null rather than a default.
         */
        fun fromKey(key: String): DlFeatureRestriction? = entries.firstOrNull { it.key == key }
    }
}

package com.example.core

/**
 * Result of a conflict between a local record and its remote counterpart.
 */
enum class SyncConflictWinner {
    /** The local record should be preserved. */
    LOCAL,

    /** The remote record should replace the local one. */
    REMOTE,
}

/*
 * Holds one user's enforcement record as mapped from Firestore and answers, for a given time,
 * whether the account is globally suspended and which feature restrictions apply. Expiries are
 * epoch milliseconds, with -1 meaning no end; every query checks global suspension first, which
 * overrides per-feature entries.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown stored fields are dropped on mapping, and every parameter has a default so Firestore can
 * build an empty instance.
 */
@IgnoreExtraProperties
data class UserEnforcement(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val accountStatus: String = "ACTIVE",
    val featureExpiries: Map<String, Long> = emptyMap(),
    val globalExpiryEpochMs: Long = 0L,
    val reasonCode: String = "",
    val reasonSummary: String = "",
    val warningCount: Int = 0,
    val activeRestrictionCount: Int = 0,
    val lastEnforcedBy: String = "",
    val lastEnforcedRole: String = "",
    val lastEnforcementId: String = "",
    val appealEligible: Boolean = true,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
) {
    fun isGloballySuspended(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (!DlAccountStatus.fromRaw(accountStatus).isSevereSuspension) return false
        // Expiry is strict: with a global expiry of 5000, the account is suspended at nowMs 4999
        // but not at 5000.
        return globalExpiryEpochMs == -1L || globalExpiryEpochMs > nowMs
    }

    fun isFeatureBlocked(
        feature: DlFeatureRestriction,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        if (isGloballySuspended(nowMs)) return true
        // A missing key becomes 0, which never exceeds a positive nowMs, so unlisted features are
        // unblocked.
        val expiry = featureExpiries[feature.key] ?: 0L
        return expiry == -1L || expiry > nowMs
    }

    fun activeBlockedFeatures(nowMs: Long = System.currentTimeMillis()): List<DlFeatureRestriction> {
        if (isGloballySuspended(nowMs)) return DlFeatureRestriction.entries
        return DlFeatureRestriction.entries.filter { isFeatureBlocked(it, nowMs) }
    }

    fun featureExpiry(
        feature: DlFeatureRestriction,
        nowMs: Long = System.currentTimeMillis()
    ): Long? {
        // Returns the global expiry instead, which may be -1.
        if (isGloballySuspended(nowMs)) return globalExpiryEpochMs
        val expiry = featureExpiries[feature.key] ?: 0L
        return when {
            expiry == -1L -> -1L
            // Null means not restricted now; an expiry equal to nowMs counts as lapsed.
            expiry <= nowMs -> null
            else -> expiry
        }
    }
}

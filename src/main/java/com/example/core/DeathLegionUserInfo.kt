/*
 * Holds one user's profile and unit membership as plain strings; the fields from primaryUnitSlug
 * onward default to empty strings when a caller leaves them out.
 */
package com.example.core

data class DeathLegionUserInfo(
    val legionUserId: String,
    val username: String,
    val displayName: String,
    val email: String,
    val avatarUrl: String,
    val verificationStatus: String,
    val memberNumber: String,
    val primaryUnitName: String,
    val primaryUnitSlug: String = "",
    val primaryUnitColor: String = "",
    val role: String = "",
    val currentRole: String = "",
    val status: String = "",
    val memberId: String = "",
    val joinedAt: String = "",
    val grantedScope: String = ""
)

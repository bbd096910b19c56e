/*
 * Checkbox callback that takes the new checked value: true appends the user, and false removes
 * every member sharing its userId.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.model.UserProfile

class MemberCheckChange(private val selectedMembers: SnapshotStateList<UserProfile>, private val user: UserProfile) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) selectedMembers.add(user) else selectedMembers.removeAll(SameUserMemberPredicate(user))
    }
}

/*
 * Toggles a user's selection from its current checked state: if checked, it removes every entry
 * sharing the user's userId; otherwise, it appends the user.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.model.UserProfile

class ToggleMemberAction(private val checked: Boolean, private val selectedMembers: SnapshotStateList<UserProfile>, private val user: UserProfile) : () -> Unit {
    override fun invoke() {
        // Appending has no duplicate check, while removal clears all copies.
        if (checked) selectedMembers.removeAll(SameUserPredicate(user)) else selectedMembers.add(user)
    }
}

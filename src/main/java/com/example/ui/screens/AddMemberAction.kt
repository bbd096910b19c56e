/*
 * Hands the captured profile to the add callback, then hides the picker by clearing the shared
 * flag.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.UserProfile

/** Add-member picker confirm action (captured dependencies). */
internal class AddMemberAction(
    private val onAddMember: (UserProfile) -> Unit,
    private val u: UserProfile,
    private val showAddMemberState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onAddMember(u)
        // The flag is cleared only after the callback returns, so a throwing callback leaves the
        // picker shown.
        showAddMemberState.value = false
    }
}

/*
 * Passes the captured uid to the promote callback on every invocation, and holds no other state.
 */
package com.example.ui.screens

/** Promote-admin button action (captured dependencies). */
internal class PromoteAdminAction(
    private val onPromoteAdmin: (String) -> Unit,
    private val uid: String
) : () -> Unit {
    override fun invoke() {
        onPromoteAdmin(uid)
    }
}

/*
 * Passes the captured uid to the remove callback on every invocation, and holds no other state.
 */
package com.example.ui.screens

/** Remove-member button action (captured dependencies). */
internal class RemoveMemberAction(
    private val onRemoveMember: (String) -> Unit,
    private val uid: String
) : () -> Unit {
    override fun invoke() {
        onRemoveMember(uid)
    }
}

/*
 * Binds one user to a callback as a no-argument action that passes that user on.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

class StartDirectAction(private val onStartDirect: (UserProfile) -> Unit, private val user: UserProfile) : () -> Unit {
    override fun invoke() {
        onStartDirect(user)
    }
}

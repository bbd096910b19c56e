/*
 * Matches members whose userId equals the captured user's userId.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

class SameUserMemberPredicate(private val user: UserProfile) : (UserProfile) -> Boolean {
    override fun invoke(m: UserProfile): Boolean = m.userId == user.userId
}

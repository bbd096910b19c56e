/*
 * Matches any profile whose userId equals the captured user's userId.
 */
package com.example.ui.screens

import com.example.data.model.UserProfile

class SameUserPredicate(private val user: UserProfile) : (UserProfile) -> Boolean {
    override fun invoke(it: UserProfile): Boolean = it.userId == user.userId
}

/*
 * Sorts chat rooms by member count, largest first; rooms with equal counts compare as equal.
 */
package com.example.data.repository

import com.example.data.model.ChatRoom

class MemberCountDescending : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int = compareValues(b.memberUids.size, a.memberUids.size)
}

/*
 * Orders saved messages newest first by createdAt in milliseconds. A null timestamp counts as 0
 * and sorts last.
 */
package com.example.data.repository

import com.example.data.model.SavedMessage

class SavedMessagesCreatedDescComparator : Comparator<SavedMessage> {
    override fun compare(a: SavedMessage, b: SavedMessage): Int {
        val timeA = a.createdAt?.toDate()?.time ?: 0L
        val timeB = b.createdAt?.toDate()?.time ?: 0L
        return timeB.compareTo(timeA)
    }
}

/*
 * Orders stories newest creation first; a null createdAt counts as 0 and sorts last.
 */
package com.example.data.repository

import com.example.data.model.StoryItem

class StoryCreatedAtDescending : Comparator<StoryItem> {
    override fun compare(a: StoryItem, b: StoryItem): Int =
        compareValues(b.createdAt?.toDate()?.time ?: 0L, a.createdAt?.toDate()?.time ?: 0L)
}

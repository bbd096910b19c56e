/*
 * Orders reports newest first by createdAt, compared in epoch milliseconds.
 */
package com.example.data.repository

import com.example.data.model.ModerationReport

class ReportsCreatedDescComparator : Comparator<ModerationReport> {
    override fun compare(a: ModerationReport, b: ModerationReport): Int {
        // A null createdAt counts as 0, so reports without a timestamp sort last.
        val timeA = a.createdAt?.toDate()?.time ?: 0L
        val timeB = b.createdAt?.toDate()?.time ?: 0L
        // The operands are swapped to get descending order: a at 100 and b at 200 give a positive
        // result, so b comes first.
        return timeB.compareTo(timeA)
    }
}

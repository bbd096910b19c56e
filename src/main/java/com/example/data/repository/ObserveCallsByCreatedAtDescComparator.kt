/*
 * Orders calls by createdAt descending by swapping operands: o1 at 100 and o2 at 200 compare 200
 * with 100, positive, so o1 follows o2.
 */
package com.example.data.repository

import com.example.data.model.CallSession

// Newest first; calls without a timestamp count as 0 and sort last.
class ObserveCallsByCreatedAtDescComparator : Comparator<CallSession> {
    override fun compare(o1: CallSession, o2: CallSession): Int {
        val t1 = o2.createdAt?.toDate()?.time ?: 0L
        val t2 = o1.createdAt?.toDate()?.time ?: 0L
        return t1.compareTo(t2)
    }
}

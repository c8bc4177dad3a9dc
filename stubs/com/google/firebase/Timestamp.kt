// Stand-in for Firebase Timestamp (not served here): a point in time as seconds + nanoseconds.
package com.google.firebase

import java.util.Date

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), Math.floorMod(date.time, 1000L).toInt() * 1_000_000)

    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000)

    companion object {
        @JvmStatic fun now(): Timestamp = Timestamp(Date())
    }
}

package com.galravex.tracker.bean

/**
 * Holds a log time, a type value and stack text.
 */
class TrackBean(
    var logtime: String,
    var type: String,
    var stack: String
)

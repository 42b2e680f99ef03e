package com.galravex.tracker.bean

/**
 * Holds a log time, a yype value and stack text.
 */
class TrackBean(
    var logtime: String,
    var yype: String,
    var stack: String
)

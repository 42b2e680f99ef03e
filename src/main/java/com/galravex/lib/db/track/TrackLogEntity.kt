package com.galravex.lib.db.track

/**
 * One queued event: its row id and its JSON.
 */
data class TrackLogEntity(val id: Long, val paramJson: String)

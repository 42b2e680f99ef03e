/*
 * Carries the ids that addBasicParams sends as user_id and server_id, with a null or empty value
 * sent as "null".
 */
package com.galravex.tracker.bean;

public class TrackOptions {

    public String userId;
    public String serverId;

    public TrackOptions(String userId, String serverId) {
        this.userId = userId;
        this.serverId = serverId;
    }

    @Override
    public String toString() {
        return "TrackOptions{" +
                "userId='" + userId + '\'' +
                ", serverId='" + serverId + '\'' +
                '}';
    }
}

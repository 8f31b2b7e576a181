/*
 * Mutable bean for one recommended photo and its author. It is filled entirely through setters
 * after the default constructor, so every field stays null until it is set. The event id and the
 * uid are kept as strings and come back unchanged from their getters.
 */
package com.baidu.weipai.model;

/**
 * One hot photo: its cover (160 px), its full-size path and its author.
 */
public class Recommend {
    private String avatar;
    private String name;
    private String uid;
    private String eventId;
    private String cover;
    private String originalCoverPath;

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getOriginalCoverPath() {
        return originalCoverPath;
    }

    public void setOriginalCoverPath(String originalCoverPath) {
        this.originalCoverPath = originalCoverPath;
    }
}

/*
 * Holds one photo's details as a set of mutable fields. The content, address, place name, picture
 * path, user name and picture, time and like count each have a getter and a setter. picName,
 * userId, longi and lat can only be set. Until set, the strings are null, likeCnt is 0 and both
 * coordinates are 0.0.
 */
package com.baidu.weipai.model;

/**
 * The details of one published photo, as the event screen shows them.
 */
public class CrowdEvent {
    private String eventContent;
    private String address;
    private String poiName;
    private String picName;
    private String picPath;
    private String userName;
    private String userId;
    private String userPhoto;
    /**
     * Kept as text, not parsed into a date.
     */
    private String happenTime;
    private int likeCnt;
    /**
     * The position is kept as two separate doubles rather than one map point.
     */
    private double longi;
    private double lat;

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPoiName() {
        return poiName;
    }

    public void setPoiName(String poiName) {
        this.poiName = poiName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getHappenTime() {
        return happenTime;
    }

    public void setHappenTime(String happenTime) {
        this.happenTime = happenTime;
    }

    public int getLikeCnt() {
        return likeCnt;
    }

    public void setLikeCnt(int likeCnt) {
        this.likeCnt = likeCnt;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}

/*
 * Holds one photo entry of a list answer, filled in through setters only; the class has no
 * getters.
 */
package com.baidu.weipai.model;

/**
 * A photo of a list answer: its event id, picture paths and place.
 */
public class AbstractEvent {
    private int eventId;
    private String pic;
    private String pic80;
    private String pic160;
    private double latitude;
    private double longitude;

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPic80(String pic80) {
        this.pic80 = pic80;
    }

    public void setPic160(String pic160) {
        this.pic160 = pic160;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}

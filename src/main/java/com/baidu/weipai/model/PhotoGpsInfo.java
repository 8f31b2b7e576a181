package com.baidu.weipai.model;

/**
 * Where a picture was taken, from its EXIF data, in decimal degrees.
 */
public class PhotoGpsInfo {
    private final String latitude;
    private final String longtitude;

    public PhotoGpsInfo(String latitude, String longtitude) {
        this.latitude = latitude;
        this.longtitude = longtitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongtitude() {
        return longtitude;
    }
}

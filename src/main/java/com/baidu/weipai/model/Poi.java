/*
 * Mutable bean for one nearby place, filled field by field through its setters after the default
 * constructor. Until a setter runs, the strings stay null and the two coordinates stay 0.0.
 */
package com.baidu.weipai.model;

/**
 * A place near the user. X is the longitude and Y the latitude.
 */
public class Poi {
    private String name;
    private double x;
    private double y;
    private String poiUid;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getPoiUid() {
        return poiUid;
    }

    public void setPoiUid(String poiUid) {
        this.poiUid = poiUid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

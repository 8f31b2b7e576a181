/*
 * OrmLite row for a photo saved to publish later. equals and hashCode both use only the id, so
 * they agree with each other. A draft not yet inserted keeps id 0, so all such drafts are equal to
 * one another.
 */
package com.baidu.weipai.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A photo saved to be published later. Drafts read by different queries are equal when their
 * ids are.
 */
@DatabaseTable(tableName = "draftevent")
public class DraftEvent {

    /**
     * The database assigns the id on insert; before that it is 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * uid can only be set; the class has no getter for it.
     */
    @DatabaseField
    private String uid;
    @DatabaseField
    private String path;
    @DatabaseField
    private String des;
    /**
     * Latitude and longitude are kept as two separate columns.
     */
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lng;
    @DatabaseField
    private String poi;
    @DatabaseField
    private String poiUid;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPoi() {
        return poi;
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    public String getPoiUid() {
        return poiUid;
    }

    public void setPoiUid(String poiUid) {
        this.poiUid = poiUid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DraftEvent && ((DraftEvent) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

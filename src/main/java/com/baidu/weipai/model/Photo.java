/*
 * Holds one published photo, with a getter and a setter for every field. Besides what the server
 * gives, it carries a selected flag for the grid's edit mode. Until set, the numbers are 0, the
 * strings null and selected false.
 */
package com.baidu.weipai.model;

/**
 * A published photo. X is the longitude and Y the latitude; time is in seconds.
 */
public class Photo {
    private int id;
    private String path;
    private String path80;
    private String path160;
    private double x;
    private double y;
    /**
     * A count of seconds stored in an int.
     */
    private int time;
    private String des;
    /**
     * 0 until set.
     */
    private int status;
    /**
     * Starts false. The gallery cell reads it to show the selected or not-selected mark.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath80() {
        return path80;
    }

    public void setPath80(String path80) {
        this.path80 = path80;
    }

    public String getPath160() {
        return path160;
    }

    public void setPath160(String path160) {
        this.path160 = path160;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

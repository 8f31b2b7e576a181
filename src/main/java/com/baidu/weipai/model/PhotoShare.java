/*
 * Immutable holder that pairs a decoded picture with a latitude and a longitude. All three values
 * are fixed at construction and are only read back through the getters.
 */
package com.baidu.weipai.model;

import android.graphics.Bitmap;

/**
 * A picture to share with the place it shows.
 */
public class PhotoShare {
    private final Bitmap pic;
    private final double lat;
    private final double lng;

    public PhotoShare(Bitmap pic, double lat, double lng) {
        this.pic = pic;
        this.lat = lat;
        this.lng = lng;
    }

    public Bitmap getPic() {
        return pic;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

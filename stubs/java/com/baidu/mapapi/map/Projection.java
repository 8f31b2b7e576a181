// Stand-in for the map SDK's Projection: a plain linear mapping between view pixels and LatLng; not the real SDK.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private static final double EQUATOR_METERS = 40075016.686;

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    // The whole world is 256 * 2^zoom pixels wide; the status target sits at the view's centre.
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, map.getMapStatus().zoom));
    }

    public LatLng fromScreenLocation(Point p) {
        double d = degreesPerPixel();
        LatLng c = map.getMapStatus().target;
        return new LatLng(c.latitude - (p.y - map.view.getHeight() / 2.0) * d,
                c.longitude + (p.x - map.view.getWidth() / 2.0) * d);
    }

    public Point toScreenLocation(LatLng ll) {
        double d = degreesPerPixel();
        LatLng c = map.getMapStatus().target;
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (ll.longitude - c.longitude) / d),
                (int) Math.round(map.view.getHeight() / 2.0 - (ll.latitude - c.latitude) / d));
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * 360 / EQUATOR_METERS / degreesPerPixel());
    }
}

// Stand-in for the map SDK's Marker: an icon the map draws at a point; not the real SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private final BaiduMap map;
    final LatLng position;
    final BitmapDescriptor icon;
    final int zIndex;
    final float anchorX;
    final float anchorY;

    Marker(BaiduMap map, MarkerOptions o) {
        this.map = map;
        position = o.position;
        icon = o.icon;
        zIndex = o.zIndex;
        anchorX = o.anchorX;
        anchorY = o.anchorY;
    }

    public void remove() {
        map.removeMarker(this);
    }
}

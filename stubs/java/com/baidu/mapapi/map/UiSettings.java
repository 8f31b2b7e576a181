// Stand-in for the map SDK's UiSettings: the compass settings the app sets; not the real SDK.
package com.baidu.mapapi.map;

import android.graphics.Point;

public class UiSettings {
    boolean compassEnabled;
    Point compassPosition = new Point(20, 20);

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setCompassPosition(Point position) {
        compassPosition = position;
    }
}

// Stand-in for the map SDK's MKOLUpdateElement: the download state of one city's offline map; not the real SDK.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    // The app also writes 1 and 3 itself and reads 0 as "not started".
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int ratio;
    public int status;
    public boolean update;

    MKOLUpdateElement(int cityID, String cityName) {
        this.cityID = cityID;
        this.cityName = cityName;
    }
}

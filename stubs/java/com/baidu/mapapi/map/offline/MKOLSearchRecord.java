// Stand-in for the map SDK's MKOLSearchRecord: a city that has an offline map; not the real SDK.
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;

    MKOLSearchRecord(int cityID, String cityName) {
        this.cityID = cityID;
        this.cityName = cityName;
    }
}

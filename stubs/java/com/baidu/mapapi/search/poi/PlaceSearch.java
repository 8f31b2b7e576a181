// Stands in for the map SDK's place search: finds places of a small fixed list by city and name.
package com.baidu.mapapi.search.poi;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearch {

    public interface Listener {
        void onResult(List<Place> places);
    }

    public static class Place {
        public final String name;
        public final String city;
        public final double lat;
        public final double lng;
        public final String address;

        Place(String name, String city, double lat, double lng, String address) {
            this.name = name;
            this.city = city;
            this.lat = lat;
            this.lng = lng;
            this.address = address;
        }
    }

    private static final Place[] PLACES = {
            new Place("Tiananmen Square", "北京市", 39.9092, 116.4041, "East Chang'an Avenue, Dongcheng"),
            new Place("Palace Museum", "北京市", 39.9242, 116.4034, "4 Jingshan Front Street, Dongcheng"),
            new Place("Beijing West Railway Station", "北京市", 39.9007, 116.3284, "Lianhuachi East Road, Fengtai"),
            new Place("The Bund", "上海市", 31.2457, 121.4966, "Zhongshan East 1st Road, Huangpu"),
            new Place("Oriental Pearl Tower", "上海市", 31.2455, 121.5065, "1 Century Avenue, Pudong"),
            new Place("Canton Tower", "广州市", 23.1124, 113.3310, "222 Yuejiang West Road, Haizhu"),
            new Place("Window of the World", "深圳市", 22.5413, 113.9801, "9037 Shennan Avenue, Nanshan"),
            new Place("West Lake", "杭州市", 30.2490, 120.1572, "Xihu District"),
            new Place("Kuanzhai Alley", "成都市", 30.6695, 104.0624, "Qingyang District"),
            new Place("Giant Wild Goose Pagoda", "西安市", 34.2256, 108.9705, "Yanta District")
    };

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reports the places of the city whose name contains the keyword, ignoring case. */
    public void search(String city, String keyword) {
        List<Place> result = new ArrayList<Place>();
        for (Place p : PLACES) {
            if (p.city.equals(city) && p.name.toLowerCase().contains(keyword.toLowerCase())) {
                result.add(p);
            }
        }
        // The listener is called before search returns, on the caller's thread, whereas the SDK's
        // place search answers later, after a network request.
        listener.onResult(result);
    }
}

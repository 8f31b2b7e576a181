package com.baidu.weipai.api;

import java.io.Serializable;

/**
 * A city of the offline map: its name and the map's city code.
 */
public class City implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String cityName;
    private final int cityCode;

    public City(String cityName, int cityCode) {
        this.cityName = cityName;
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public int getCityCode() {
        return cityCode;
    }
}

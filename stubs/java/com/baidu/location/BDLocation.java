// Stand-in for the location SDK's BDLocation: one fix of a device whose place comes from system properties; not the real SDK.
package com.baidu.location;

public class BDLocation {
    // Read when the fix is made, so a run can move the device: weipai.lat, weipai.lng,
    // weipai.city, weipai.street, weipai.street_number; by default Tiananmen, Beijing.
    private final double latitude = Double.parseDouble(System.getProperty("weipai.lat", "39.9151"));
    private final double longitude = Double.parseDouble(System.getProperty("weipai.lng", "116.4040"));
    private final String city = System.getProperty("weipai.city", "北京市");
    private final String street = System.getProperty("weipai.street", "东长安街");
    private final String streetNumber = System.getProperty("weipai.street_number", "1号");

    BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    // Accuracy in metres.
    public float getRadius() {
        return 30;
    }
}

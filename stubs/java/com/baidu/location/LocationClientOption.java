// Stand-in for the location SDK's LocationClientOption: only the scan span matters to the stand-in device; not the real SDK.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;

    // Milliseconds between fixes while started; below 1000 there is only the fix on start.
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    // The stand-in device always has a GPS fix with a full address in bd09ll, never cached, and
    // finds no places nearby, so these settings change nothing.
    public void setOpenGps(boolean open) {
    }

    public void setAddrType(String addrType) {
    }

    public void setCoorType(String coorType) {
    }

    public void disableCache(boolean disable) {
    }

    public void setPoiNumber(int number) {
    }

    public void setPoiDistance(float distance) {
    }

    public void setPoiExtraInfo(boolean extraInfo) {
    }
}

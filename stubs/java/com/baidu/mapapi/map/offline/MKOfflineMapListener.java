// Stand-in for the map SDK's MKOfflineMapListener: told of offline map download steps; not the real SDK.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}

/*
 * Loader for the "community/getpoi" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class PoiLoader extends BaseInfoLoader {
    public PoiLoader() {
        relativeUrl = "community/getpoi";
        method = RequestMethod.GET;
    }
}

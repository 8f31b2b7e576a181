/*
 * Loader for the "geteventbygridredis" path, sent by GET, with a public loadTime field.
 */
package com.baidu.weipai.loader;

public class PhotoGridRedisLoader extends BaseInfoLoader {
    public int loadTime;

    public PhotoGridRedisLoader() {
        relativeUrl = "geteventbygridredis";
        method = RequestMethod.GET;
    }
}

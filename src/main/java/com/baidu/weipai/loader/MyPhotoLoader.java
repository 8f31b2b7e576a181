/*
 * Loader for the "getuserevent" path, sent by GET, with a public loadTime field.
 */
package com.baidu.weipai.loader;

public class MyPhotoLoader extends BaseInfoLoader {
    public int loadTime;

    public MyPhotoLoader() {
        relativeUrl = "getuserevent";
        method = RequestMethod.GET;
    }
}

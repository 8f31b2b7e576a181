/*
 * Loader for the "likephoto" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class LikePhotoLoader extends BaseInfoLoader {
    public LikePhotoLoader() {
        relativeUrl = "likephoto";
        method = RequestMethod.GET;
    }
}

/*
 * Loader for the "gethotphoto" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class GetHotphotoLoader extends BaseInfoLoader {

    public GetHotphotoLoader() {
        relativeUrl = "gethotphoto";
        method = RequestMethod.GET;
    }
}

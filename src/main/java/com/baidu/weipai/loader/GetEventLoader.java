/*
 * Loader for the "getevent" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class GetEventLoader extends BaseInfoLoader {

    public GetEventLoader() {
        relativeUrl = "getevent";
        method = RequestMethod.GET;
    }
}

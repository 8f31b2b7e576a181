/*
 * Loader for the "getinbox" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class MessageLoader extends BaseInfoLoader {

    public MessageLoader() {
        relativeUrl = "getinbox";
        method = RequestMethod.GET;
    }
}

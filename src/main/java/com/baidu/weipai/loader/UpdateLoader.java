/*
 * Loader for the "getversion" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class UpdateLoader extends BaseInfoLoader {
    public UpdateLoader() {
        relativeUrl = "getversion";
        method = RequestMethod.GET;
    }
}

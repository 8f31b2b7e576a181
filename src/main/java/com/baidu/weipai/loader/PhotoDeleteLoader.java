/*
 * Loader for the "seteventdelete" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class PhotoDeleteLoader extends BaseInfoLoader {

    public PhotoDeleteLoader() {
        relativeUrl = "seteventdelete";
        method = RequestMethod.GET;
    }
}

/*
 * Loader for the "getuserinfo" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class UserLoader extends BaseInfoLoader {
    public UserLoader() {
        relativeUrl = "getuserinfo";
        method = RequestMethod.GET;
    }
}

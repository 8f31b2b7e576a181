/*
 * Loader for the "app/getusereventnew" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class GetNewUserEventLoader extends BaseInfoLoader {
    public GetNewUserEventLoader() {
        relativeUrl = "app/getusereventnew";
        method = RequestMethod.GET;
    }
}

/*
 * Loader for the "app/sendlog" path, sent by POST through the shared client.
 */
package com.baidu.weipai.loader;

public class PostAppCrashInfoLoader extends BaseInfoLoader {

    public PostAppCrashInfoLoader() {
        relativeUrl = "app/sendlog";
        method = RequestMethod.POST;
    }
}

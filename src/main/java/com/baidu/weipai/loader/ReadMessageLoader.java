/*
 * Loader for the "setinboxread" path, sent by GET, which also exposes two public key-name string
 * constants for callers.
 */
package com.baidu.weipai.loader;

public class ReadMessageLoader extends BaseInfoLoader {

    public static final String MSG_IDS = "msg_ids";
    public static final String RECEIVE_USER_ID = "receive_user_id";

    public ReadMessageLoader() {
        relativeUrl = "setinboxread";
        method = RequestMethod.GET;
    }
}

/*
 * Loader for the "getloccomments" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class GetCommentLoader extends BaseInfoLoader {

    public GetCommentLoader() {
        relativeUrl = "getloccomments";
        method = RequestMethod.GET;
    }
}

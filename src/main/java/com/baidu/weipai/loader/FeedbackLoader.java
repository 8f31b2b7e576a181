/*
 * Loader for the "addfeedback" path, sent by POST through the shared client.
 */
package com.baidu.weipai.loader;

public class FeedbackLoader extends BaseInfoLoader {
    public FeedbackLoader() {
        relativeUrl = "addfeedback";
        method = RequestMethod.POST;
    }
}

/*
 * Loader for the "addevent" path, keeping the inherited default POST method.
 */
package com.baidu.weipai.loader;

public class AddPhotoLoader extends BaseInfoLoader {

    public AddPhotoLoader() {
        relativeUrl = "addevent";
    }
}

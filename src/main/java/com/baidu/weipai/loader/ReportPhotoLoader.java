/*
 * Loader for the "community/reportpicture" path, sent by GET through the shared client.
 */
package com.baidu.weipai.loader;

public class ReportPhotoLoader extends BaseInfoLoader {
    public ReportPhotoLoader() {
        relativeUrl = "community/reportpicture";
        method = RequestMethod.GET;
    }
}

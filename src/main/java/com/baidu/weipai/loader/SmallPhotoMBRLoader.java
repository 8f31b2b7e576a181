/*
 * Loader for the "geteventsmallbymbr" path, sent by GET, with a public loadTime field.
 */
package com.baidu.weipai.loader;

public class SmallPhotoMBRLoader extends BaseInfoLoader {
    public int loadTime;
    
    public SmallPhotoMBRLoader (){
        relativeUrl = "geteventsmallbymbr";
        method = RequestMethod.GET;
    }
}

/*
 * Loader for the "geteventbymbr" path, sent by GET, with a public loadTime field.
 */
package com.baidu.weipai.loader;

public class PhotoMBRLoader extends BaseInfoLoader {
    public int loadTime;
    
    public PhotoMBRLoader (){
        relativeUrl = "geteventbymbr";
        method = RequestMethod.GET;
    }
}

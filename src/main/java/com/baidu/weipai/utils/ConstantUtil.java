package com.baidu.weipai.utils;

public final class ConstantUtil {
    /** The cookie of the raw picture upload (net/UploadFile), the same for every user. */
    public static final String BDUSS = "weipai_upload";
    public static final String ACTION_NO_UPDATE = "com.baidu.weipai.action.NO_UPDATE";
    public static final String ACTION_NO_MSG = "com.baidu.weipai.action.NO_MSG";

    private ConstantUtil() {
    }
}

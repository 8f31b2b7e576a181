// Stand-in for the sign-in SDK's SapiHelper: signing out, which the stand-in service always grants; not the real SDK.
package com.baidu.sapi2;

public class SapiHelper {
    private static final SapiHelper instance = new SapiHelper();

    public static SapiHelper getInstance() {
        return instance;
    }

    // The stand-in service keeps no sign-in state, so signing out always succeeds (code 0).
    public void logout(SapiCallBack callBack, String bduss, String ptoken, String stoken) {
        callBack.onEvent(0, null);
    }
}

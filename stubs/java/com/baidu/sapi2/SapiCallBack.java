// Stand-in for the sign-in SDK's SapiCallBack: the answer to a sign-in service call; not the real SDK.
package com.baidu.sapi2;

public interface SapiCallBack {
    void onEvent(int code, Object obj);
}

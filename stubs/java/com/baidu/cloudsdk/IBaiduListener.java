// Stand-in for the share SDK's IBaiduListener: told how a sign-in or share ended; not the real SDK.
package com.baidu.cloudsdk;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IBaiduListener {
    void onComplete();

    void onComplete(JSONObject value);

    void onComplete(JSONArray values);

    void onCancel();

    void onError(BaiduException error);
}

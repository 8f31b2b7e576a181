// Stand-in for the share SDK's SocialConfig: the app's client id at each service; not the real SDK.
package com.baidu.cloudsdk.social.core;

import android.content.Context;

public class SocialConfig {
    private static SocialConfig instance;

    public static synchronized SocialConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SocialConfig();
        }
        return instance;
    }

    public String getClientId(MediaType mediaType) {
        return "weipai-" + mediaType;
    }
}

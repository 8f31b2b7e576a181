// Stand-in for the push SDK's MessageManager: starts no push service; not the real SDK.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {
    private static final MessageManager instance = new MessageManager();

    public static MessageManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }
}

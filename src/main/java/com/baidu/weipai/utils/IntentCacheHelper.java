package com.baidu.weipai.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands an object to the next screen without putting it in the intent: one slot per class key.
 */
public class IntentCacheHelper {
    private static final Map<Class<?>, IntentCacheHelper> slots = new HashMap<Class<?>, IntentCacheHelper>();

    private Object object;

    private IntentCacheHelper() {
    }

    public static synchronized IntentCacheHelper getInstance(Class<?> key) {
        IntentCacheHelper helper = slots.get(key);
        if (helper == null) {
            helper = new IntentCacheHelper();
            slots.put(key, helper);
        }
        return helper;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void recycle() {
        object = null;
    }
}

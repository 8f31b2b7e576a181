/*
 * Callbacks a loader fires around a request. BaseInfoLoader relays them in the client's order:
 * start, then success or failure, then finish.
 */
package com.baidu.weipai.loader;

public interface LoaderListener {
    /**
     * 加载数据开始
     */
    public void onStartLoad(InfoLoader loader);

    /**
     * 加载数据完成
     */
    public void onFinishLoad(InfoLoader loader);

    /**
     * 加载数据成功
     */
    public void onSuccess(InfoLoader loader, String response);

    /**
     * 加载数据失败
     */
    public void onFailure(InfoLoader loader, String error);
}

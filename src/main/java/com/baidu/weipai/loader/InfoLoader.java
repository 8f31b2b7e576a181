/*
 * Contract for a single HTTP request. Callers add parameters, cookies and listeners, pick a method
 * and relative path, then call a load variant. Results arrive through LoaderListener callbacks,
 * and cancel stops requests that were started with a given Context.
 */
package com.baidu.weipai.loader;

import android.content.Context;

import java.util.Map;

public interface InfoLoader {

	
	/**
	 * 添加要post/get给服务器的参数
	 * @param args  参数列表
	 */
	public  void addArgs (Map<String, String> args);
	
    /**
     * 添加要post/get给服务器的参数
     */
    public  void addArg (String key, String value);
    /**
     * 添加COOKIE
     * @param cookieContent cookie字符串
     */
    public void addCookieToHeader(String cookieContent);
	
    /**
     * 添加监听
     */
    public  void addLoaderListener(LoaderListener listener);

    /**
     * 移除监听
     */
    public  void removeLoaderListener(LoaderListener listener);
    
    /**
     * 加载信息
     */
    public  void load(String url);

    /**
     * 加载信息
     */
    public void load();
    /**
     * 加载信息
     */
    public void load(Context context);
    
    public boolean needEncode();
   
    /**
     * 取消加载信息
     */
    public boolean cancel(Context context);

    /**
     * Picks which verb the load variants that use relativeUrl will send.
     */
    public void setRequestMethod(RequestMethod method);

    public void setRelativeUrl(String url);
}

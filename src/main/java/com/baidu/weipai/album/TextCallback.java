/*
 * Declares a one-method listener that receives an integer count.
 */
package com.baidu.weipai.album;

public interface TextCallback {
	public void onListen(int count);
}

/*
 * Callback contract that receives a download size as an int.
 */
package com.baidu.weipai.api;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}

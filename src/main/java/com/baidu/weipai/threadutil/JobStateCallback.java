/*
 * Notified by the Dispatcher after a tagged job's work returns.
 */
package com.baidu.weipai.threadutil;

public interface JobStateCallback {
	void onJobFinished();
}

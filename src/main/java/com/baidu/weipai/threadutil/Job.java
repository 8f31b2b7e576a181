/*
 * Unit of work the Dispatcher runs, with a name and priority constants from low 0 to high 2.
 */
package com.baidu.weipai.threadutil;

public interface Job {

	public static int PRIORITY_HIGH = 2;
	public static int PRIORITY_DEFAULT = 1;
	public static int PRIORITY_LOW = 0;

	public String getName();

	public void doWork();

	public int getPriority();
}

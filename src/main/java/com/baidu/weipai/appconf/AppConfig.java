/*
 * Declares one constant flag, DEBUG_FLAG, fixed at true for the build.
 */
package com.baidu.weipai.appconf;

public interface AppConfig {
	public static final boolean DEBUG_FLAG = true;
}

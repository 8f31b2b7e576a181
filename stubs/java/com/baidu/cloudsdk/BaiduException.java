// Stand-in for the share SDK's BaiduException: a failed sign-in or share; not the real SDK.
package com.baidu.cloudsdk;

public class BaiduException extends Exception {
}

/*
 * The two HTTP verbs a loader can send; BaseInfoLoader defaults to POST.
 */
package com.baidu.weipai.loader;

public enum RequestMethod {
    GET, POST
}

// Stand-in for the share SDK's MediaType: the services one can sign in to and share with; not the real SDK.
package com.baidu.cloudsdk.social.core;

public enum MediaType {
    BAIDU, SINAWEIBO, QQWEIBO, WEIXIN
}

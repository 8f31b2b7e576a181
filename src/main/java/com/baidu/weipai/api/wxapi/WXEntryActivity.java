package com.baidu.weipai.api.wxapi;

import com.baidu.cloudsdk.social.share.handler.WeixinShareActivity;

public class WXEntryActivity extends WeixinShareActivity {
    /**
     * Leaves intent handling to the share SDK.
     */
    @Override
    protected boolean handleIntent() {
        return super.handleIntent();
    }

}

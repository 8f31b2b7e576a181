// Stand-in for the share SDK's ShareContent: what is shared; not the real SDK.
package com.baidu.cloudsdk.social.share;

import android.graphics.Bitmap;
import android.location.Location;

/**
 * Keeps whatever is set on it, but the stub's SocialShare never reads these fields.
 */
public class ShareContent {
    String title;
    String content;
    String linkUrl;
    int wxMediaObjectType;
    Bitmap imageData;
    Location location;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setWXMediaObjectType(int type) {
        this.wxMediaObjectType = type;
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}

// Stand-in for the share SDK's SocialOAuthActivity: a plain screen that signs in to the media type it is given; not the real SDK.
package com.baidu.cloudsdk.social.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.core.SessionManager;

/**
 * Asks about the media type named in the "media_type" extra. Allow saves a 30-day session and
 * calls onComplete, and Back calls onCancel, both on the one static listener.
 */
public class SocialOAuthActivity extends Activity {
    private static final long SESSION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static IBaiduListener listener;

    public static void setListener(IBaiduListener l) {
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String mediaType = getIntent().getStringExtra("media_type");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Allow this app to use your " + mediaType + " account?");
        layout.addView(text);
        Button confirm = new Button(this);
        confirm.setText("Allow");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.getInstance(SocialOAuthActivity.this).save(mediaType,
                        new SessionManager.Session(System.currentTimeMillis() + SESSION_MILLIS));
                finish();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finish();
        if (listener != null) {
            listener.onCancel();
        }
    }
}

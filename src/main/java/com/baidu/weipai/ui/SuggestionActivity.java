/*
 * Feedback screen. A tap on the commit button trims the typed text and refuses an empty one with a
 * toast. Otherwise it posts the text under the key content through a FeedbackLoader, with this
 * activity as the listener. Success shows a toast and closes the screen. Failure shows a toast and
 * keeps the text on screen for another try.
 */
package com.baidu.weipai.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.baidu.weipai.R;
import com.baidu.weipai.loader.FeedbackLoader;
import com.baidu.weipai.loader.InfoLoader;

import org.json.JSONObject;

/**
 * Sends the user's feedback text with FeedbackLoader. The answer goes through the base class's
 * errcode check.
 */
public class SuggestionActivity extends BaseActivity {

    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        initViews();
        setTitle(getString(R.string.suggestion_activity_title));
        content = (EditText) findViewById(R.id.content);
        findViewById(R.id.btn_commit_suggest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    private void commit() {
        // Trimming makes text of only spaces count as empty, e.g. "   " gives length 0, so no
        // request is sent.
        String text = content.getText().toString().trim();
        if (text.length() == 0) {
            showToast(getString(R.string.err_noinput));
            return;
        }
        FeedbackLoader loader = new FeedbackLoader();
        // The activity is the listener, so the reply comes back to onSuccess or onFailure below.
        loader.addLoaderListener(this);
        loader.addArg("content", text);
        loader.load();
    }

    @Override
    public void onSuccess(InfoLoader loader, JSONObject data) {
        // The reply data is not read; success only means the feedback reached the server.
        showToast(getString(R.string.feedback_success_info_text));
        finish();
    }

    @Override
    public void onFailure(InfoLoader loader, String errorMsg) {
        showToast(getString(R.string.feedback_failed_info_text));
    }
}

/*
 * Static screen that shows the rules layout, runs the base class's view setup, then sets its title
 * from string resources.
 */
package com.baidu.weipai.ui;

import android.os.Bundle;

import com.baidu.weipai.R;

/**
 * Shows the service rules text.
 */
public class ServiceRuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        initViews();
        setTitle(getString(R.string.rule));
    }
}

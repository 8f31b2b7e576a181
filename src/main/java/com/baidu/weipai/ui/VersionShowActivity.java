/*
 * Shows the app's version name and version code as one line of text, under the settings version
 * title.
 */
package com.baidu.weipai.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;

public class VersionShowActivity extends BaseActivity {

    private TextView detailVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_version);
        initViews();
        detailVersion = (TextView)findViewById(R.id.detail_version);
        detailVersion.setText(makeDetailVersionString(AppContext.getAppContext().getAppVersionName(),
                AppContext.getAppContext().getAppVersion()));
        setTitle(getString(R.string.setting_app_version_text));
    }

    /**
     * Joins prefix, a space, version name, a dot, version code and suffix: name "2.1" with code 5
     * gives prefix + " 2.1.5" + suffix.
     */
    private String makeDetailVersionString(String versionName, int version) {
        String versionPrefix = getString(R.string.app_version_prefix_text);
        return versionPrefix + " " + versionName + "." + version + getString(R.string.app_version_suffix_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}

/*
 * Version check screen. onCreate reads the installed package's versionCode and versionName and
 * sends the code through UpdateLoader. onSuccess parses the raw reply and compares the two
 * versions. If the installed build is not older, its version is shown on screen. Otherwise the
 * update details go to DownloadService in an intent. A bad reply or error_no ends in a
 * request-failed toast.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.UpdateLoader;
import com.baidu.weipai.service.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the latest version, as HomeActivity does at start. A newer one goes to
 * DownloadService, whose dialog shows on the home screen, so this screen closes.
 */
public class UpdataActivity extends BaseActivity {

    /**
     * Filled in onCreate and read again in onSuccess for the comparison and the version text.
     */
    private PackageInfo pkg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        initViews();
        setTitle(getString(R.string.update));
        try {
            pkg = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package name; a miss is rethrown as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        UpdateLoader loader = new UpdateLoader();
        loader.addLoaderListener(this);
        loader.addArg("version", String.valueOf(pkg.versionCode));
        loader.load();
    }

    /**
     * getversion reports its status in error_no, not in the errcode the base class reads.
     */
    @Override
    public void onSuccess(InfoLoader loader, String response) {
        try {
            JSONObject info = new JSONObject(response);
            // A missing error_no defaults to -1, so it counts as a failure like any other non-zero
            // value.
            if (info.optInt("error_no", -1) != 0) {
                showToast(getString(R.string.request_failed_text));
                return;
            }
            JSONObject data = info.getJSONObject("data");
            // A missing versionCode reads as 0, which any installed code of 1 or more beats, so no
            // download starts.
            int versionCode = data.optInt("versionCode", 0);
            String versionName = data.getString("versionName");
            // Example: installed 12 "1.2" against server 12 "1.3" has equal codes but different
            // names, so the update path runs. Installed 13 "1.3" against server 12 shows "1.3.13".
            if (pkg.versionCode > versionCode
                    || (pkg.versionCode == versionCode && versionName.equals(pkg.versionName))) {
                ((TextView) findViewById(R.id.txt_update)).setText(getString(
                        R.string.version_detail, pkg.versionName + "." + pkg.versionCode));
                return;
            }
            // getInt and getString throw on a missing force, features or url, so such a reply ends
            // in the catch below; filesize defaults to 0.
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("version_name", versionName + "." + versionCode);
            intent.putExtra("force", data.getInt("force"));
            intent.putExtra("feature", data.getString("features"));
            intent.putExtra("url", data.getString("url"));
            intent.putExtra("size", data.optInt("filesize", 0));
            startService(intent);
            showToast(getString(R.string.version_too_old));
            finish();
        } catch (JSONException e) {
            showToast(getString(R.string.request_failed_text));
        }
    }
}

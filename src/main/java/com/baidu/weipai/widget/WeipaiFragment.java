/*
 * Base fragment with shared helpers for screens that load data: a lazily created loading dialog, a
 * cached database helper, a lookup inside the content view and JSON response handling. Subclasses
 * build their content in initViews by setting body, which onCreateView returns. As a
 * LoaderListener, the loader's start and finish callbacks show and hide the dialog. Raw responses
 * are parsed and must carry an errcode of 0 before the parsed object reaches the
 * onSuccess(InfoLoader, JSONObject) hook, and failures become toasts. Most helpers do nothing
 * while the fragment has no activity.
 */
package com.baidu.weipai.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.utils.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WeipaiFragment extends Fragment implements LoaderListener {
    private static final String TAG = WeipaiFragment.class.getSimpleName();
    private static final boolean debug = true;
    protected final Handler handler = new Handler();
    protected View body;
    protected ProgressDialog progressDialog;
    protected int checkedPaddingLeft;
    private DBHelper dbHelper;
    protected static final int defaultRequestCode = 1024;

    /**
     * Returns null while detached; otherwise it creates the helper on the first call and reuses it
     * afterwards.
     */
    protected DBHelper getDBHelper() {
        if (getActivity() == null) {
            return null;
        }
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(getActivity(), DBHelper.class);
        }
        return dbHelper;
    }

    protected void addLoading() {
        if (getActivity() == null) {
            return;
        }
        // There is one dialog per fragment, created on first use and reused. The user cannot
        // cancel it, so removeLoading must be called to hide it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.CustomProgressDialog);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void addLoading(String msg) {
        if (getActivity() == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), R.style.CustomProgressDialog);
            progressDialog.setCancelable(false);
        }

        // The message is applied before show, so the dialog appears with that text.
        progressDialog.setMsg(msg);
        progressDialog.show();
    }

    protected void removeLoading() {
        if (progressDialog != null) {
            // hide keeps the dialog for reuse; onDestroy dismisses it and drops the reference.
            progressDialog.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // body stays null unless an override of initViews sets it, and returning null gives the
        // fragment no view.
        initViews(container);
        return body;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    protected void initViews(ViewGroup container) {

    }

    protected void leftAction() {

    }

    protected void rightAction() {

    }

    /**
     * Searches only inside body, so it returns null before initViews has set body.
     */
    protected View findViewById(int id) {
        if (body == null) {
            return null;
        }
        return body.findViewById(id);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (getActivity() == null) {
            return;
        }
        // Runs after super.startActivity so that the slide transition replaces the default one.
        getActivity().overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
    }

    protected void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    @Override
    public void onSuccess(InfoLoader loader, String response) {
        if (getActivity() == null) {
            return;
        }

        JSONObject info;
        try {
            info = new JSONObject(response);
            // getInt and getString throw JSONException when a key is missing or cannot be
            // converted, which lands in the catch and shows the generic failure toast. For
            // example, {"errcode":3,"errmsg":"busy"} shows the failure text followed by "busy",
            // while {"errcode":0} passes on to the hook.
            final int errCode = info.getInt("errcode");
            if (errCode != 0) {
                String errMsg = info.getString("errmsg");
                if (StringUtils.isEmpty(errMsg)) {
                    showToast(getString(R.string.request_failed_text));
                } else {
                    showToast(getString(R.string.request_failed_text) + errMsg);
                }
                return;
            }
        } catch (JSONException e) {
            showToast(getString(R.string.request_failed_text));
            if (debug) {
                Log.d(TAG, e.toString());
            }
            return;
        }
        // Reached only when parsing succeeded and errcode is 0.
        onSuccess(loader, info);
    }

    /**
     * Hook for subclasses; empty by default.
     */
    public void onSuccess(InfoLoader loader, JSONObject info) {

    }

    @Override
    public void onStartLoad(InfoLoader loader) {
        // onStartLoad and onFinishLoad pair up around a load; if the dialog already exists,
        // addLoading shows it again.
        addLoading();
    }

    @Override
    public void onFinishLoad(InfoLoader loader) {
        removeLoading();
    }

    @Override
    public void onFailure(InfoLoader loader, String msg) {
        if (getActivity() == null) {
            return;
        }
        showToast(getString(R.string.network_request_failed_text));
    }

    protected void showToast(String msg) {
        if (getActivity() == null) {
            return;
        }
        // Goes through WeipaiToast's shared toast, which replaces any toast still showing.
        WeipaiToast.showToast(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the application-wide context rather than the activity.
     */
    public Context getApplicationContext() {
        return AppContext.getAppContext();
    }

    public void registerReceiver(BroadcastReceiver receiver, 
                                  IntentFilter filter) {
        if (getActivity() == null) {
            return;
        }
        // Registration is tied to the current activity, so unregisterReceiver has to run while the
        // fragment is still attached to that same activity. When the fragment is detached, both
        // calls do nothing.
        getActivity().registerReceiver(receiver, filter);
    }
    
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (getActivity() == null) {
            return;
        }
        getActivity().unregisterReceiver(receiver);
    }
}

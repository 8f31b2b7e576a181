/*
 * Common base for the app's screens. It wires the title bar so the left button closes the screen
 * by default, and it plays slide transitions on startActivity and finish. It also keeps one reused
 * progress dialog, fetches the database helper lazily and closes the screen on a rightward fling.
 * As listener for network loaders, it shows the dialog on load start only while the screen is in
 * the foreground and hides it at the end. A success response is checked for errcode before the
 * parsed JSON goes to the onSuccess overload that subclasses override.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.utils.StringUtils;
import com.baidu.weipai.widget.ProgressDialog;
import com.baidu.weipai.widget.WeipaiToast;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements GestureDetector.OnGestureListener,
        LoaderListener {

    protected static final int DEFAULT_REQUEST_CODE = 1024;
    /**
     * True between onResume and onPause; gates whether onStartLoad shows the dialog.
     */
    private boolean isVisible = false;
    private float flingHeight;
    private float flingWidth;
    protected int checkedPaddingLeft;

    private DBHelper dbHelper;

    protected ProgressDialog pDialog;

    private boolean enableProgressBar;

    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // A fling must go 100 dp to the right and drift less than 100 dp up or down.
        float density = getResources().getDisplayMetrics().density;
        // With density 2.0 this gives 200 pixels across and 100 pixels, doubled to 200 in onFling,
        // for the vertical limit.
        flingWidth = 100 * density;
        flingHeight = 50 * density;
    }

    @Override
    protected void onDestroy() {
        if (pDialog != null) {
            // Dismissed here because a dialog still attached when the activity is destroyed would
            // leak its window.
            pDialog.dismiss();
            pDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Subclasses must call this after setContentView; the layout has to contain titleLeft and
     * titleRight, or findViewById returns null and setting the listener fails.
     */
    protected void initViews() {
        View v = findViewById(R.id.titleLeft);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftAction();
            }
        });
        v = findViewById(R.id.titleRight);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightAction();
            }
        });
    }

    protected DBHelper getDBHelper() {
        if (dbHelper == null) {
            // Fetched on first use and kept for the activity's life, so later calls return the
            // same helper.
            dbHelper = OpenHelperManager.getHelper(this, DBHelper.class);
        }
        return dbHelper;
    }

    /**
     * 显示等待对话框
     */
    protected void addLoading() {
        // One dialog per activity is created on demand and reused by every addLoading variant and
        // by removeLoading.
        if (pDialog == null) {
            pDialog = createProgressDialog();
        }
        pDialog.show();
    }

    /**
     * 显示等待对话框
     * 
     * @param isEnabledCloseBtn 是否显示关闭按钮
     */
    protected void addLoading(boolean isEnabledCloseBtn) {
        if (pDialog == null) {
            pDialog = createProgressDialog();
        }
        pDialog.enableCloseButton(isEnabledCloseBtn);
        pDialog.show();
    }

    /**
     * 创建pDialog
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.CustomProgressDialog);
        // Not cancelable, so the back key cannot dismiss it while a load is running.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    protected void enableProgressBarWhileLoading(boolean enableProgressBar) {
        this.enableProgressBar = enableProgressBar;
    }

    /**
     * 显示等待对话框
     */
    protected void addLoading(String msg) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, R.style.CustomProgressDialog);
            pDialog.setCancelable(false);
        }
        pDialog.setMsg(msg);
        pDialog.show();
    }

    /**
     * 隐藏正在等待对话框
     */
    protected void removeLoading() {
        if (pDialog != null && pDialog.isShowing()) {
            // Hidden rather than dismissed so the same dialog can be shown again; onDestroy does
            // the final dismiss.
            pDialog.hide();
        }
    }

    protected void setLeftImage(int id) {
        ImageView imageView = (ImageView) findViewById(R.id.titleLeftImage);
        imageView.setImageResource(id);
    }

    protected void setRightImage(int id) {
        ImageView imageView = (ImageView) findViewById(R.id.titleRightImage);
        imageView.setImageResource(id);
    }

    protected void hideLeftImage() {
        ImageView imageView = (ImageView) findViewById(R.id.titleLeftImage);
        imageView.setVisibility(View.GONE);
    }

    protected void hideRightImage() {
        ImageView imageView = (ImageView) findViewById(R.id.titleRightImage);
        imageView.setVisibility(View.GONE);
    }

    /**
     * 点击标题栏左边按钮时的操作 默认为关闭Activity
     */
    protected void leftAction() {
        finish();
    }

    /**
     * 点击标题栏右边按钮时的操作
     */
    protected void rightAction() {
        // do nothing
    }

    @Override
    public void finish() {
        super.finish();
        // Applied right after super.finish so the exit uses these slide animations instead of the
        // default; the back key, the left title button and the fling all go through here.
        overridePendingTransition(R.anim.pin_stick, R.anim.slide_out_left_to_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Called after super.startActivity so this transition replaces the default one for the new
        // screen.
        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
    }
    
    
    protected void setTitle(String titleText){
        TextView titleView=(TextView) findViewById(R.id.title);
        titleView.setText(titleText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through finish so it plays the same exit animation; returning
        // true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * A rightward swipe longer than flingWidth that drifts less than twice flingHeight vertically
     * closes the screen. With flingWidth 100 dp and flingHeight 50 dp, a swipe 150 dp right and
     * 80 dp down closes it; 120 dp down does not.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
        boolean result = false;
        if (e2.getX() - e1.getX() > flingWidth
                && Math.abs(e2.getY() - e1.getY()) < flingHeight * 2) {
            finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onSuccess(InfoLoader loader, String data) {
        try {
            JSONObject info = new JSONObject(data);
            // getInt and getString throw when the field is missing, which lands in the catch and
            // shows the plain failure toast.
            int errorNo = info.getInt("errcode");
            if (errorNo != 0) {
                String errorMsg = info.getString("errmsg");
                if(StringUtils.isEmpty(errorMsg)){
                    showToast(getString(R.string.request_failed_text));
                }else{
                    // The server's message is appended directly after the generic failure text.
                    showToast(getString(R.string.request_failed_text) + errorMsg);
                }
                return;
            }
            // Only a zero errcode reaches the JSONObject overload, which subclasses override to
            // read the payload.
            onSuccess(loader, info);
        } catch (JSONException e) {
            showToast(getString(R.string.request_failed_text));
        }
    }

    /**
     * Does nothing by default; subclasses that use the standard errcode format put their parsing
     * here.
     */
    public void onSuccess(InfoLoader loader, JSONObject data) {

    }

    @Override
    public void onStartLoad(InfoLoader loader) {
        // Skipped while the screen is paused, so no dialog appears for a screen that is not in the
        // foreground.
        if (isVisible) {
            addLoading();
        }
    }

    @Override
    public void onFinishLoad(InfoLoader loader) {
        // Runs whether or not the dialog was shown; removeLoading checks for that itself.
        removeLoading();
    }

    @Override
    public void onFailure(InfoLoader loader, String errorMsg) {
        showToast(getString(R.string.network_request_failed_text));
    }

    protected void showToast(String info) {
        WeipaiToast.showToast(info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }
}

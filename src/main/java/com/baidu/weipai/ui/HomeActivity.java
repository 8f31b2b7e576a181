/*
 * Hosts the app's main screen. A tab bar posts messages to a Handler, and the Handler swaps lazily
 * created fragments into one shared container, hiding whichever was shown before. On creation the
 * activity also registers a receiver that copies location results into the app context, asks a
 * server whether a newer build exists and starts a download service if one does, and uploads
 * stored crash data. Tabs that need a signed-in user open a login screen first, and its result
 * writes account fields into the config singleton. The photo tab opens a popup that either starts
 * the camera, whose output path survives instance recreation, or opens an album screen.
 */
package com.baidu.weipai.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.AppCrashHandler;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.album.PublishedActivity;
import com.baidu.weipai.album.SelectedItemData;
import com.baidu.weipai.api.LocSearchApi;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.RequestMethod;
import com.baidu.weipai.loader.UpdateLoader;
import com.baidu.weipai.service.DownloadService;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.utils.StringUtils;
import com.baidu.weipai.widget.WeipaiFragment;
import com.baidu.weipai.widget.WeipaiTab;
import com.baidu.weipai.widget.WeipaiToast;
import com.igexin.slavesdk.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * 导航入口Activity
 */
public class HomeActivity extends FragmentActivity {
    /**
     * Static handle to the live instance. It is set in onCreate and cleared in onDestroy only if
     * it still points to this instance, so a newer instance created before an older one is
     * destroyed keeps its reference.
     */
    public static HomeActivity mHomeActivity;
    /**
     * Wall-clock time in milliseconds of the last back press that showed the toast. Starting at
     * zero makes the first press always fall outside the 2000 ms window.
     */
    private long lastBackTime = 0;
    private WeipaiTab tab;

    /**
     * Request codes that onActivityResult uses to tell the login result from the camera result.
     */
    private static final int REQUEST_LOGIN = 2;
    private static final int REQUEST_TAKEPHOTO = 3;
    /**
     * Set when the dynamic or personal tab opened login instead of its fragment. onResume then
     * reverts the tab selection and clears it.
     */
    private boolean needBack;
    /**
     * Selects which home fragment goHome shows: the photo map when true, the recommendation list
     * when false.
     */
    private boolean mapMode;
    /**
     * Cached fragment instances. Each stays null until its tab is first opened, and clearFragment
     * resets it so the next visit builds a new one.
     */
    private PhotoMapFragment photoMapFragment;
    private IndividualCenterFragment individualFragment;
    private SettingFragment settingFragment;
    private InboxFragment inboxFragment;
    private RecommendFragment recommendFragment;
    private UpdateLoader updateLoader;
    /**
     * The fragment currently shown. goGeneral hides it before showing the next one and compares
     * against it to skip redundant switches.
     */
    private WeipaiFragment curFragment;
    /**
     * Absolute path of the file the camera is told to write to. It is saved in onSaveInstanceState
     * so the camera result can still be handled if the activity is recreated while the camera app
     * is in front.
     */
    private String currentPhotoPath;
    private LocSearchApi locSearcher;

    /**
     * Listens for the location-done broadcast and stores the city and coordinates in the app-wide
     * context, where other screens can read them.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocSearchApi.GET_LOCATION_DONE)) {
                String city = intent.getStringExtra(LocSearchApi.GET_CITY_RES);
                AppContext.getAppContext().setCity(city);
                // Missing latitude or longitude extras default to 0.0, so a broadcast without
                // coordinates stores LatLng(0, 0).
                LatLng locData = new LatLng(intent.getDoubleExtra(LocSearchApi.GET_LATITUDE_RES, 0.0f),
                        intent.getDoubleExtra(LocSearchApi.GET_LONGITUDE_RES, 0.0f));
                AppContext.getAppContext().setLocData(locData);
            }
        }
    };

    /**
     * Receives the tab bar's selections, because initViews hands this Handler to the tab. The
     * message's what field is a WeipaiTab constant, and unknown values are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WeipaiTab.HOME:
                goHome();
                break;
            case WeipaiTab.DYNC:
                goDync();
                break;
            case WeipaiTab.TAKE:
                goTakePhoto();
                break;
            case WeipaiTab.MY:
                goMyBoard();
                break;
            case WeipaiTab.SETTING:
                goSetting();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Order matters here. The saved photo path is restored first. initViews creates locSearcher,
     * which goTakePhoto and onResume use. initLoader must run before updateVersion, which calls
     * methods on updateLoader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        setContentView(R.layout.activity_home);
        MessageManager.getInstance().initialize(getApplicationContext());
        initViews();
        goHome();
        mHomeActivity = this;
        initLoader();
        updateVersion();
        uploadAppCrashContent();
        initReceiver();
        writeLogMsgToFile("HomeActivity onCreate\n");
    }

    /**
     * Registers mReceiver for location results; onDestroy unregisters it.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocSearchApi.GET_LOCATION_DONE);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        writeLogMsgToFile("onSaveInstanceState\n");
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    /**
     * Wires the tab bar to the Handler so tab taps reach the go* methods.
     */
    private void initViews() {
        tab = (WeipaiTab) findViewById(R.id.viewpagertab);
        tab.setHandler(handler);
        locSearcher = new LocSearchApi(this);
    }

    /**
     * Reads this package's own PackageInfo, stores its version code and name in the app context,
     * then sends the update check with the version code as an argument. If the package lookup
     * fails, info stays null and no request is sent.
     */
    private void updateVersion() {
        // 更新自身版本号
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null) {
            // 更新自身版本号
            AppContext.getAppContext().setAppVersion(info.versionCode);
            AppContext.getAppContext().setAppVersionName(info.versionName);
            updateLoader.addArg("platform", "6666");
            updateLoader.addArg("version", String.valueOf(info.versionCode));
            updateLoader.load();
        }
    }

    private void uploadAppCrashContent() {
        AppCrashHandler crashHandler = AppCrashHandler.getInstance();
        crashHandler.uploadCrashInfoToServer();
    }

    /**
     * Builds the GET loader for the update check. Only its success callback does anything: it
     * parses the reply and may start DownloadService.
     */
    private void initLoader() {
        updateLoader = new UpdateLoader();
        updateLoader.setRequestMethod(RequestMethod.GET);
        updateLoader.addLoaderListener(new LoaderListener() {
            @Override
            public void onStartLoad(InfoLoader loader) {
            }

            @Override
            public void onSuccess(InfoLoader loader, String str) {
                try {
                    JSONObject info = new JSONObject(str);
                    // A reply without error_no defaults to -1 and is ignored, the same as a
                    // non-zero error.
                    int error = info.optInt("error_no", -1);
                    if (error == 0) {
                        // getJSONObject, getString and getInt throw if a required key is missing.
                        // The outer catch swallows that, so a partial reply starts no download.
                        JSONObject data = info.getJSONObject("data");
                        final int versionCode = data.optInt("versionCode", 0);
                        final String versionName = data.getString("versionName");
                        final String url = data.getString("url");
                        final int force = data.getInt("force");
                        final int fileSize = data.optInt("filesize", 0);
                        final String feature = data.getString("features");

                        PackageManager manager = HomeActivity.this.getPackageManager();
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = manager.getPackageInfo(HomeActivity.this.getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (packageInfo != null) {
                            // No download when the installed build is newer, or when it has the
                            // same code and the same name. For example, with 12/"1.3" installed, a
                            // server reply of 12/"1.3" or 11/anything returns here, while 12/"1.4"
                            // or 13/anything goes on.
                            if (packageInfo.versionCode > versionCode ||
                                    (packageInfo.versionCode == versionCode && versionName.equals(packageInfo.versionName))) {
                                return;
                            }
                            // For example, a server name of "1.4" with code 13 gives "1.4.13",
                            // which is passed to the service as the display version.
                            final String rightVersion = makeVersionString(versionName, versionCode);
                            Intent intent = new Intent();
                            intent.putExtra("version_name", rightVersion);
                            intent.putExtra("force", force);
                            intent.putExtra("feature", feature);
                            intent.putExtra("url", url);
                            intent.putExtra("size", fileSize);
                            intent.setClass(HomeActivity.this, DownloadService.class);
                            startService(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(InfoLoader loader, String reason) {
            }

            @Override
            public void onFinishLoad(InfoLoader loader) {
            }

        });
    }

    /**
     * Joins a version name and a version code with a dot.
     */
    private String makeVersionString(final String major, final int code) {
        return major + "." + code;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Drops whichever cached field refers to this exact instance, compared by identity. A null or
     * unmatched fragment changes nothing.
     */
    public void clearFragment(Fragment fragment) {
        if (fragment != null) {
            if (photoMapFragment == fragment) {
                photoMapFragment = null;
            } else if (settingFragment == fragment) {
                settingFragment = null;
            } else if (recommendFragment == fragment) {
                recommendFragment = null;
            } else if (individualFragment == fragment) {
                individualFragment = null;
            } else if (inboxFragment == fragment) {
                inboxFragment = null;
            }
        }
    }

    /**
     * Logs the click every time, but rebuilds the home view only when the mode actually changes.
     */
    public void gotoMapMode() {
        StatService.onEvent(HomeActivity.this, "mapmode_click", "HomeActivity");
        if (!mapMode) {
            mapMode = true;
            goHome();
        }
    }

    /**
     * The reverse of gotoMapMode: logs the click and returns to the recommendation fragment only
     * if map mode was on.
     */
    public void getOutofMapMode() {
        StatService.onEvent(HomeActivity.this, "recommendmode_click", "HomeActivity");
        if (mapMode) {
            mapMode = false;
            goHome();
        }
    }

    /**
     * Shows the fragment for the current mode, creating it on first use. Nothing happens if it is
     * already the current fragment.
     */
    private void goHome() {
        if (mapMode) {
            if (photoMapFragment == null || curFragment != photoMapFragment) {
                if (photoMapFragment == null) {
                    photoMapFragment = new PhotoMapFragment();
                }
                goGeneral(photoMapFragment);
            }
        } else {
            if (recommendFragment == null || curFragment != recommendFragment) {
                if (recommendFragment == null) {
                    recommendFragment = new RecommendFragment();
                }
                goGeneral(recommendFragment);
            }
        }
    }

    /**
     * An empty uid means no signed-in user, so login opens instead of the popup. needBack is not
     * set here, but onResume reverts the TAKE tab anyway.
     */
    protected void goTakePhoto() {
        StatService.onEvent(HomeActivity.this, "photo_click", "HomeActivity");
        if (StringUtils.isEmpty(ConfigUtils.getInstance().getUid())) {
            startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), REQUEST_LOGIN);
        } else {
            locSearcher.searchPoi();
            PhotoPopupWindow menuWindow = new PhotoPopupWindow(HomeActivity.this);
            menuWindow.showAtLocation(
                    HomeActivity.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Like goDync: it requires login, and needBack makes onResume restore the earlier tab if login
     * was shown.
     */
    protected void goMyBoard() {
        StatService.onEvent(HomeActivity.this, "my_click", "HomeActivity");
        if (StringUtils.isEmpty(ConfigUtils.getInstance().getUid())) {
            startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), REQUEST_LOGIN);
            needBack = true;
        } else {
            if (individualFragment == null || curFragment != individualFragment) {
                if (individualFragment == null) {
                    individualFragment = new IndividualCenterFragment();
                }
                goGeneral(individualFragment);
            }
        }
    }

    /**
     * The settings tab needs no login, so its fragment is shown directly.
     */
    protected void goSetting() {
        StatService.onEvent(HomeActivity.this, "more_click", "HomeActivity");
        if (settingFragment == null || curFragment != settingFragment) {
            if (settingFragment == null) {
                settingFragment = new SettingFragment();
            }
            goGeneral(settingFragment);
        }
    }

    /**
     * Opens the inbox fragment for signed-in users. Otherwise it launches login and sets needBack
     * so the tab highlight reverts on return.
     */
    protected void goDync() {
        StatService.onEvent(HomeActivity.this, "dync_click", "HomeActivity");
        if (StringUtils.isEmpty(ConfigUtils.getInstance().getUid())) {
            startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), REQUEST_LOGIN);
            needBack = true;
        } else {
            if (inboxFragment == null || curFragment != inboxFragment) {
                if (inboxFragment == null) {
                    inboxFragment = new InboxFragment();
                }
                goGeneral(inboxFragment);
            }
        }
    }

    /**
     * Looks up the fragment manager's entry by class-based tag. After recreation the manager
     * restores its own fragment instances while the fields here are null and get new ones, so a
     * different instance under the same tag is removed before this one is added. The outgoing
     * fragment is hidden rather than removed, so its state stays alive.
     */
    private void goGeneral(WeipaiFragment fragment) {
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment inFmFragment = fm.findFragmentByTag(makeWeipaiFragmentTag(fragment));

            if (inFmFragment == null) {
                ft.add(R.id.homefragment, fragment, makeWeipaiFragmentTag(fragment));
            } else if (inFmFragment != fragment) {
                ft.remove(inFmFragment);
                ft.add(R.id.homefragment, fragment, makeWeipaiFragmentTag(fragment));
            }

            ft.addToBackStack(null);
            if (curFragment != null) {
                ft.hide(curFragment);
            }
            ft.show(fragment);
            ft.commit();
            // The field is updated at once, although the commit runs asynchronously. Later
            // switches compare against this reference, not against the manager's state.
            curFragment = fragment;
        }
    }

    /**
     * The tag is the fragment's simple class name, so there is one tag per fragment type; any
     * other WeipaiFragment gets "none".
     */
    private String makeWeipaiFragmentTag(WeipaiFragment fragment) {
        String tag = "none";
        if (fragment instanceof SettingFragment) {
            tag = SettingFragment.class.getSimpleName();
        } else if (fragment instanceof PhotoMapFragment) {
            tag = PhotoMapFragment.class.getSimpleName();
        } else if (fragment instanceof RecommendFragment) {
            tag = RecommendFragment.class.getSimpleName();
        } else if (fragment instanceof IndividualCenterFragment) {
            tag = IndividualCenterFragment.class.getSimpleName();
        } else if (fragment instanceof InboxFragment) {
            tag = InboxFragment.class.getSimpleName();
        }
        return tag;
    }

    /**
     * Two presses less than 2000 ms apart close the activity. For example, a press at t=10000
     * shows the toast, a press at 11500 finishes (1500 < 2000), and a press at 12600 after a toast
     * at 10000 would toast again.
     */
    @Override
    public void onBackPressed() {
        long cur = new Date().getTime();
        if (cur - lastBackTime < 2000) {
            finish();
            overridePendingTransition(0, R.anim.push_right_out);
        } else {
            showToast(getString(R.string.click_more));
            lastBackTime = cur;
        }
    }

    /**
     * Only RESULT_OK results are handled. A successful login copies the account extras into
     * ConfigUtils, so the uid is non-empty and later tab taps skip the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_LOGIN:
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    ConfigUtils config = ConfigUtils.getInstance();
                    config.setUname(bundle.getString("username"));
                    config.setUid(bundle.getString("uid"));
                    config.setBduss(bundle.getString("bduss"));
                    config.setPtoken(bundle.getString("ptoken"));
                    config.setStoken(bundle.getString("stoken"));
                }
                break;
            case REQUEST_TAKEPHOTO:
                // If the path was lost or the camera wrote no file, nothing is opened and the
                // method returns at once.
                if (StringUtils.isEmpty(currentPhotoPath)
                        || !FileUtils.fileExist(currentPhotoPath)) {
                    return;
                }
                // Hands the captured image path to the screen that creates an event from it.
                Intent intent = new Intent(HomeActivity.this, CommitEventActivity.class);
                intent.putExtra("path", currentPhotoPath);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        writeLogMsgToFile("ConfigurationChanged: \n");
        super.onConfigurationChanged(config);
    }

    protected void showToast(String msg) {
        WeipaiToast.showToast(msg);
    }

    /**
     * A full-screen popup offering camera, album or cancel. It is focusable and outside-touchable
     * and has an empty drawable background, so touches outside it and the back key dismiss it.
     */
    private class PhotoPopupWindow extends PopupWindow {

        public PhotoPopupWindow(Context mContext) {
            View view = View.inflate(mContext, R.layout.photo_popup_window, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout popupLinearLayout = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            popupLinearLayout.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));
            setWidth(LinearLayout.LayoutParams.FILL_PARENT);
            setHeight(LinearLayout.LayoutParams.FILL_PARENT);
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            update();

            Button takePhotoNow = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button pickPhotoNow = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button cancalNow = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            // Tapping the dimmed area around the buttons closes the popup.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            takePhotoNow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    takePhoto();
                    dismiss();
                }
            });
            pickPhotoNow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent;
                    // Which screen opens depends on the static SelectedItemData.itemIndex: 0 opens
                    // PickAlbumActivity, and any other value opens PublishedActivity.
                    if (SelectedItemData.itemIndex == 0) {
                        intent = new Intent(HomeActivity.this, PickAlbumActivity.class);
                    } else {
                        intent = new Intent(HomeActivity.this, PublishedActivity.class);
                    }
                    startActivity(intent);
                    dismiss();
                }
            });

            cancalNow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

        }

    }

    /**
     * Creates the target file first and records its path before launching the camera, so
     * onActivityResult can find the image. EXTRA_OUTPUT tells the camera app to write the full
     * image to that file. If the file cannot be created, a toast is shown and no camera is
     * started.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File imageFile = FileUtils.createImageFile();
            currentPhotoPath = imageFile.getAbsolutePath();
            if (currentPhotoPath == null) {
                showToast(getString(R.string.err_file_create_fail));
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKEPHOTO);
                overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.err_file_create_fail));
        }
    }

    /**
     * The photo tab has no fragment of its own, so coming back while it is selected, or after a
     * login started from a tab, reverts the tab bar to its earlier selection.
     */
    @Override
    protected void onResume() {
        if (tab.getCurrentTab() == WeipaiTab.TAKE || needBack) {
            needBack = false;
            tab.backOldSelect();
        }
        locSearcher.onResume();
        StatService.onResume(HomeActivity.this);
        super.onResume();
    }

    /**
     * Pairs with the locSearcher.onResume call in onResume.
     */
    @Override
    protected void onStop() {
        locSearcher.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        StatService.onPause(HomeActivity.this);
        super.onPause();
    }

    /**
     * Undoes onCreate's registration and releases the static reference only if no newer instance
     * has replaced it.
     */
    @Override
    protected void onDestroy() {
        writeLogMsgToFile("HomeActivity onDestroy");
        locSearcher.onStop();
        unregisterReceiver(mReceiver);
        if (mHomeActivity == this) {
            mHomeActivity = null;
        }
        super.onDestroy();
    }

    private void writeLogMsgToFile(String log) {
    }

    private static final boolean ENABLE_LOG_FILE = false;
}

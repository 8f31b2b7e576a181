/*
 * Sets up the image loader and the crash handler when the process starts, and keeps values shared
 * between screens in plain fields. Other classes reach it through the static getAppContext. The
 * instance is stored in the constructor, so it already exists before onCreate runs. Only picId is
 * volatile; the other fields are read and written with no locking.
 */
package com.baidu.weipai;

import android.app.Application;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the state shared by all screens (city, last location, version, the id
 * of the last uploaded picture).
 */
public class AppContext extends Application {
    private static final String TAG = "weipai";
    private static AppContext instance;

    private String city;
    private LatLng locData;
    private int appVersion;
    private String appVersionName;
    /**
     * Volatile, so a value written on one thread is seen by reads on other threads.
     */
    private volatile String picId;
    private String picToUpload;

    public AppContext() {
        // set here, not in onCreate: ConfigUtils and BaseInfoLoader capture it in static initialisers
        instance = this;
    }

    /**
     * Returns null if called before the framework has constructed the application object.
     */
    public static AppContext getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These options apply to every displayImage call that passes no options of its own, so
        // such images are cached both in memory and on disc.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
        // AppCrashHandler stores the default handler that is in place when it is first created,
        // and forwards each crash to it.
        Thread.setDefaultUncaughtExceptionHandler(AppCrashHandler.getInstance());
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * A density of 1.0 is the baseline; any higher value, such as 1.5 or 2.0, counts as high
     * resolution.
     */
    public boolean isHighResolutionDevice() {
        return getResources().getDisplayMetrics().density > 1.0f;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public LatLng getLocData() {
        return locData;
    }

    public void setLocData(LatLng locData) {
        this.locData = locData;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getPicId() {
        return picId;
    }

    public void setPicId(String picId) {
        this.picId = picId;
    }

    public void setPicToUpload(String fileName) {
        this.picToUpload = fileName;
    }
}

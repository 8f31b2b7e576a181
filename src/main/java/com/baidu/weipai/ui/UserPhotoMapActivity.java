/*
 * Shows one user's photos on the map, with the user id and name taken from the launching intent.
 * Each resume either re-clusters photos already held or, when there are none, requests them
 * through MyPhotoLoader. Responses and re-clustering run as low-priority Dispatcher jobs under
 * LOAD_DATA_JOB_TAG, and no new job is submitted while one with that tag is still registered.
 * userPhotoLoader also marks a request in flight: it is set when a request starts and cleared on
 * success, finish or failure. On the first display the map animates to the first photo group.
 */
package com.baidu.weipai.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.MyPhotoLoader;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.threadutil.Dispatcher;
import com.baidu.weipai.threadutil.Job;
import com.baidu.weipai.utils.StringUtils;

import java.util.List;

public class UserPhotoMapActivity extends PhotoMapActivity {
    /**
     * Turns false after the first showPhotos call that passes its guards, so the map is centered
     * only once.
     */
    private boolean first = true;
    private TextView topTitleView;
    /**
     * True when the shown user is the signed-in user; it adds is_self to the request and picks the
     * own-photos title.
     */
    private boolean self = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initViews, which compares currentUid with the configured uid.
        currentUid = getIntent().getStringExtra("user_id");
        currentUname = getIntent().getStringExtra("user_name");
        setContentView(R.layout.activity_user_photo_map);
        initViews();
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        StatService.onResume(this);
    }

    /**
     * Starts a request only for a non-empty uid, when no request is pending and the map exists;
     * otherwise the call does nothing.
     */
    private void loadUserPhotos(String uid, String uname) {
        if (!StringUtils.isEmpty(uid)) {
            if (userPhotoLoader == null && mBaiduMap != null) {
                userPhotoLoader = new MyPhotoLoader();
                userPhotoLoader.addLoaderListener(this);
                // Each request gets a new loadTime stamp, carried on the loader and passed on to
                // parsing, so results can be tied to their request.
                loadTime++;
                userPhotoLoader.loadTime = loadTime;
                userPhotoLoader.clearArgs();
                userPhotoLoader.addArg("user_id", uid);
                userPhotoLoader.addArg("mode", "1");
                // Sent as "2147483647", the value of Integer.MAX_VALUE.
                userPhotoLoader.addArg("count", Integer.MAX_VALUE + "");
                // Sends the integer part of the current zoom: a zoom of 15.7 sends "15".
                userPhotoLoader.addArg("level", String.valueOf((int) mBaiduMap.getMapStatus().zoom));
                if (self) {
                    userPhotoLoader.addArg("is_self", "1");
                }
                userPhotoLoader.load();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        View v = findViewById(R.id.titleLeft);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topTitleView = (TextView) findViewById(R.id.title);
        // A null uid falls to the else branch and never counts as the signed-in user.
        if (currentUid != null && currentUid.equals(ConfigUtils.getInstance().getUid())) {
            self = true;
            topTitleView.setText(getString(R.string.user_self_photo_title_text));
        } else {
            topTitleView.setText(currentUname
                    + getString(R.string.user_photo_title_suffix_text));
        }
    }

    @Override
    protected void loadData() {

        if (photos != null && photos.size() > 0) {
            // While a job with this tag is still registered, this resume submits nothing.
            if (Dispatcher.getInstance().getJobWithTag(LOAD_DATA_JOB_TAG) == null) {
                Dispatcher.getInstance().submitJobWithTag(LOAD_DATA_JOB_TAG, new Job() {
                    @Override
                    public int getPriority() {
                        return PRIORITY_LOW;
                    }

                    @Override
                    public String getName() {
                        return "handle photos";
                    }

                    @Override
                    public void doWork() {
                        // Through the override below, the type argument is ignored and the photos
                        // are clustered.
                        handlePhotos(photos, loadTime, 1);
                    }
                });
            }
        } else {
            loadUserPhotos(currentUid, currentUname);
        }

    }


    @Override
    protected void showPhotos(List<AreaPhoto> areaPhotos, int loadTime) {
        // Nothing is drawn while paused, after destruction or before the map exists, and first
        // stays true in that case.
        if (paused || destoried || mBaiduMap == null) {
            return;
        }
        // Existing markers are cleared so each call draws the full set rather than adding to it.
        photoOverlay.clear();
        super.showPhotos(areaPhotos, loadTime);
        if (first) {
            first = false;
            if (areaPhotos != null && areaPhotos.size() > 0) {
                AreaPhoto ap = areaPhotos.get(0);
                MapStatus ms = new MapStatus.Builder().target(
                        new LatLng(ap.getCurrentPhoto().getY(), ap.getCurrentPhoto().getX())).build();
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(ms));
            }

        }
    }

    @Override
    public void onSuccess(InfoLoader loader, final String response) {
        final MyPhotoLoader photoLoader = (MyPhotoLoader) loader;
        final int time = photoLoader.loadTime;
        // If a job is already registered under the tag, this response is dropped.
        if (Dispatcher.getInstance().getJobWithTag(LOAD_DATA_JOB_TAG) == null) {
            Dispatcher.getInstance().submitJobWithTag(LOAD_DATA_JOB_TAG, new Job() {
                @Override
                public int getPriority() {
                    return PRIORITY_LOW;
                }

                @Override
                public String getName() {
                    return "thumb load job";
                }

                @Override
                public void doWork() {
                    doImageParseWork(response, time, 1);
                    // Clears the pending marker after parsing, so a later resume can request
                    // again.
                    userPhotoLoader = null;
                }
            });
        }
    }

    @Override
    public void onFinishLoad(InfoLoader loader) {
        super.onFinishLoad(loader);
        // Allows the next loadUserPhotos call to start a request.
        userPhotoLoader = null;
    }

    @Override
    public void onFailure(InfoLoader loader, String msg) {
        super.onFailure(loader, msg);
        userPhotoLoader = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the one from the title's left button.
        overridePendingTransition(R.anim.pin_stick,R.anim.slide_out_left_to_right);
    }

    @Override
    protected void handlePhotos(List<Photo> photos,int loadTime,int type) {
        clusterPhotos(photos,loadTime);
    }
}

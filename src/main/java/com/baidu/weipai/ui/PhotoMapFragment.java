/*
 * Shows a Baidu map with photo markers grouped by area for the part of the map on screen. When a
 * map move finishes, loadPhotos turns the screen corners into longitude and latitude bounds. If
 * those bounds differ from the last request, it sends them through a new PhotoGridRedisLoader.
 * onSuccess keeps only the newest loader's reply and starts a LoadPhotosTask, which parses the
 * JSON, sorts photos into grid cells over the requested bounds, fetches one thumbnail per cell and
 * adds markers through the overlay one by one. A location broadcast, registered from onResume to
 * onPause, moves the location dot and centers the map on the first fix. The search button opens
 * LocationSearchActivity, and its result pans the map there and places one search marker.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.api.LocSearchApi;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.PhotoGridRedisLoader;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.LoadPhotoParam;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.widget.WeipaiFragment;
import com.baidu.weipai.widget.WeipaiToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoMapFragment extends WeipaiFragment implements
        View.OnClickListener, LoaderListener {

    private static final String TAG = PhotoMapFragment.class.getSimpleName();
    private static final int REFRESH_UI = 0;
    private static final int MAP_VIEW_DEFAULT_ZOOM_LEVEL = 13;
    public static final int LOCATION_SEARCH_REQUEST = 2222;
    public static final String CUR_LOCATION_CITY = "location_city_name";
    public static final String SEARCH_LOCATION_CITY = "location_search_in_city_name";
    public static final String SEARCH_LOCATION_INFO = "location_search_in_city_info";
    public static final String SEARCH_LOCATION_GEO_POINT = "location_search_geo_point";

    private PhotoGridRedisLoader photoLoader;
    private Activity attachedActivity;
    private LoadPhotoParam loadPhotoParam;

    // UI elements
    private PhotoOverlay photoOverlay;
    private MapView mapView = null;
    private BaiduMap mBaiduMap = null;
    private Marker searchMarker = null;
    private ImageButton locBtn;
    private ImageButton locSearchBtn;
    private Button zoomInBtn;
    private Button zoomOutBtn;
    private View outofMapBtn;
    /**
     * True from onCreate until the first location broadcast, so only the first fix recenters the
     * map; later fixes move just the location dot.
     */
    private boolean locTo = true;

    /**
     * Grid size used by putPhotoInBucket; clusterPhotos rewrites these three fields on each call
     * from the device resolution, so the initial values only hold until the first reply.
     */
    private int mPhotoAreaXNums = 4;
    private int mPhotoAreaYNums = 6;
    private int mAreaPhotoBucketSize = mPhotoAreaXNums * mPhotoAreaYNums;
    
    private LocSearchApi locSearcher;

    /**
     * Latest located position from the broadcast; stays null until a fix arrives, and the locate
     * button does nothing while it is null.
     */
    private LatLng locData;
    /**
     * City chosen in the last location search; when empty, the search button falls back to the
     * last located city.
     */
    private String searchInCity;

    /**
     * Sent as the count argument of each photo request.
     */
    private static final int VISIBLE_COUNT = 50;
    /**
     * Set in onDestroy and checked by loadPhotos, onSuccess and the empty-result toast.
     */
    private boolean destoried;
    private boolean isHidden;
    /**
     * Static, so the empty-result toast is shown at most once per process across all instances of
     * this fragment.
     */
    private static boolean tipShown = false;

    /**
     * Newest parse-and-display task; onSuccess cancels it before starting a replacement.
     */
    private LoadPhotosTask currentLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locTo = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initViews(ViewGroup container) {
        super.initViews(container);
        // Load root view from layout.
        body = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_photomap, container, false);

        initMapEngine();
        initMapControl();
        // Must run after initMapEngine, since the overlay is built on mBaiduMap; it stays null if
        // no activity is attached.
        initPhotoOverlay();

        locSearcher = new LocSearchApi(getActivity());
    }

    @Override
    public void onResume() {
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        super.onResume();
        // 获取到位置,未位置指针定位，相当于小蓝点
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocSearchApi.GET_LOCATION_DONE);
        // Registered on every resume and unregistered in onPause, so location updates only reach
        // this fragment while it is in the foreground.
        registerReceiver(mReceiver, intentFilter);

        mapView.onResume();
        locSearcher.onResume();

        // photoOverlay can be null when initViews ran without an attached activity.
        if (photoOverlay != null) {
            photoOverlay.resume();
        }
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        StatService.onPause(this);
        getActivity().unregisterReceiver(mReceiver);
        if (photoOverlay != null) {
            photoOverlay.pause();
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachedActivity = activity;
    }

    @Override
    public void onDetach() {
        attachedActivity = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        locSearcher.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Set first, so that loadPhotos, late replies and the empty-result toast stop after
        // destruction; a running task adds no more markers once cancelled.
        destoried = true;
        if (currentLoadTask != null) {
            currentLoadTask.cancel(false);
        }
        if (mapView != null) {
            mapView.onDestroy();
            mBaiduMap.setOnMapLoadedCallback(null);
        }
        locSearcher.onStop();
        super.onDestroy();
    }

    private void initMapEngine() {
        mapView = (MapView) this.findViewById(R.id.bmapView);
        // 删除默认控件
        mapView.showZoomControls(false);
        mBaiduMap = mapView.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setOnMapLoadedCallback(mapLoadedListener);
        mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);
        // Starts at zoom 13 with a 30-degree tilt; onActivityResult compares against the same zoom
        // level.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                .newMapStatus(new MapStatus.Builder().overlook(30)
                        .zoom(MAP_VIEW_DEFAULT_ZOOM_LEVEL).build()));
        // 设置指南针默认显示
        mBaiduMap.getUiSettings().setCompassEnabled(true);

    }

    private void initMapControl() {
        // 定位按钮
        locBtn = (ImageButton) this.findViewById(R.id.btn_loc);
        locBtn.setOnClickListener(this);
        // 搜索按钮
        locSearchBtn = (ImageButton) this.findViewById(R.id.btn_loc_search);
        locSearchBtn.setOnClickListener(this);

        zoomInBtn = (Button) this.findViewById(R.id.zoomInMap2);
        zoomInBtn.setOnClickListener(this);

        zoomOutBtn = (Button) this.findViewById(R.id.zoomOutMap2);
        zoomOutBtn.setOnClickListener(this);

        outofMapBtn = this.findViewById(R.id.btn_outofmap);
        outofMapBtn.setOnClickListener(this);

    }

    /**
     * The overlay needs a Context, so it is created only when the fragment is attached.
     */
    private void initPhotoOverlay() {
        if (getActivity() != null) {
            photoOverlay = new PhotoOverlay(mBaiduMap, getActivity());
        }
    }

    // method for interface View.OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_loc:
            if (locData != null) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                        .newLatLng(new LatLng(locData.latitude, locData.longitude)));
            }
            break;
        case R.id.zoomInMap2:
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            break;
        case R.id.zoomOutMap2:
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            break;
        case R.id.btn_loc_search:
            // Passes the city to search in: the last searched city, otherwise the last located
            // city, otherwise the default placeholder text.
            Intent intent = new Intent(attachedActivity,
                    LocationSearchActivity.class);
            String city = null;
            if (!TextUtils.isEmpty(searchInCity)) {
                city = searchInCity;
            } else {
            	city = AppContext.getAppContext().getCity();
            }
            if (TextUtils.isEmpty(searchInCity)) {
                if (!TextUtils.isEmpty(ConfigUtils.getInstance()
                        .getLastLocCity())) {
                    city = ConfigUtils.getInstance().getLastLocCity();
                } else {
                    city = AppContext.getAppContext().getString(
                            R.string.set_location_default_text);
                }
            }
            intent.putExtra(CUR_LOCATION_CITY, city);
            startActivityForResult(intent, LOCATION_SEARCH_REQUEST);
            break;
        case R.id.btn_outofmap:
            // The host activity must be a HomeActivity, otherwise this cast throws
            // ClassCastException.
            HomeActivity home = (HomeActivity) getActivity();
            home.getOutofMapMode();
            break;
        }
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocSearchApi.GET_LOCATION_DONE)) {
                // 获取位置的经纬度
                String city = intent.getStringExtra(LocSearchApi.GET_CITY_RES);
                // The city is stored both in the app context and in the persisted config, so the
                // search button can fall back to it later.
                AppContext.getAppContext().setCity(city);
                ConfigUtils.getInstance().setLastLocCity(city);
                // Missing latitude or longitude extras default to 0.
                locData = new LatLng(
                        intent.getDoubleExtra(LocSearchApi.GET_LATITUDE_RES, 0), intent
                                .getDoubleExtra(LocSearchApi.GET_LONGITUDE_RES, 0));
                AppContext.getAppContext().setLocData(locData);
                // 定位精度
                float radius = intent.getFloatExtra(LocSearchApi.GET_ACCURACY_RES, 0);
                LatLng gp = new LatLng(locData.latitude, locData.longitude);

                ConfigUtils.getInstance().setLastLoc(gp);

                // This local MyLocationData shadows the locData field, which keeps the LatLng set
                // above; the direction is a fixed 100 degrees rather than a measured heading.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(radius)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(gp.latitude).longitude(gp.longitude).build();
                mBaiduMap.setMyLocationData(locData);
                // Clearing locTo after the first pan stops later fixes from pulling the map away
                // while the user is browsing.
                if (locTo) {
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(gp));
                    locTo = false;
                }
            }
        }
    };

     @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
            case LOCATION_SEARCH_REQUEST:
                searchInCity = data.getStringExtra(SEARCH_LOCATION_CITY);
                data.getStringExtra(SEARCH_LOCATION_INFO);
                String geoPoint = data.getStringExtra(SEARCH_LOCATION_GEO_POINT);
                if (!TextUtils.isEmpty(geoPoint)) {
                    // SEARCH_LOCATION_GEO_POINT carries "latitude,longitude"; the first part
                    // becomes the latitude and the second the longitude.
                    final String latitude = geoPoint.split(",")[0];
                    final String longtitude = geoPoint.split(",")[1];
                    final LatLng gp = new LatLng(Double.valueOf(latitude),
                            Double.valueOf(longtitude));
                    // Removing the previous marker first keeps at most one search marker on the
                    // map.
                    if (searchMarker != null) {
                        searchMarker.remove();
                        searchMarker = null;
                    }
                    final OverlayOptions searchOverlay = new MarkerOptions().position(gp)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map))
                            .zIndex(9);
                    // Posted to the handler so the map animation and marker run on the main thread
                    // after result handling returns.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Zooms back to the default level when the current zoom differs from
                            // it; for example, at zoom 15 the map moves to the point at zoom 13,
                            // while at zoom 13 it only pans.
                            if (Math.abs(mBaiduMap.getMapStatus().zoom
                                    - MAP_VIEW_DEFAULT_ZOOM_LEVEL) > 0.001) {
                                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(gp,
                                        MAP_VIEW_DEFAULT_ZOOM_LEVEL));
                            } else {
                                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(gp));
                            }

                            searchMarker = (Marker) mBaiduMap.addOverlay(searchOverlay);
                        }

                    });

                }
                break;
            }
        }
    }

    /**
     * Maps a photo to one cell of the mPhotoAreaXNums by mPhotoAreaYNums grid over the bounds its
     * reply was requested for, with X as longitude and Y as latitude. Cells are stored row by row,
     * so index = xIndex + yIndex * mPhotoAreaXNums. Example with bounds 0..4 by 0..6 and a 4 x 6
     * grid: deltaX = 1 and deltaY = 1, so a photo at (2.5, 3.2) lands in cell 2 + 3 * 4 = 14.
     */
    private void putPhotoInBucket(ArrayList<AreaPhoto> areaPhotoBucket, Photo photo, LoadPhotoParam param) {
        double minX = param.getMinX();
        double minY = param.getMinY();
        double maxX = param.getMaxX();
        double maxY = param.getMaxY();
        double deltaX = Math.abs(minX - maxX) / mPhotoAreaXNums;
        double deltaY = Math.abs(minY - maxY) / mPhotoAreaYNums;

        // Strict comparisons drop a photo exactly on minX or minY; a photo at maxX gets xIndex 4
        // on a 4-wide grid and is dropped by the range check. If the bounds have zero width, the
        // division yields infinity, the cast gives Integer.MAX_VALUE and the photo is dropped too.
        if (photo.getX() > minX && photo.getY() > minY) {
            int xIndex = (int) (Math.abs(photo.getX() - minX) / deltaX);
            int yIndex = (int) (Math.abs(photo.getY() - minY) / deltaY);
            if (xIndex < mPhotoAreaXNums && yIndex < mPhotoAreaYNums) {
                areaPhotoBucket.get(xIndex + yIndex * mPhotoAreaXNums).addPhoto(photo);
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns one AreaPhoto per cell, empty
     * cells included, in row-major order.
     */
    private ArrayList<AreaPhoto> clusterPhotos(List<Photo> photos, LoadPhotoParam param) {

        if (photos == null || photos.size() == 0) {
            return null;
        }
        // init area photo bucket;
        // increase cell number on resolution > 1.0
        if (AppContext.getAppContext().isHighResolutionDevice()) {
            mPhotoAreaXNums = 6;
            mPhotoAreaYNums = 8;
            mAreaPhotoBucketSize = mPhotoAreaXNums * mPhotoAreaYNums;
        } else {
            mPhotoAreaXNums = 4;
            mPhotoAreaYNums = 6;
            mAreaPhotoBucketSize = mPhotoAreaXNums * mPhotoAreaYNums;
        }
        ArrayList<AreaPhoto> areaPhotoBucket = new ArrayList<AreaPhoto>(mAreaPhotoBucketSize);
        for (int i = 0; i < mAreaPhotoBucketSize; i++) {
            areaPhotoBucket.add(new AreaPhoto());
        }

        for (Photo photo : photos) {
            putPhotoInBucket(areaPhotoBucket, photo, param);
        }

        return areaPhotoBucket;
    }

    /**
     * Runs the parse, clustering and thumbnail download off the main thread. Markers are added on
     * the main thread as each cell is published.
     */
    private class LoadPhotosTask extends AsyncTask<String, AreaPhoto, Void> {

        // The bounds of the request this reply answers, taken as the reply arrives, so that a pan
        // during the clustering does not change them.
        private final LoadPhotoParam param = loadPhotoParam;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before parsing, so old markers are gone before the new
            // reply's markers are added.
            photoOverlay.clear();
        }

        @Override
        protected Void doInBackground(String... response) {

            List<Photo> photos = doImageParseWork(response[0]);
            ArrayList<AreaPhoto> areaPhotoBucket = clusterPhotos(photos, param);
            if (areaPhotoBucket != null) {
                for (AreaPhoto ap : areaPhotoBucket) {
                    if (ap != null) {
                        // Blocks on the network when the thumbnail is not in memory cache; the
                        // cell is published whenever its current photo is set.
                        loadIcon(ap);
                        if (ap.getCurrentPhoto() != null) {
                            publishProgress(ap);
                        }
                    }
                }
            }
            return null;
        };

        @Override
        protected void onProgressUpdate(AreaPhoto... values) {
            super.onProgressUpdate(values);
            if (!isCancelled()) {
                photoOverlay.addAreaPhoto(values[0]);
            }
        };
    }

    /**
     * Places the compass once the map has loaded.
     */
    BaiduMap.OnMapLoadedCallback mapLoadedListener = new BaiduMap.OnMapLoadedCallback() {

        @Override
        public void onMapLoaded() {

            mBaiduMap.getUiSettings().setCompassPosition(
                    new Point((int) getResources().getDimension(R.dimen.map_view_compass_margin_left),
                            (int) getResources()
                                    .getDimension(R.dimen.map_view_compass_margin_top)));

        }
    };

    /**
     * Each finished pan, zoom or tilt triggers loadPhotos; loadPhotos is not called from anywhere
     * else.
     */
    BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus status) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {
            Log.d(TAG, "onMapStatusChangeFinish");
            loadPhotos();
        }

        @Override
        public void onMapStatusChange(MapStatus status) {

        }

    };

    /**
     * icon
     * @param areaPhoto
     */
    private AreaPhoto loadIcon(AreaPhoto areaPhoto) {
        if (areaPhoto.getCurrentPhoto() != null) {
            try {
                String uri = areaPhoto.getCurrentPhoto().getPath80();
                Bitmap bitmap = null;
                bitmap = ImageLoader.getInstance().getMemoryCache().get(uri);
                if (bitmap == null) {
                    bitmap = NetUtils.getHttpPressedBitmapStream(uri);
                    if (bitmap != null) {
                        ImageLoader.getInstance().getMemoryCache().put(uri, bitmap);
                        
                        areaPhoto.setIcon(bitmap);
                    }

                } else {
                    areaPhoto.setIcon(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (areaPhoto.getIcon() != null) {
                areaPhoto.setIcon(drawTextToBitmap(areaPhoto.getIcon(), areaPhoto.getCount()));
                return areaPhoto;
            }
        }
        return null;
    }

    /**
     * icon
     * @param areaPhotos
     */
    private List<AreaPhoto> loadIcons(List<AreaPhoto> areaPhotos) {
        Log.d(TAG, "start loadIcons");
        if (areaPhotos == null || areaPhotos.size() == 0) {
            return null;
        }

        for (AreaPhoto ap : areaPhotos) {
            Bitmap bitmap = null;
            try {
                if (ap.getCurrentPhoto() == null) {
                    continue;
                }
                String uri = ap.getCurrentPhoto().getPath80();
                bitmap = ImageLoader.getInstance().getMemoryCache().get(uri);

                if (bitmap == null) {
                    bitmap = NetUtils.getHttpPressedBitmapStream(uri);
                    if (bitmap != null) {
                        ImageLoader.getInstance().getMemoryCache().put(uri, bitmap);
                        
                        ap.setIcon(bitmap);
                    }

                } else {
                    ap.setIcon(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }
            if (ap.getIcon() != null && ap.getCount() > 1) {
                ap.setIcon(drawTextToBitmap(ap.getIcon(), ap.getCount()));
            }
        }
        Log.d(TAG, "finish loadIcons");

        return areaPhotos;

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, loadPhotos does nothing; showing the fragment again does not reload by
        // itself, so the next map status change does.
        isHidden = hidden;
    }

    private void loadPhotos() {

        if (!destoried && !isHidden && mBaiduMap != null
                && mBaiduMap.getProjection() != null) {
            // The view's corners are converted to map coordinates. min and max then order the
            // bounds whatever the map's orientation, so minX is always the smaller longitude.
            LatLng leftTopGeo = mBaiduMap.getProjection().fromScreenLocation(
                    new Point(mapView.getLeft(), mapView.getTop()));
            LatLng rightBottomGeo = mBaiduMap.getProjection().fromScreenLocation(
                    new Point(mapView.getRight(), mapView.getBottom()));

            if (rightBottomGeo != null && leftTopGeo != null) {
                LoadPhotoParam requestParam = new LoadPhotoParam(Math.min(leftTopGeo.longitude,
                        rightBottomGeo.longitude), Math.max(leftTopGeo.longitude,
                        rightBottomGeo.longitude), Math.min(rightBottomGeo.latitude,
                        leftTopGeo.latitude), Math.max(rightBottomGeo.latitude, leftTopGeo.latitude),
                        VISIBLE_COUNT, mBaiduMap.getMapStatus().zoom);
                // A status change that leaves the same bounds and zoom sends no request.
                // loadPhotoParam is updated before loading, so a failed request for the same view
                // is not retried until the view changes.
                if (!requestParam.equals(loadPhotoParam)) {
                    loadPhotoParam = requestParam;

                    // A new loader per request lets onSuccess tell the newest reply apart by
                    // identity.
                    photoLoader = new PhotoGridRedisLoader();
                    photoLoader.addLoaderListener(this);
                    photoLoader.clearArgs();
                    photoLoader.addArg("minX", String.valueOf(loadPhotoParam.getMinX()));
                    photoLoader.addArg("maxX", String.valueOf(loadPhotoParam.getMaxX()));
                    photoLoader.addArg("minY", String.valueOf(loadPhotoParam.getMinY()));
                    photoLoader.addArg("maxY", String.valueOf(loadPhotoParam.getMaxY()));
                    photoLoader.addArg("count", String.valueOf(loadPhotoParam.getCount()));
                    // round level, ( a,b]
                    if (AppContext.getAppContext().isHighResolutionDevice()) {
                        // The level sent is the zoom minus one, truncated; for example, zoom 13.7
                        // gives (int) 12.7 = 12.
                        photoLoader.addArg("level",
                                String.valueOf((int) (loadPhotoParam.getLevel() - 1.0)));
                    } else {
                        photoLoader.addArg("level",
                                String.valueOf((int) (loadPhotoParam.getLevel() - 1.0)));
                    }

                    photoLoader.load();
                    Log.d(TAG, "loadPhotos loadPhotoParam: " + loadPhotoParam.toString());
                }
            }
        }

    }

    private void showPhotos(List<AreaPhoto> areaPhotos) {
        Log.d(TAG, "showPhotos");
        // An empty or null list returns early, so the markers already shown stay on the map.
        if (areaPhotos == null || areaPhotos.size() == 0) {
            return;
        }
        photoOverlay.clear();
        photoOverlay.addAreaPhotos(areaPhotos);
    }

    /**
     * Runs on the thread that created the fragment; it handles REFRESH_UI messages carrying a List
     * of AreaPhoto and also runs the Runnables posted by onActivityResult and doImageParseWork.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH_UI:
                showPhotos((List<AreaPhoto>) msg.obj);
                break;
            }
        }
    };

    // Photo Loader Listener
    @Override
    public void onSuccess(InfoLoader loader, String response) {
        if (loader instanceof PhotoGridRedisLoader) {
            PhotoGridRedisLoader photoGridLoader = (PhotoGridRedisLoader) loader;
            Log.d(TAG, " onSuccess");
            // A reply to an older request is dropped, as the latest request's reply replaces it;
            // so is any reply after onDestroy.
            if (photoGridLoader != photoLoader || destoried) {
                return;
            }
            // cancel current task
            if (currentLoadTask == null) {
                currentLoadTask = new LoadPhotosTask();
            } else {
                // cancel(false) does not interrupt a running doInBackground, and a progress call
                // it posted before the cancel is still delivered; onProgressUpdate drops those, so
                // the older task stops adding markers once the newer one replaces it.
                currentLoadTask.cancel(false);
                currentLoadTask = new LoadPhotosTask();
            }
            currentLoadTask.execute(response);

        }

    }

    @Override
    public void onStartLoad(InfoLoader loader) {
    }

    @Override
    public void onFinishLoad(InfoLoader loader) {
        if (loader instanceof PhotoGridRedisLoader) {
            PhotoGridRedisLoader photoGridLoader = (PhotoGridRedisLoader) loader;
            Log.d(TAG, " onFinishLoad loadTime: " + photoGridLoader.loadTime);
        }
    }

    @Override
    public void onFailure(InfoLoader loader, String msg) {
        // Failures are only logged; the markers from the previous reply stay visible.
        if (loader instanceof PhotoGridRedisLoader) {
            PhotoGridRedisLoader photoGridLoader = (PhotoGridRedisLoader) loader;
            Log.d(TAG, " onFailure loadTime: " + photoGridLoader.loadTime);
        }
    }

    @Override
    protected void showToast(String msg) {
        WeipaiToast.showToast(msg);
    }

    /**
     * Draws a red dot of radius 10 at the top left with white text over it, on a mutable copy, so
     * the bitmap passed in is left untouched.
     */
    public static Bitmap drawTextToBitmap(Bitmap bitmap, String text) {

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 0, 0));
        paint.setStrokeWidth(12);
        canvas.drawCircle(10, 10, 10, paint);

        paint.setColor(Color.WHITE);
        canvas.drawText(text, 5, 15, paint);

        return bitmap;
    }

    /**
     * Count-badge variant used by loadIcon and loadIcons; the drawing is done by ImageUtils.
     */
    public static Bitmap drawTextToBitmap(Bitmap bitmap, int count) {
        return ImageUtils.drawTextToBitmap(bitmap, count);
    }

    /**
     * Expects a JSON object with error_no and a photos array whose entries give event_id, path,
     * small_path, loc_x and loc_y. A nonzero error_no returns null at once, without the toast. A
     * parse exception keeps the photos read before it. Missing coordinates default to 0.
     */
    private List<Photo> doImageParseWork(String response) {
        Log.d(TAG, "doImageParseWork");
        List<Photo> photos = new LinkedList<Photo>();
        try {
            JSONObject info = new JSONObject(response);
            int errNo = info.getInt("error_no");
            if (errNo != 0) {
                Log.d(TAG, "doImageParseWork with Error errNo: " + errNo);
                return null;
            }

            JSONArray array = info.getJSONArray("photos");
            if (array == null) {
                return null;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                Photo p = new Photo();
                p.setId(obj.optInt("event_id", 0));
                String path = obj.optString("path", "");
                if (!TextUtils.isEmpty(path)) {
                    // Only the first occurrence of the pattern in the path is replaced.
                    path = path.replaceFirst("323_pspic_", "pspic_");
                }
                p.setPath(path);
                p.setPath80(obj.optString("small_path", ""));
                p.setX(obj.optDouble("loc_x", 0));
                p.setY(obj.optDouble("loc_y", 0));
                photos.add(p);
            }
        } catch (Exception e) {
            Log.d(TAG, "doImageParseWork with exception : " + e.toString() + " response: " + response);
            e.printStackTrace();
        }

        // An empty result shows the drag-the-map hint once, posted to the main thread, and returns
        // null so clusterPhotos yields no cells.
        int size = photos.size();
        if (size == 0) {
            if (!tipShown && !destoried) {
                tipShown = true;
                handler.post(new Runnable() {
                    public void run() {
                        showToast(getString(R.string.note_user_move_or_drag_mapview_text));
                    }
                });
            }
            photos = null;
        }
        return photos;
    }
}

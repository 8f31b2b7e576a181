/*
 * Shows a user's photos on a Baidu map as clustered thumbnails, leaving loading and photo handling
 * to subclasses. Each map load or finished pan or zoom calls the subclass's loadData, and
 * doImageParseWork parses a response into the shared photos list before passing it to
 * handlePhotos. clusterPhotos groups nearby photos into AreaPhoto entries, loadIcons fetches and
 * badges one thumbnail per area, and a REFRESH_UI message carries the result to the handler's
 * thread, where showPhotos adds it to photoOverlay. Each pass carries a loadTime value, and
 * results from a pass older than the loadTime field are dropped.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.MyPhotoLoader;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 抽象父类，显示用户在某城市的所有照片，或者是用户在某一范围的照片
 * 
 */
public abstract class PhotoMapActivity extends Activity implements
		Handler.Callback, OnClickListener, LoaderListener {

	private static final String TAG = PhotoMapActivity.class.getSimpleName();

	protected static final int VISIBLE_COUNT = Integer.MAX_VALUE;
	protected static final String LOAD_DATA_JOB_TAG = "UserPhotoMapActivity_LoadData";
	protected final int REFRESH_UI = 0;
	/**
	 * Pixel span that noCrossDistance turns into the minimum ground distance between cluster
	 * centres.
	 */
	private static final float PHOTO_PICTURE_PIXELS = 80;// 照片宽高
	private static final float DISTANCE_BASE_METERS = 20.0f;// 计算距离的基准米数

	private Button zoomInBtn;// 地图放大
	private Button zoomOutBtn;// 地图缩小
	protected MapView mapView = null;// 地图控件
	protected BaiduMap mBaiduMap = null;// 地图module接入点

	// 照片标点layout
	protected PhotoOverlay photoOverlay = null;

	/**
	 * Number of the newest load; a pass carrying a smaller loadTime stops in loadIcons and is
	 * ignored by showPhotos.
	 */
	protected int loadTime = 0;
	protected List<Photo> photos = new LinkedList<Photo>();

	protected String currentUid;
	protected String currentUname;

	/**
	 * Created with the activity on the main thread, so REFRESH_UI messages and posted runnables
	 * run there even when sent from a background thread.
	 */
	private Handler handler = new Handler(this);
	protected boolean paused;
	protected boolean destoried;
	protected boolean noRefresh = false;

	// 用其他类负责加载数据业务
	protected MyPhotoLoader userPhotoLoader;

	/**
	 * 地图加载成功后调用
	 */
	BaiduMap.OnMapLoadedCallback mapLoadedListener = new BaiduMap.OnMapLoadedCallback() {

		@Override
		public void onMapLoaded() {

			loadData();
		}
	};

	BaiduMap.OnMapStatusChangeListener mapStatusChangeListener = new BaiduMap.OnMapStatusChangeListener() {

		@Override
		public void onMapStatusChangeStart(MapStatus status) {
		}

		@Override
		public void onMapStatusChange(MapStatus status) {
		}

		@Override
		public void onMapStatusChangeFinish(MapStatus status) {
			// 触发 onMapLoaded 之后的加载
			Log.d(TAG, "onMapStatusChangeFinish then loadData()");
			loadData();
		}
	};

	/**
	 * ----------------------------------------------------------------------
	 * Activity lifecycle related
	 * ----------------------------------------------------------------------
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume dereferences mapView, so initViews, which finds bmapView in the layout, must
		// have run in onCreate after a layout with that view is set.
		mapView.onResume();
		if (photoOverlay != null) {
			photoOverlay.resume();
		}

		StatService.onResume(this);
		paused = false;
	}

	@Override
	protected void onPause() {
		paused = true;
		mapView.onPause();
		StatService.onPause(this);

		if (photoOverlay != null) {
			photoOverlay.pause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// activity 销毁时同时销毁地图控件
		destoried = true;
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * ----------------------------------------------------------------------
	 * Init Views
	 * ----------------------------------------------------------------------
	 */
	protected void initViews() {
		// views配置初始化
		initMapEngine(); // 地图初始化
		initMapControl(); // 地图缩放按钮初始化
		initPhotoOverlay();
	}

	private void initMapEngine() {
		// 地图初始化
		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.showZoomControls(false);
		mBaiduMap = mapView.getMap();

		// Both listeners end in loadData, so data reloads after the first map load and after every
		// finished pan or zoom.
		mBaiduMap.setOnMapLoadedCallback(mapLoadedListener);
		mBaiduMap.setOnMapStatusChangeListener(mapStatusChangeListener);

		// 启用指南针
		mBaiduMap.getUiSettings().setCompassEnabled(true);
	}

	private void initMapControl() {
		// 地图缩放按钮
		zoomInBtn = (Button) findViewById(R.id.zoomInMap2);
		zoomInBtn.setOnClickListener(this);
		zoomOutBtn = (Button) findViewById(R.id.zoomOutMap2);
		zoomOutBtn.setOnClickListener(this);
	}

	private void initPhotoOverlay() {
		if (photoOverlay == null) {
			photoOverlay = new PhotoOverlay(mBaiduMap, this);
		}
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zoomInMap2:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
			break;
		case R.id.zoomOutMap2:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
			break;
		}
	}

	/**
	 * 获取地图处理点间距离的参数
	 */
	protected float noCrossDistance() {

		float distance = DISTANCE_BASE_METERS;

		// Converts the 80-pixel gap into meters at the current zoom: metersToEquatorPixels gives
		// the pixels for 20 m, so if 20 m spans 10 px the result is 80 / 10 * 20 = 160 m. Returns
		// -1 when paused, destroyed or without a projection.
		if (!paused && !destoried && mapView != null
				&& mBaiduMap.getProjection() != null) {

			float ratio = mBaiduMap.getProjection().metersToEquatorPixels(
					distance);
			distance = PHOTO_PICTURE_PIXELS / ratio * distance;
		} else {
			distance = -1;
		}

		return distance;
	}

	/**
	 * ----------------------------------------------------------------------
	 * Load data and cluster on map background thread
	 * ----------------------------------------------------------------------
	 */
	protected void clusterPhotos(List<Photo> photos, int loadTime) {

		if (photos == null || photos.size() == 0) {
			return;
		}

		float f = noCrossDistance();
		if (f == -1) {
			// 无法计算距离参数
			return;
		}

		// 为照片分区，靠的比较近的在一个区
		List<AreaPhoto> areaPhotos = new LinkedList<AreaPhoto>();

		// Greedy, order-dependent grouping: each photo joins the first area whose current photo
		// lies closer than f meters, otherwise it starts a new area, so n photos cost up to n
		// times the area count distance checks.
		for (Photo p : photos) {

			boolean has = false;
			for (AreaPhoto ap : areaPhotos) {
				double distance = distanceByLngLat(ap.getCurrentPhoto().getX(),
						ap.getCurrentPhoto().getY(), p.getX(), p.getY());

				if (distance < f) {
					// 如果有一个照片距离当前点多少米以内就加入到一起
					ap.addPhoto(p);
					has = true;
					break;
				}
			}

			if (!has) {
				AreaPhoto ap = new AreaPhoto();
				ap.addPhoto(p);
				areaPhotos.add(ap);
			}
		}

		loadIcons(areaPhotos, loadTime);
	}

	/**
	 * 加载聚合后的图片
	 */
	protected void loadIcons(List<AreaPhoto> areaPhotos, int loadTime) {

		if (areaPhotos == null || areaPhotos.size() == 0) {
			return;
		}

		for (AreaPhoto ap : areaPhotos) {

			// Checked before every area so a superseded pass stops fetching icons and never posts
			// its result.
			if (loadTime < this.loadTime) {
				// 如果在加载了，但是老的数据还没有加载玩，新的数据来了
				return;
			}

			// 图片加载
			boolean is80Path = !StringUtils.isEmpty(ap.getCurrentPhoto()
					.getPath80())
					&& !ap.getCurrentPhoto().getPath80().equals("null");
			// Try getLoaderIcon from local caching first
			Bitmap bitmap;

			// The 80-pixel path is used unless it is empty or the literal string "null", falling
			// back to the 160 path.
			try {
				String uri = is80Path ? ap.getCurrentPhoto().getPath80() : ap
						.getCurrentPhoto().getPath160();
				// Memory cache first, then the network; a fetched bitmap is cached under its URI,
				// and an IOException skips this area without an icon.
				bitmap = ImageLoader.getInstance().getMemoryCache().get(uri);

				// Try getLoaderIcon from network stream after local getLoaderIcon failed
				if (bitmap == null) {
					bitmap = NetUtils.getHttpPressedBitmapStream(uri);
					if (bitmap != null) {
						ImageLoader.getInstance().getMemoryCache().put(uri, bitmap);
						ap.setIcon(bitmap);
					}
				} else {
					ap.setIcon(bitmap);
				}

			} catch (IOException e1) {
				e1.printStackTrace();
				continue;
			}

			// Areas whose thumbnail could not be fetched keep no icon and get no count badge.
			if (ap.getIcon() != null) {
				// 绘制照片个数
				ap.setIcon(drawTextToBitmap(ap.getIcon(), ap.getCount()));
			}
		}

		// loadTime travels in arg1 so handleMessage can pass it to showPhotos for the staleness
		// check.
		handler.sendMessage(handler.obtainMessage(REFRESH_UI, loadTime, 0,
				areaPhotos));
	}

	/**
	 * 显示照片
	 */
	protected void showPhotos(List<AreaPhoto> areaPhotos, int loadTime) {

		// Runs on the handler's thread; drops results from an older pass, empty lists, or calls
		// before the overlay exists.
		if (loadTime < this.loadTime || areaPhotos == null
				|| areaPhotos.size() == 0 || photoOverlay == null) {
			// 已经准备加载新数据
			return;
		}

		photoOverlay.addAreaPhotos(areaPhotos);
	}

	@Override
	public void onStartLoad(InfoLoader loader) {

	}

	@Override
	public void onFinishLoad(InfoLoader loader) {

	}

	@Override
	public abstract void onSuccess(InfoLoader loader, String response);

	@Override
	public void onFailure(InfoLoader loader, String error) {

	}

	protected void showToast(String info) {
		Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * 根据经纬度计算两点之间距离，单位为米
	 */
	protected static double distanceByLngLat(double lng1, double lat1,
			double lng2, double lat2) {
		// Haversine distance on a sphere of radius 6378137 m, rounded to four decimals; points one
		// degree of latitude apart on the same meridian give about 111319.49 m.
		double radLat1 = lat1 * Math.PI / 180.0;
		double radLat2 = lat2 * Math.PI / 180.0;
		double a = radLat1 - radLat2;
		double b = lng1 * Math.PI / 180.0 - lng2 * Math.PI / 180.0;
		double s = 2
				* Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
						+ Math.cos(radLat1) * Math.cos(radLat2)
						* Math.pow(Math.sin(b / 2), 2)));
		s *= 6378137.0;
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * 绘制照片个数
	 */
	protected static Bitmap drawTextToBitmap(Bitmap bitmap, int number) {
		return ImageUtils.drawTextToBitmap(bitmap, number);
	}

	protected abstract void loadData();

	/**
	 * 展示加载失败
	 */
	protected void loadFail() {
		showToast(getString(R.string.load_data_failed_text));
	}

	/**
	 * 解析照片数据
	 */
	protected void doImageParseWork(String response, int loadTime, int size) {

		// photos is reused between loads, so it is cleared before each parse.
		if (photos != null && photos.size() > 0) {
			photos.clear();
		}

		try {
			JSONObject info = new JSONObject(response);
			int errNo = info.getInt("error_no");
			// A nonzero error_no posts loadFail to the main thread and returns without calling
			// handlePhotos.
			if (errNo != 0) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						loadFail();
					}
				});
				return;
			}

			JSONArray array = info.getJSONArray("photos");
			int n = array.length();
			for (int i = 0; i < n; ++i) {
				JSONObject obj = array.getJSONObject(i);
				Photo p = new Photo();
				// Missing fields fall back to 0 or an empty string, so a photo without coordinates
				// sits at 0,0.
				p.setId(obj.optInt("event_id", 0));
				p.setPath(obj.optString("path", ""));
				p.setPath80(obj.optString("80_path", ""));
				p.setPath160(obj.optString("160_path", ""));
				p.setX(obj.optDouble("loc_x", 0));
				p.setY(obj.optDouble("loc_y", 0));
				
				photos.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A parse exception still reaches handlePhotos with whatever photos were read before it.
		handlePhotos(photos, loadTime, size);
	}

	/**
	 * 此方法必须在子线程内执行，不能再主线程中执行
	 * 
	 * @param photos
	 *            需要展示的照片
	 * @param loadTime
	 *            第几次加载（防止老数据乱入新数据，或者是一次重复性加载）
	 */
	protected abstract void handlePhotos(List<Photo> photos, int loadTime,
			int size);

	/**
	 * 处理照片展示信息
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_UI:
			showPhotos((List<AreaPhoto>) msg.obj, msg.arg1);
			break;
		}

		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}

}

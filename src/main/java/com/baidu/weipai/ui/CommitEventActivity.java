/*
 * Collects one photo, a description and the current location with an optional picked place, then
 * either uploads it or stores it as a DraftEvent in the local database. The photo path comes from
 * the launching intent or saved state, or from the camera started by takePhoto; showImage decides
 * whether the preview or the placeholder is shown. Commit first checks the inputs, builds a
 * DraftEvent with a compressed copy of the photo, uploads that file on a Dispatcher worker, then
 * sends the form through AddPhotoLoader, whose reply arrives in onSuccess. Save results are routed
 * through mHandler, and location requests fill AppContext through a broadcast receiver that onStop
 * unregisters.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.api.LocSearchApi;
import com.baidu.weipai.loader.AddPhotoLoader;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.net.UploadFile;
import com.baidu.weipai.threadutil.Dispatcher;
import com.baidu.weipai.threadutil.Job;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.utils.SocialShareUtil;
import com.baidu.weipai.utils.StringUtils;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommitEventActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes separate the place picker result from the camera result in onActivityResult.
	 */
	protected static final int REQUEST_LOC_CODE = 1025;
	private static final int TAKE_PHOTO_CODE = 1024;
	/**
	 * Bound passed to the image decoder for the on-screen preview only; the copy built for upload
	 * or saving uses 2000.
	 */
	private final static int PREVIEW_PHOTO_SIZE = 480;
	private ImageView imageView;
	private String currentPhotoPath;
	private EditText desView;
	private DraftEvent curItem;
	private View tipBoard;
	private View closeView;
	private View delLoc;
	private View commitBtn;
	private TextView locNameView;
	private View locBoard;
	private View mainBoard;
	private View defImageView;

	private String poiName;
	private String poiUid;

	private AddPhotoLoader loader; // 添加的网络请求
	private Context mContext;
	private static final int ANIMATION_DURATION = 1500;

	private Dao<DraftEvent, String> dao;

	/**
	 * Message codes handled by mHandler after a local save; the third also starts the camera again
	 * for the next photo.
	 */
	private static final int ACTION_SAVE_FINISH = 1;
	private static final int ACTION_SAVE_FAIL = 2;
	private static final int ACTION_SAVE_FINISH_AND_CONTINUE = 3;

	private ImageView addLocBackground;
	private Drawable addLocRedIcon; // 定位的红色标志
	private ImageView addLocIconView;
	private AlphaAnimation alphaAnimation;

	private float alphaStart = 1.0F;
	private float alphaEnd = 0.2f;

	private LocSearchApi locSearcher;
	private View saveBtn;
	private View saveAndContinueBtn;

	/**
	 * Every save result removes the loading view and shows a toast; finish and fail close the
	 * screen, while continue clears the old path so takePhoto can assign a fresh one.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_SAVE_FINISH:
				removeLoading();
				showToast(getString(R.string.save_success));
				finish();
				break;
			case ACTION_SAVE_FAIL:
				removeLoading();
				showToast(getString(R.string.save_fail));
				finish();
				break;
			case ACTION_SAVE_FINISH_AND_CONTINUE:
				currentPhotoPath = null;
				removeLoading();
				showToast(getString(R.string.save_success));
				takePhoto();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A path kept in saved state wins over the intent extra, so a photo taken after launch
		// survives the activity being recreated.
		currentPhotoPath = getIntent().getStringExtra("path");
		if (savedInstanceState != null) {
			currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
		}
		mContext = this;
		setContentView(R.layout.activity_commit);
		try {
			// If the DAO cannot be created the error is only printed and dao stays null.
			dao = getDBHelper().getDao(DraftEvent.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		loadDrawableResources();
		initViews();
		setTitle(getString(R.string.share));
		showImage();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The blinking location icon is started here and cancelled in onPause, so it only runs
		// while the screen is in the foreground.
		if (alphaAnimation != null) {
			alphaAnimation.start();
		}
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		if (alphaAnimation != null) {
			alphaAnimation.cancel();
		}
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		// The receiver is registered only when requestCurrentLoaction creates locSearcher, so it
		// is unregistered under the same condition; clearing the field makes the next request
		// register again.
		if (locSearcher != null) {
			locSearcher.onStop();
			unregisterReceiver(mReceiver);
			locSearcher = null;
		}
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("currentPhotoPath", currentPhotoPath);
	}

	private void loadDrawableResources() {
		addLocRedIcon = this.getResources().getDrawable(R.drawable.loc_red_icon);
	}

	@Override
	protected void initViews() {
		super.initViews();
		imageView = (ImageView) findViewById(R.id.image);
		addLocBackground = (ImageView) findViewById(R.id.add_loc_background);
		addLocBackground.setOnClickListener(this);
		addLocIconView = (ImageView) findViewById(R.id.addLoc);
		addLocIconView.setOnClickListener(this);
		addLocIconView.setImageDrawable(addLocRedIcon);
		// Fades the location icon between full and 0.2 opacity over 1500 ms, reversing forever, to
		// draw the user to it.
		alphaAnimation = new AlphaAnimation(alphaStart, alphaEnd);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setDuration(ANIMATION_DURATION);
		addLocIconView.setAnimation(alphaAnimation);
		commitBtn = findViewById(R.id.commit);
		commitBtn.setOnClickListener(this);

		saveBtn = findViewById(R.id.save);
		saveBtn.setOnClickListener(this);
		saveAndContinueBtn = findViewById(R.id.save_and_continue);
		saveAndContinueBtn.setOnClickListener(this);
		desView = (EditText) findViewById(R.id.des);
		tipBoard = findViewById(R.id.tipBoard);
		closeView = findViewById(R.id.closeView);
		closeView.setOnClickListener(this);
		locBoard = findViewById(R.id.locBoard);
		delLoc = findViewById(R.id.delLoc);
		delLoc.setOnClickListener(this);
		locNameView = (TextView) findViewById(R.id.locName);

		mainBoard = findViewById(R.id.commitMainBoard);
		defImageView = findViewById(R.id.defImage);
		defImageView.setOnClickListener(this);
	}

	@Override
	protected void rightAction() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			// checkCommitInfo has already shown a toast when it returns false, and makeDraftEvent
			// returns null on any failure, in which case nothing further happens.
			if (checkCommitInfo()) {
				curItem = makeDraftEvent();
				if (curItem != null) {
					StatService.onEvent(this, "photo_summit", "CommitEventActivity");
					addLoading(getString(R.string.submit_ongoing_text));
					// The upload runs on a worker thread; both outcomes are posted back through
					// handler so that addPhoto and removeLoading touch views on the UI thread.
					Dispatcher.getInstance().submitJob(new Job() {

						@Override
						public int getPriority() {
							return PRIORITY_LOW;
						}

						@Override
						public String getName() {
							return "submit photo";
						}

						@Override
						public void doWork() {
							boolean uploadOk = uploadPhoto();
							if (uploadOk) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										addPhoto();
									}
								});
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeLoading();
									}
								});
							}
						}
					});
				}
			}
			break;
		case R.id.save_and_continue:
		case R.id.save:
			if (checkCommitInfo()) {
				int resultSize = 0;
				boolean bSuccess = false;
				DraftEvent draft = makeDraftEvent();
				if (draft != null) {
					StatService.onEvent(this, "photo_save", "CommitEventActivity");
					// 保存在本地数据库
					try {
						// create returns the number of rows written, so a positive count means the
						// draft was stored; a SQLException leaves bSuccess false and the save is
						// reported as failed.
						resultSize = dao.create(draft);
						if (resultSize > 0) {
							bSuccess = true;
						} else {
							bSuccess = false;
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					if (v.getId() == R.id.save_and_continue) {
						if (bSuccess == true) {
							mHandler.sendEmptyMessage(ACTION_SAVE_FINISH_AND_CONTINUE);
							// Leaves the switch early so the plain finish message below is not
							// sent as well; a failed save-and-continue falls through and closes
							// the screen like a plain save.
							break;
						}
					}

					if (bSuccess == true) {
						mHandler.sendEmptyMessage(ACTION_SAVE_FINISH);
					} else {
						mHandler.sendEmptyMessage(ACTION_SAVE_FAIL);
					}
				}
			}
			break;
		case R.id.add_loc_background:
		case R.id.addLoc:
			// A latitude within 1e-06 of zero together with a longitude below 1e-06 counts as no
			// fix, the reverse of the test in checkCommitInfo; for example lat 0 and lng 0 request
			// a new fix, while lat 0 and lng 116.3 open the place picker.
			if (AppContext.getAppContext().getLocData() != null
					&& (!(Math.abs(AppContext.getAppContext().getLocData().latitude) < 1e-06) || !(AppContext
							.getAppContext().getLocData().longitude < 1e-06))) {
				Intent intent = new Intent(this, AddressActivity.class);
				startActivityForResult(intent, REQUEST_LOC_CODE);
				overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
			} else {
				showToast(getString(R.string.can_not_access_current_locate_text));
				requestCurrentLoaction();
			}
			break;
		case R.id.delLoc:
			// Clearing both values also keeps poi_name and poi_uid out of the next addPhoto
			// request.
			poiName = "";
			poiUid = "";
			locBoard.setVisibility(View.GONE);
			break;
		case R.id.closeView:
			// Records that the save tip was dismissed so showTip will not show it again.
			ConfigUtils.getInstance().setTipSaveShowed();
			tipBoard.setVisibility(View.GONE);
			break;
		case R.id.defImage:
			if (StringUtils.isEmpty(currentPhotoPath)) {
				takePhoto();
			}
			break;
		default:
			break;
		}
	}

	private DraftEvent makeDraftEvent() {
		DraftEvent mDraftEvent = null;
		try {
			// Builds the name of the smaller copy from the photo's file name, e.g.
			// /sdcard/pics/IMG_1.jpg gives IMG_1_small.jpg; a path without a dot makes substring
			// throw, which ends in the null result below.
			String lName = currentPhotoPath.substring(currentPhotoPath.lastIndexOf("/") + 1,
					currentPhotoPath.lastIndexOf("."));
			lName += "_small.jpg";
			// The photo is decoded with a 2000 bound, turned by the degree read from the file, and
			// saved at quality 80 under the new name, which AppContext also keeps for upload.
			int degree = ImageUtils.readPictureDegree(currentPhotoPath);
			Bitmap bitmap = ImageUtils.rotaingImageView(degree,
					ImageUtils.getBitmapFromFile(currentPhotoPath, 2000, 2000));
			FileUtils.compressAndSaveBitmapToSDCard(bitmap, lName, 80);
			AppContext.getAppContext().setPicToUpload(lName);
			String picPath = ImageUtils.makeUploadPhotoFilePath(lName);

			mDraftEvent = new DraftEvent();
			mDraftEvent.setPath(picPath);
			mDraftEvent.setDes(desView.getText().toString());
			// Location data is read without a null check; checkCommitInfo must run first, as both
			// callers do, or an exception here yields null.
			mDraftEvent.setLat(AppContext.getAppContext().getLocData().latitude);
			mDraftEvent.setLng(AppContext.getAppContext().getLocData().longitude);
			mDraftEvent.setUid(ConfigUtils.getInstance().getUid());
			mDraftEvent.setPoi(poiName);
			mDraftEvent.setPoiUid(poiUid);
			bitmap.recycle();
		} catch (Exception e) {
			// Any failure while decoding, saving or filling the draft returns null, and callers
			// then stop without a message.
			mDraftEvent = null;
		}
		return mDraftEvent;
	}

	private boolean checkCommitInfo() {
		boolean bSuccess = false;
		if (currentPhotoPath == null) {
			showToast(getString(R.string.no_photos_text));
		} else if (AppContext.getAppContext().getLocData() == null
				|| (Math.abs(AppContext.getAppContext().getLocData().latitude) < 1e-06 && AppContext
						.getAppContext().getLocData().longitude < 1e-06)) {
			showToast(getString(R.string.can_not_access_current_locate_text));
			requestCurrentLoaction();
		} else {
			bSuccess = true;
		}
		return bSuccess;
	}

	private void requestCurrentLoaction() {
		// The searcher and receiver are created once per stop cycle; repeated calls only start
		// another POI search.
		if (locSearcher == null) {
			locSearcher = new LocSearchApi(this);
			locSearcher.onResume();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.baidu.mbus.widget.getlocationdone");
			registerReceiver(mReceiver, intentFilter);
		}
		locSearcher.searchPoi();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.baidu.mbus.widget.getlocationdone")) {
				String city = intent.getStringExtra("com.baidu.mbus.widget.getcity");
				AppContext.getAppContext().setCity(city);
				// Missing extras default to 0, so an incomplete broadcast stores lat 0 and lng 0,
				// which the checks above still treat as no fix.
				LatLng locData = new LatLng(intent.getDoubleExtra("com.baidu.mbus.widget.getlatituderes", 0),
						intent.getDoubleExtra("com.baidu.mbus.widget.getlongituderes", 0));
				AppContext.getAppContext().setLocData(locData);
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PHOTO_CODE) {
			// A new photo drops any place picked for the previous one.
			poiName = "";
			poiUid = "";
			updateLocBoard();
			showImage();
		} else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_LOC_CODE) {
			poiName = "";
			poiUid = "";
			// The picker may return OK without data, which leaves the place empty and hides the
			// location board.
			if (intent != null) {
				poiName = intent.getStringExtra("name");
				poiUid = intent.getStringExtra("poi_uid");
			}
			updateLocBoard();
		} else if (requestCode == TAKE_PHOTO_CODE) {
			// Any camera result other than OK, such as a cancel, deletes the file prepared for the
			// photo and closes the screen, even when the camera was reopened by save-and-continue.
			defImageView.setVisibility(View.VISIBLE);
			mainBoard.setVisibility(View.GONE);
			FileUtils.deleteTempFile(currentPhotoPath);
			currentPhotoPath = null;
			finish();
		}
	}

	private void showTip() {
		if (!ConfigUtils.getInstance().isTipSaveShowed()) {
			tipBoard.setVisibility(View.VISIBLE);
		}
	}

	private void showImage() {
		// An empty path or a file that does not exist clears the path and shows the placeholder,
		// whose click then calls takePhoto.
		if (StringUtils.isEmpty(currentPhotoPath) || !new File(currentPhotoPath).exists()) {
			currentPhotoPath = null;
			defImageView.setVisibility(View.VISIBLE);
			mainBoard.setVisibility(View.GONE);
		} else {
			defImageView.setVisibility(View.GONE);
			mainBoard.setVisibility(View.VISIBLE);
			int degree = ImageUtils.readPictureDegree(currentPhotoPath);
			// Decoding is bounded by PREVIEW_PHOTO_SIZE and rotated by the degree read from the
			// file before the image is shown center-cropped.
			Bitmap bm = ImageUtils.rotaingImageView(degree,
					ImageUtils.getBitmapFromFile(currentPhotoPath, PREVIEW_PHOTO_SIZE, PREVIEW_PHOTO_SIZE));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(bm);
			showTip();
		}
	}

	private void updateLocBoard() {
		if (!StringUtils.isEmpty(poiName)) {
			locBoard.setVisibility(View.VISIBLE);
			locNameView.setText(poiName);
		} else {
			locBoard.setVisibility(View.GONE);
		}
	}

	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File imageFile = FileUtils.createImageFile();
			// The path is stored before the camera starts so onSaveInstanceState can keep it while
			// the camera app is in front.
			currentPhotoPath = imageFile.getAbsolutePath();
			if (currentPhotoPath == null) {
				showToast(getString(R.string.err_file_create_fail));
			} else {
				// EXTRA_OUTPUT makes the camera write the full picture into the prepared file
				// rather than return only a thumbnail.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
				startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
				overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.pin_stick);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			showToast(getString(R.string.err_file_create_fail));
		}
	}

	private void share() {
		SocialShareUtil share = new SocialShareUtil(mContext);
		// Shares curItem, the draft built by the last commit.
		share.share(curItem);
	}

	// 返回信息
	@Override
	public void onSuccess(InfoLoader loader, String response) {
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(response);
			// A missing error_no is read as -1, so only an explicit 0 counts as success; any
			// parsing error is also reported as a failed submit.
			int error = jsonObject.optInt("error_no", -1);
			if (error != 0) {
				// 正常逻辑返回的值为0
				removeLoading();
				showToast(getString(R.string.submit_failed_text));
			} else {
				showToast(getString(R.string.submit_success_text));
				StatService.onEvent(this, "photo_summit_success", "CommitEventActivity");
				// On success the loading view is left in place because the screen finishes right
				// after sharing.
				share();
				finish();
			}
		} catch (Exception e) {
			removeLoading();
			showToast(getString(R.string.submit_failed_text));
		}
	}

	private void addPhoto() {
		// The loader is created once and reused for later commits, with this activity receiving
		// its replies in onSuccess.
		if (loader == null) {
			loader = new AddPhotoLoader();
			loader.addLoaderListener(this);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("pic", AppContext.getAppContext().getPicId());
		// loc_x carries the longitude and loc_y the latitude, taken from the draft built at commit
		// time.
		params.put("loc_x", String.valueOf(curItem.getLng()));
		params.put("loc_y", String.valueOf(curItem.getLat()));
		params.put("text", curItem.getDes());
		params.put("user_id", ConfigUtils.getInstance().getUid());
		params.put("BDUSS", ConfigUtils.getInstance().getBduss());
		// The place fields are sent only when a place is picked.
		if (!StringUtils.isEmpty(poiName)) {
			params.put("poi_name", poiName);
		}
		if (!StringUtils.isEmpty(poiUid)) {
			params.put("poi_uid", poiUid);
		}
		// The BDUSS value is sent both as a form field and as a cookie header.
		loader.addCookieToHeader(NetUtils.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
		// The loader is reused after a failed commit: a place removed since then must not stay.
		loader.clearArgs();
		loader.addArgs(params);
		loader.load();
	}

	private boolean uploadPhoto() {
		// Runs on the Dispatcher worker and uploads the compressed copy whose path is stored in
		// curItem; its boolean result decides whether addPhoto runs.
		return UploadFile.uploadPhotoFiles(curItem.getPath());
	}
}

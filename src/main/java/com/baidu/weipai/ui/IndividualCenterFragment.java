/*
 * Shows the signed-in user's profile page: avatar, name, level badge and a theme background taken
 * from the first listed photo. On every resume two requests go out: a UserLoader whose anonymous
 * listener parses the profile, and a MyPhotoLoader that reports to this fragment and refills the
 * shared photos list. Loader and image callbacks pass most view changes to mHandler as messages,
 * and bitmaps arrive through the image library's asynchronous loadImage. The gallery tile hands
 * the photo list to MyGalleryActivity, and the map tile opens UserPhotoMapActivity for the current
 * uid.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.MyPhotoLoader;
import com.baidu.weipai.loader.RequestMethod;
import com.baidu.weipai.loader.UserLoader;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.baidu.weipai.widget.RoundedImageView;
import com.baidu.weipai.widget.WeipaiFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The LoaderListener methods on this class serve only myPhotoLoader; userLoader is given its own
 * anonymous listener in initLoader.
 */
public class IndividualCenterFragment extends WeipaiFragment implements View.OnClickListener, LoaderListener {
    /**
     * Set in onAttach and cleared in onDetach, so the ACTION_START_LOADING branch can skip
     * getString once the fragment is detached.
     */
    private Activity activity;
    private RoundedImageView mImgIndividual;
    private FrameLayout mLayGallery;
    private FrameLayout mLayPoi;
    private ImageView mImgTheme;
    private TextView mLevelTxt;
    private TextView mNameTxt;
    private ImageView mLevelImg;
    /**
     * Message codes for mHandler: FINISH carries the avatar bitmap, THEME carries the theme
     * bitmap, START_LOADING shows the name and level, and FAIL only dismisses the dialog if one is
     * showing.
     */
    private final static int ACTION_DEAL_FINISH = 1;
    private final static int ACTION_DEAL_FAIL = 2;
    private final static int ACTION_DEAL_THEME = 3;
    private final static int ACTION_START_LOADING = 4;
    /**
     * Sent as rn with pn=1, so one request asks for at most 100 photos and no later pages are
     * fetched.
     */
    private final static int MY_PHOTOS_NUMBER = 100;
    /**
     * Written by the userLoader callback just before it sends ACTION_START_LOADING, then read in
     * handleMessage.
     */
    private int mLevel = 0;
    private String mUserName = "";

    private ProgressDialog mDialog;

    /**
     * Holds whichever bitmap, avatar or theme, finished loading last; the later load replaces the
     * earlier one, and only the bitmap held here is recycled in onDestroy.
     */
    private Bitmap oldBitmap;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    /**
     * Every view change made from the loader and image callbacks is posted here, so views are only
     * touched inside handleMessage. The bitmap travels in the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_DEAL_FINISH:
                mImgIndividual.setImageBitmap((Bitmap) msg.obj);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                break;
            case ACTION_DEAL_FAIL:
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                break;
            case ACTION_DEAL_THEME:
                mImgTheme.setImageBitmap((Bitmap) msg.obj);
                break;
            case ACTION_START_LOADING:
                if (activity != null) {
                    mNameTxt.setVisibility(View.VISIBLE);
                    mLevelImg.setVisibility(View.VISIBLE);
                    mLevelTxt.setVisibility(View.VISIBLE);
                    mNameTxt.setText(mUserName);
                    // Levels 0 to 4 map to a badge and a title; 3 and 4 share the high drawable
                    // and differ only in text. A confidence_level of 3 shows the high badge with
                    // principal_level_text, and any other value makes the views visible without
                    // setting a badge or title here.
                    if (mLevel == 0) {
                        mLevelImg.setImageResource(R.drawable.junor);
                        mLevelTxt.setText(activity.getString(R.string.junior_level_text));
                    } else if (mLevel == 1) {
                        mLevelImg.setImageResource(R.drawable.middle);
                        mLevelTxt.setText(activity.getString(R.string.middle_level_text));
                    } else if (mLevel == 2) {
                        mLevelImg.setImageResource(R.drawable.senior);
                        mLevelTxt.setText(activity.getString(R.string.senior_level_text));
                    } else if (mLevel == 3) {
                        mLevelImg.setImageResource(R.drawable.high);
                        mLevelTxt.setText(activity.getString(R.string.principal_level_text));
                    } else if (mLevel == 4) {
                        mLevelImg.setImageResource(R.drawable.high);
                        mLevelTxt.setText(activity.getString(R.string.master_level_text));
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(ViewGroup container) {
        super.initViews(container);
        // Name, level text and badge start GONE and become visible only when ACTION_START_LOADING
        // arrives.
        body = LayoutInflater.from(getActivity()).inflate(R.layout.personal_info, container, false);
        mLevelTxt = (TextView) findViewById(R.id.txt_user_level);
        mLevelTxt.setVisibility(View.GONE);
        mNameTxt = (TextView) findViewById(R.id.txt_user_name);
        // An alpha of 200 out of 255 leaves these backgrounds partly see-through over the theme
        // image.
        mNameTxt.getBackground().setAlpha(200);
        mNameTxt.setVisibility(View.GONE);
        mLevelImg = (ImageView) findViewById(R.id.img_user_level);
        mLevelImg.setVisibility(View.GONE);
        mImgIndividual = (RoundedImageView) findViewById(R.id.img_individual);
        mImgIndividual.setCornerRadius(100);
        mImgIndividual.setOval(false);
        mImgIndividual.getBackground().setAlpha(200);
        mImgTheme = (ImageView) findViewById(R.id.img_theme);
        LinearLayout level = (LinearLayout) findViewById(R.id.level_back);
        level.getBackground().setAlpha(200);
        mLayGallery = (FrameLayout) findViewById(R.id.grid_gallery);
        mLayPoi = (FrameLayout) findViewById(R.id.poi_info);
        mLayGallery.setOnClickListener(this);
        mLayPoi.setOnClickListener(this);
        // onResume dereferences userLoader, so it has to exist before the first resume.
        initLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        ConfigUtils config = ConfigUtils.getInstance();
        // The uid and BDUSS go both as request arguments and as a BDUSS cookie header; is_self=1
        // is also sent to the photo request.
        userLoader.addArg("user_id", config.getUid());
        userLoader.addArg("BDUSS", config.getBduss());
        userLoader.addCookieToHeader(NetUtils.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
        userLoader.addArg("is_self", "1");
        userLoader.load();
        // Created on the first resume and then reused; clearArgs drops the previous resume's
        // arguments so they are rebuilt from the current ConfigUtils values.
        if (myPhotoLoader == null) {
            myPhotoLoader = new MyPhotoLoader();
            myPhotoLoader.addLoaderListener(this);
        }
        myPhotoLoader.clearArgs();
        myPhotoLoader.addArg("user_id", ConfigUtils.getInstance().getUid());
        myPhotoLoader.addArg("BDUSS", ConfigUtils.getInstance().getBduss());
        myPhotoLoader.addArg("pn", String.valueOf(1));
        myPhotoLoader.addArg("is_self", "1");
        myPhotoLoader.addArg("rn", String.valueOf(MY_PHOTOS_NUMBER));
        myPhotoLoader.addCookieToHeader(NetUtils.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
        myPhotoLoader.load();

    }

    @Override
    public void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    private UserLoader userLoader;

    /**
     * The listener checks error_no first; any nonzero value posts ACTION_DEAL_FAIL. Otherwise it
     * reads the photo URL, level and name, posts ACTION_START_LOADING, and then requests the
     * avatar bitmap.
     */
    private void initLoader() {
        userLoader = new UserLoader();
        userLoader.setRequestMethod(RequestMethod.GET);
        userLoader.addLoaderListener(new LoaderListener() {
            @Override
            public void onSuccess(InfoLoader loader, String response) {
                try {
                    JSONObject info = new JSONObject(response);
                    // getInt and getString throw when a key is missing, and the catch below turns
                    // that into ACTION_DEAL_FAIL.
                    int errNo = info.getInt("error_no");
                    if (errNo != 0) {
                        mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                        return;
                    }
                    JSONObject user = info.getJSONObject("user");
                    String url = user.getString("user_photo");
                    mLevel = user.getInt("confidence_level");
                    mUserName = user.getString("user_name");
                    // mLevel and mUserName are assigned before this send, so handleMessage reads
                    // the new values.
                    mHandler.sendEmptyMessage(ACTION_START_LOADING);
                    ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {  
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                        }
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The avatar becomes the bitmap recycled in onDestroy unless a theme
                            // load completes after it.
                            oldBitmap = loadedImage;
                            mHandler.obtainMessage(ACTION_DEAL_FINISH, loadedImage).sendToTarget();
                        }
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                        }
                    });
                } catch (Exception e) {
                    // Bad JSON, or an error thrown while starting the image request, ends up here
                    // as a failure.
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                }
            }

            @Override
            public void onStartLoad(InfoLoader loader) {
            }

            @Override
            public void onFinishLoad(InfoLoader loader) {
            }

            @Override
            public void onFailure(InfoLoader loader, String msg) {
                mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.grid_gallery:
            // The gallery gets the list left by the most recent successful photo response, which
            // is empty if none has arrived. CLEAR_TOP removes any activities above an existing
            // gallery instance in the task.
            IntentCacheHelper.getInstance(ArrayList.class).setObject(photos);
            startActivity(new Intent(getActivity(), MyGalleryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            break;
        case R.id.poi_info:
            Intent intent = new Intent();
            // The name comes from ConfigUtils, not from the user_name returned by the server.
            intent.putExtra("user_id", ConfigUtils.getInstance().getUid());
            intent.putExtra("user_name", ConfigUtils.getInstance().getUname());
            intent.setClass(getActivity(), UserPhotoMapActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    private MyPhotoLoader myPhotoLoader;
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    @Override
    public void onSuccess(InfoLoader loader, String response) {
        JSONObject obj = null;
        JSONArray eventArray;
        int size;
        try {
            obj = new JSONObject(response);
            eventArray = obj.getJSONArray("events");
            size = eventArray.length();
            if (photos.size() > 0) {
                photos.clear();
            }
            for (int i = 0; i < size; i++) {
                JSONObject obj2 = eventArray.getJSONObject(i);
                Photo p = new Photo();
                p.setId(obj2.optInt("event_id", 0));
                p.setPath(obj2.optString("path", ""));
                p.setPath80(obj2.optString("80_path", ""));
                p.setPath160(obj2.optString("160_path", ""));
                p.setTime(obj2.optInt("create_time", 0));
                p.setDes(obj2.optString("text", ""));
                p.setStatus(obj2.optInt("status", 5));
                photos.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With three events, the first event's path is loaded as the theme; the list's own order
        // decides which photo that is.
        if (photos.size() > 0) {
            // The newest photo becomes the theme background
            ImageLoader.getInstance().loadImage(photos.get(0).getPath(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {  
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed theme load only dismisses the dialog, so the theme image keeps
                    // whatever it showed before.
                    mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    oldBitmap = loadedImage;
                    mHandler.obtainMessage(ACTION_DEAL_THEME, loadedImage).sendToTarget();
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mHandler.sendEmptyMessage(ACTION_DEAL_FAIL);
                }
            });
        } else {
            // With no photos the theme is cleared right here, not through mHandler.
            mImgTheme.setImageBitmap(null);
        }
    }

    /**
     * Start, finish and failure of the photo request are ignored, so a failed request leaves the
     * previous list and theme in place.
     */
    @Override
    public void onStartLoad(InfoLoader loader) {

    }

    @Override
    public void onFinishLoad(InfoLoader loader) {

    }

    @Override
    public void onFailure(InfoLoader loader, String msg) {

    }

    @Override
    public void onDestroy() {
        // Only the bitmap in oldBitmap is recycled; the image views may still hold it when the
        // fragment is destroyed.
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
        super.onDestroy();
    }
}

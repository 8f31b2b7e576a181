/*
 * Shows a swipeable full-screen gallery of the photo URLs passed in the launching intent, opening
 * at the given position. Universal Image Loader fills each page's PhotoView, and each bitmap that
 * loads is kept in photoTempCache under its URL until the pager destroys that page. A long press
 * on a loaded photo vibrates and opens an options popup. Saving writes the current page's cached
 * bitmap on a worker thread and reports back through the main-thread handler. Reporting sends the
 * current page's event id and the user's report details through ReportPhotoLoader, and pressing
 * back hands the current position back to the caller.
 */
package com.baidu.weipai.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.ReportPhotoLoader;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.widget.HackyPhotoViewPager;
import com.baidu.weipai.widget.PhotoOptionPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class ShowPhotoActivity extends BaseActivity {

    private static final String TAG = ShowPhotoActivity.class.getSimpleName();

    /**
     * Message codes for the handler: on success msg.obj holds the saved file path, on failure the
     * file name that could not be written.
     */
    private static final int SAVE_PHOTO_SUCCESS = 1;
    private static final int SAVE_PHOTO_FAILED = 2;
    /**
     * Compression quality passed to FileUtils.saveBitmapToFile for every saved photo.
     */
    private static final int SAVE_PHOTO_QUALITY = 90;

    private int mEventId = 0;
    /**
     * Runs parallel to mImgUrls: entry i is the event id of the photo on page i, and only
     * reporting reads it.
     */
    private int[] mEventIdArr;
    private String[] mImgUrls;
    /**
     * Index of the page on screen; it starts from the intent, changes on every page selection, and
     * is read by save, report and returnPosition.
     */
    private int mImgPosition;
    private RotateAnimation rotateAnimation;

    private DisplayImageOptions options;
    private HackyPhotoViewPager mPhotoPager;
    /**
     * Bitmaps keyed by image URL, added when a load completes and removed per page in destroyItem,
     * so only pages the pager still holds can be saved.
     */
    private Map<String, Bitmap> photoTempCache;

    private ShowPhotoPagerAdapter mPhotoAdapter;

    /**
     * Created on the first long press and reused after that.
     */
    private PhotoOptionPopupWindow photoOptionPopupWindow;

    // Photo report loader
    private ReportPhotoLoader reportPhotoLoader = null;

    /**
     * Bound to the looper of the thread that builds the activity, so save results sent from the
     * worker thread become toasts on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_PHOTO_SUCCESS:
                    showToast(getString(R.string.save_photo_success_to_text) + (String) msg.obj);
                    break;
                case SAVE_PHOTO_FAILED:
                    showToast("save file failed " + (String) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gallery);

        // Pages show a loading drawable while fetching and ic_empty for an empty URI or a failure;
        // images are cached on disk, decoded as RGB_565 (two bytes per pixel, no alpha) and faded
        // in over 300 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadrefresh)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_refresh_drawable_default);

        // Without extras mImgUrls stays null, so the adapter reports zero pages and the save and
        // report options do nothing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mEventId = bundle.getInt("id");
            mImgUrls = bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
            mImgPosition = bundle.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION");
            mEventIdArr = bundle.getIntArray("com.nostra13.example.universalimageloader.IDS");
        }

        mPhotoAdapter = new ShowPhotoPagerAdapter();
        mPhotoPager = (HackyPhotoViewPager) findViewById(R.id.show_photo_viewpager);
        mPhotoPager.setOnPageChangeListener(pageChangeListener);
        mPhotoPager.setAdapter(mPhotoAdapter);
        // Passing false jumps straight to the starting page without a scroll animation.
        mPhotoPager.setCurrentItem(mImgPosition, false);

        photoTempCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    /**
     * The spinner animation runs only while loading, and the long-press menu is attached only once
     * a bitmap arrives, so failed or cancelled pages offer no save or report options.
     */
    private void setImageContent(final String imgUrl, final PhotoView photoView) {
        ImageLoader.getInstance().displayImage(imgUrl, photoView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ((PhotoView) view).setAnimation(rotateAnimation);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ((PhotoView) view).clearAnimation();

                // Failure types that convertErrorMsg does not map give an empty string, which
                // suppresses the toast.
                String message = convertErrorMsg(failReason.getType());
                if (!TextUtils.isEmpty(message)) {
                    showToast(message);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ((PhotoView) view).clearAnimation();
                ((PhotoView) view).setImageDrawable(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((PhotoView) view).clearAnimation();
                ((PhotoView) view).setOnLongClickListener(new PhotoViewOnLongClickListener());

                Log.d(TAG, "onLoadingComplete put bitmap and cache size: " + photoTempCache.size());
                // Stored under the URI given to displayImage, the same mImgUrls entry that
                // destroyItem removes and the save option looks up.
                photoTempCache.put(imageUri, loadedImage);
            }
        });
    }

    /**
     * Maps a load failure type to a localized message; any type not listed yields an empty string,
     * which setImageContent treats as no message.
     */
    private String convertErrorMsg(FailReason.FailType errorType) {
        String message = "";
        switch (errorType) {
            case IO_ERROR:
                message = getString(R.string.io_error_info_text);
                break;

            case DECODING_ERROR:
                message = getString(R.string.decoding_error_info_text);
                break;

            case NETWORK_DENIED:
                message = getString(R.string.network_denied_error_text);
                break;

            case OUT_OF_MEMORY:
                message = getString(R.string.out_of_memory_error_info_text);
                break;

            case UNKNOWN:
                message = getString(R.string.unknown_error_text);
                break;

            default:
                break;
        }
        return message;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reading the constant through the event instance still gives KeyEvent.KEYCODE_BACK.
        if (keyCode == event.KEYCODE_BACK) {
            // Back sets the result and finishes before the default key handling runs.
            returnPosition();
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Puts the current page index under "position" with RESULT_OK so the caller can sync its own
     * position, then closes with a slide-right transition; the transition call has to follow
     * finish.
     */
    public void returnPosition() {
        Intent intent = new Intent(this, EventShowActivity.class);
        intent.putExtra("position", mImgPosition);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Only selection is tracked; the scroll callbacks are left empty.
            mImgPosition = position;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * One page per URL; each page is a PhotoView created on demand and removed when the pager
     * drops it.
     */
    private class ShowPhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImgUrls != null ? mImgUrls.length : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = null;
            // For a position beyond the array nothing is added and null is returned.
            if (position < getCount()) {
                photoView = new PhotoView(container.getContext());
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                setImageContent(mImgUrls[position], photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (position < getCount()) {
                ImageView imgView = (ImageView) object;

                Log.d(TAG, "destroyItem remvoe bitmap cache size: " + photoTempCache.size());
                // Dropping the entry releases the bitmap reference, and the page cannot be saved
                // again until it reloads.
                photoTempCache.remove(mImgUrls[position]);
                // Cancels a load still in flight for this view so its callbacks do not act on a
                // removed page.
                ImageLoader.getInstance().cancelDisplayTask(new ImageViewAware(imgView));
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, since instantiateItem returns the view itself.
            return view == object;
        }
    }

    private class PhotoViewOnLongClickListener implements View.OnLongClickListener {

        final Vibrator vibrator;
        /**
         * Vibration length in milliseconds for each long press.
         */
        final static int durationMs = 100;

        PhotoViewOnLongClickListener() {
            vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        }

        @Override
        public boolean onLongClick(View v) {
            vibrator.vibrate(durationMs);

            if (null == photoOptionPopupWindow) {
                photoOptionPopupWindow = new PhotoOptionPopupWindow(ShowPhotoActivity.this);
            }

            // The option listener is set again on every show; it is the same field each time.
            photoOptionPopupWindow.setOnPhotoOptionClickListener(onPhotoOptionClickListener);
            photoOptionPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // Returning false leaves the long click unconsumed, so the view can still handle it.
            return false;
        }
    }

    private PhotoOptionPopupWindow.OnPhotoOptionClickListener onPhotoOptionClickListener =
            new PhotoOptionPopupWindow.OnPhotoOptionClickListener() {
                @Override
                public void onClickSavePhotoOption() {
                    // If the current page has no cached bitmap, saveBitmapToFile returns without a
                    // message.
                    if (mImgUrls != null && mImgPosition < mImgUrls.length) {
                        Bitmap saveBitmap = photoTempCache.get(mImgUrls[mImgPosition]);
                        saveBitmapToFile(saveBitmap, getFileNameFromUrl(mImgUrls[mImgPosition]));
                    }
                }

                @Override
                public void onClickReportPhotoOption(PhotoOptionPopupWindow.ReportPhotoInfo reportPhotoInfo) {
                    if (!NetUtils.isNetworkAvailable(ShowPhotoActivity.this)) {
                        showToast(getString(R.string.network_fail));
                    } else if (reportPhotoInfo != null && mEventIdArr != null && mImgPosition < mEventIdArr.length) {
                        Log.d(TAG, "onClickReportPhotoOption info: " + reportPhotoInfo.toString());
                        if (reportPhotoLoader == null) {
                            reportPhotoLoader = new ReportPhotoLoader();
                            reportPhotoLoader.addLoaderListener(new ReportPhotoLoaderListener());
                        }

                        // Arguments are cleared first because the loader is reused between
                        // reports.
                        reportPhotoLoader.clearArgs();
                        reportPhotoLoader.addArg("event_id", String.valueOf(mEventIdArr[mImgPosition]));
                        reportPhotoLoader.addArg("report_img_type", String.valueOf(reportPhotoInfo.illegalType));
                        reportPhotoLoader.addArg("report_user_info", reportPhotoInfo.contact);
                        reportPhotoLoader.addArg("report_msg", reportPhotoInfo.description);
                        reportPhotoLoader.load();
                    }
                }
    };

    /**
     * Reacts only to success and failure; start and finish are ignored.
     */
    private class ReportPhotoLoaderListener implements LoaderListener {
        @Override
        public void onStartLoad(InfoLoader loader) {
        }

        @Override
        public void onSuccess(InfoLoader loader, String response) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing error_no reads as -1, so only an explicit 0 counts as success; any
                // other value shows the failure text followed by the server's error_msg.
                final int errNo = json.optInt("error_no", -1);
                if (errNo != 0) {
                    showToast(getString(R.string.report_photo_failed_text) + json.optString("error_msg"));
                } else {
                    showToast(getString(R.string.report_photo_success_text));
                }
            } catch (JSONException jse) {
                // An unparseable response is only logged, with no toast.
                jse.printStackTrace();
            }
        }

        @Override
        public void onFailure(InfoLoader loader, String msg) {
            showToast(getString(R.string.report_photo_failed_text) + msg);
        }

        @Override
        public void onFinishLoad(InfoLoader loader) {
        }
    }

    /**
     * Takes the first pspic_ name found anywhere in the URL, so a URL containing pspic_1234.jpg
     * gives "pspic_1234.jpg"; without a match the name is the current time as yyyyMMdd_HHmmss plus
     * ".jpg".
     */
    private String getFileNameFromUrl(String picUrl) {
        Pattern pattern = Pattern.compile("pspic_[0-9]*.jpg");
        Matcher matcher = pattern.matcher(picUrl);
        String fileName = null;
        if (matcher.find()) {
            fileName = matcher.group(0);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timeStamp = formatter.format(new Date());
            fileName =  timeStamp + ".jpg";
        }

        return fileName;
    }

    /**
     * A null bitmap or empty name returns with no toast. JPEG compression at quality 90 runs on
     * its own thread; the resulting path is posted to the handler, or the name if writing failed.
     */
    private void saveBitmapToFile(final Bitmap bitmap, final String fileName) {
        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String filePath = FileUtils.saveBitmapToFile(bitmap, fileName, SAVE_PHOTO_QUALITY);
                Message msg = handler.obtainMessage();
                // A null path from FileUtils means the write failed, so the file name is shown
                // instead.
                msg.obj = filePath != null ? filePath : fileName;
                msg.what = filePath != null ? SAVE_PHOTO_SUCCESS : SAVE_PHOTO_FAILED;
                handler.sendMessage(msg);
            }
        }.start();
    }

}

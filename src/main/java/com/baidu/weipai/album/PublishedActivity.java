/*
 * Shows the photos chosen in SelectedItemData as a thumbnail grid and publishes them one at a
 * time. GridAdapter.loading runs a Dispatcher job that converts every path not yet counted by
 * itemIndex, appends a thumbnail for each and messages its handler to refresh the grid. Pressing
 * publish builds publishItemMap from paths to GPS info. publishItem uploads one file on a worker,
 * addPhoto then sends that photo's request, and the loader's onSuccess removes the photo from the
 * shared lists and calls publishItem for the next. interruptPublish is set by cancelling the
 * dialog or by destroying the activity, and stops the chain after the photo in flight.
 */
package com.baidu.weipai.album;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.AddPhotoLoader;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.model.PhotoGpsInfo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.net.UploadFile;
import com.baidu.weipai.threadutil.Dispatcher;
import com.baidu.weipai.threadutil.Job;
import com.baidu.weipai.threadutil.JobStateCallback;
import com.baidu.weipai.ui.BaseActivity;
import com.baidu.weipai.ui.PickAlbumActivity;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.utils.ImageUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PublishedActivity extends BaseActivity {
    private static final String TAG = PublishedActivity.class
            .getSimpleName();

    private GridView scrollGridView;
    private GridAdapter adapter = null;
    private Button publishButton;

    /**
     * Bounding size in pixels, used for both width and height, of the grid thumbnails decoded from
     * each saved temp file.
     */
    private static final int UPLOAD_PREVIEW_PICTURE_SIZE = 256;

    // 发布photo相关的请求和句柄
    private AddPhotoLoader loader;
    private ProgressDialog progressBarDialog;
    /**
     * Temp JPEG path of the photo being published, derived from curPublishItemOriginalPath and
     * deleted once the server accepts it.
     */
    private String curPublishItemPath;
    /**
     * Path of the photo in flight, as it appears in SelectedItemData.paths and as its key in
     * publishItemMap.
     */
    private String curPublishItemOriginalPath;
    /**
     * Publish queue mapping each remaining path to its GPS info, which may be null; an entry
     * leaves only when the server reports success.
     */
    private Map<String, PhotoGpsInfo> publishItemMap;
    /**
     * Read only in onSuccess after a photo is accepted, so the request in flight still completes
     * and updates the lists.
     */
    private boolean interruptPublish; // 用户主动中断发布操作

    /**
     * Message codes for GridAdapter.handler: refresh the grid after a thumbnail is added, or close
     * the loading state.
     */
    private static final int UPDATE_LOADING_STATUS = 1;
    private static final int FINISH_LOADING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectimg);
        initViews();
        // The dialog is created once here; publish, showProgressDialog and onDestroy all use this
        // one instance.
        initProgressDialog();
    }

    @Override
    protected void initViews() {
        super.initViews();
        updateTitle(SelectedItemData.paths.size());
        scrollGridView = (GridView) findViewById(R.id.scroll_grid_view);
        scrollGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 点击背景设置为透明
        adapter = new GridAdapter(this);
        // Starts or rejoins the conversion job before the adapter is attached; addLoading(false)
        // pairs with removeLoading, which runs when the handler gets FINISH_LOADING.
        adapter.update();
        addLoading(false);
        scrollGridView.setAdapter(adapter);
        scrollGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // 跳转到PickAlbumActivity
                        if (position == SelectedItemData.bitmaps.size()) {
                            Intent intent = new Intent(
                                    PublishedActivity.this,
                                    PickAlbumActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(
                                    PublishedActivity.this,
                                    PhotoActivity.class);
                            intent.putExtra("ID", position);
                            startActivity(intent);
                        }
                    }
                });
        publishButton = (Button) findViewById(R.id.publish_button);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查网络是否可用
                if (!NetUtils.isNetworkAvailable(PublishedActivity.this)) {
                    showToast(getString(R.string.network_fail));
                    return;
                }
                if (SelectedItemData.paths.size() != 0) {
                    // construct the upload item info list
                    if (publishItemMap == null) {
                        publishItemMap = new HashMap<String, PhotoGpsInfo>();
                    } else {
                        publishItemMap.clear();
                    }

                    // GPS info is read up front for every path; addPhoto attaches it only when
                    // both coordinates are non-empty.
                    for (int i = 0; i < SelectedItemData.paths.size(); i++) {
                        publishItemMap.put(SelectedItemData.paths.get(i),
                                ImageUtils
                                        .getPhotoGpsInfo(SelectedItemData.paths.get(i)));
                    }
                    interruptPublish = false;
                    showProgressDialog(getString(R.string.submit_ongoing_text));
                    // Progress runs from 0 to the photo count; each success sets it to max minus
                    // the entries still queued, so with 5 photos and 3 left it shows 2.
                    setProgressDialogStartContent(SelectedItemData.paths.size());
                    publishItem();
                } else {
                    showToast(getString(R.string.ask_user_to_pick_the_publish_photo_text));
                }
            }
        });
    }

    /**
     * The title is the waiting text alone for 0; otherwise the count is appended, so 3 gives the
     * text followed by (3).
     */
    public void updateTitle(int newItemCount) {
        String title;
        if (newItemCount == 0) {
            title = getString(R.string.wait_to_publish_photos_text);
        } else {
            title = new StringBuilder()
                    .append(getString(R.string.wait_to_publish_photos_text))
                    .append(" (").append(newItemCount).append(")").toString();
        }
        setTitle(title);
    }

    /**
     * Takes the text between the last slash and the last dot, so /sdcard/DCIM/img_01.jpg gives
     * img_01 and the result is WEIPAI_TEMP_PATH followed by img_01.JPEG. Expects a dot after the
     * last slash, or substring throws. Photos with the same base name in different folders get the
     * same path. This is the same base name the loading job passes to
     * FileUtils.saveTempPhotoBitmap.
     */
    private String makePhotoUploadFilePath(String originFilePath) {
        // temp file name
        String fileName = originFilePath.substring(
                originFilePath.lastIndexOf("/") + 1,
                originFilePath.lastIndexOf("."));
        // construct image full path
        String uploadFilePath = new StringBuilder(FileUtils.WEIPAI_TEMP_PATH)
                .append(fileName).append(".JPEG").toString();
        return uploadFilePath;
    }

    /**
     * Touching outside does not close the dialog, but a cancel such as the back key sets
     * interruptPublish and leaves the upload in flight to finish.
     */
    private void initProgressDialog() {
        progressBarDialog = new ProgressDialog(this);
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBarDialog.setTitle(getString(R.string.commit_item_now_text));
        progressBarDialog.setCanceledOnTouchOutside(false);
        progressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                interruptPublish = true;
            }
        });
    }

    private void setProgressDialogStartContent(int itemTotalNum) {
        if (progressBarDialog != null) {
            progressBarDialog.setMax(itemTotalNum);
            progressBarDialog.setProgress(0);
        }
    }

    protected void showProgressDialog(String content) {
        if (progressBarDialog != null) {
            progressBarDialog.setMessage(content);
            progressBarDialog.show();
        }
    }

    /**
     * hide keeps the dialog for reuse by later presses; only onDestroy dismisses it.
     */
    protected void hideProgressDialog() {
        if (progressBarDialog != null) {
            progressBarDialog.hide();
        }
    }

    /**
     * Uploads the file of one queued photo on a Dispatcher job. The chain continues only through
     * addPhoto's success path, so photos go strictly one at a time. HashMap iteration order is
     * unspecified, so the upload order may differ from the grid order.
     */
    private void publishItem() {
        // 如果发布队列中没有信息项了，这退出
        if (publishItemMap.size() == 0) {
            return;
        }

        // 取出路径Map的第一项
        curPublishItemOriginalPath = publishItemMap.keySet().iterator()
                .next();

        // 检查路径有效性
        if (TextUtils.isEmpty(curPublishItemOriginalPath)) {
            return;
        }

        // 生成提交用图片文件路径
        curPublishItemPath = makePhotoUploadFilePath(curPublishItemOriginalPath);

        // submit task in background thread
        Dispatcher.getInstance().submitJob(new Job() {

            @Override
            public int getPriority() {
                return PRIORITY_LOW;
            }

            @Override
            public String getName() {
                return getString(R.string.submit_action_text);
            }

            @Override
            public void doWork() {
                boolean success = uploadPhoto();
                // 如果上传图片成功就开始添加photo，否则执行失败处理去除进度条
                if (success) {
                    PublishedActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addPhoto();
                        }
                    });
                } else {
                    // An upload failure only hides the dialog: the photo stays queued and listed,
                    // and no message is shown.
                    PublishedActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                }
            }

        });
    }

    /**
     * Sends the request for curPublishItemOriginalPath once its file is uploaded. The loader and
     * its listener are built on first use and then reused, so the listener acts on whichever photo
     * is current when the reply arrives.
     */
    private void addPhoto() {
        if (loader == null) {
            loader = new AddPhotoLoader();
            loader.addLoaderListener(new LoaderListener() {
                @Override
                public void onStartLoad(InfoLoader loader) {
                }

                @Override
                public void onSuccess(InfoLoader loader,
                        String jsonContent) {
                    try {
                        JSONObject jObj = new JSONObject(jsonContent);
                        int error_no = jObj.optInt("error_no", -1);
                        // optInt defaults to -1, so a reply without error_no counts as a failure,
                        // and unparsable JSON fails through the catch below.
                        if (error_no == 0) {
                            // PUBLISH SUCCESS
                            // 1、清理引用
                            int idxForDeleteBitmap = SelectedItemData.paths
                                    .indexOf(curPublishItemOriginalPath);
                            SelectedItemData.paths
                                    .remove(curPublishItemOriginalPath);

                            if (idxForDeleteBitmap != -1) {
                                SelectedItemData.bitmaps
                                        .remove(idxForDeleteBitmap);
                            }
                            SelectedItemData.itemIndex--;
                            publishItemMap
                                    .remove(curPublishItemOriginalPath);
                            // 2、结束任务等待的情况 直接退出
                            FileUtils.deleteTempFile(curPublishItemPath);

                            // A cancel or destroy during this request ends the chain here, after
                            // the accepted photo is removed; the rest stay queued and shown.
                            if (interruptPublish) {
                                adapter.notifyDataSetChanged();
                                updateTitle(SelectedItemData.paths.size());
                                return;
                            }

                            // 3、如果发布任务map为空则退出
                            if (publishItemMap.size() > 0) {
                                // The grid and title follow the shrunk lists, whatever the next
                                // photo's fate.
                                adapter.notifyDataSetChanged();
                                updateTitle(SelectedItemData.paths.size());
                                progressBarDialog.setProgress(progressBarDialog
                                        .getMax() - publishItemMap.size());
                                publishItem();
                            } else {
                                // UPDATE THE UI
                                progressBarDialog
                                        .setProgress(progressBarDialog.getMax());
                                hideProgressDialog();
                                showToast(getString(R.string.submit_success_text));
                                FileUtils.deleteTempPhotoDir();
                                SelectedItemData.bitmaps.clear();
                                SelectedItemData.paths.clear();
                                SelectedItemData.itemIndex = 0;
                                adapter.notifyDataSetChanged();
                                updateTitle(SelectedItemData.paths.size());
                            }
                        } else {
                            // PUBLISH FAILED
                            hideProgressDialog();
                            showToast(getString(R.string.submit_failed_text));
                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        showToast(getString(R.string.submit_failed_text));
                    }
                }

                @Override
                public void onFinishLoad(InfoLoader loader) {
                }

                @Override
                public void onFailure(InfoLoader loader,
                        String errorMsg) {
                    // A request failure also ends the chain and keeps the photo; the grid and
                    // title are refreshed because earlier photos may have been removed.
                    adapter.notifyDataSetChanged();
                    updateTitle(SelectedItemData.paths.size());
                    hideProgressDialog();
                    showToast(getString(R.string.submit_failed_text));
                }
            });
        }

        Map<String, String> argsMap = new HashMap<String, String>();
        // pic comes from AppContext's current pic id, and the same BDUSS value is sent both as an
        // argument and as a cookie.
        argsMap.put("pic", AppContext.getAppContext().getPicId());// pic_id
        argsMap.put("user_id", ConfigUtils.getInstance()
                .getUid()); // user_id
        argsMap.put("BDUSS", ConfigUtils.getInstance().getBduss());// BDUSS
        Log.d(TAG, "PhotoFilePath: " + curPublishItemPath);
        // loc_x and loc_y are added only when GPS info exists and both longitude and latitude are
        // non-empty.
        if (publishItemMap.get(curPublishItemOriginalPath) != null) {
            if (publishItemMap.get(curPublishItemOriginalPath) != null
                    && !TextUtils.isEmpty(publishItemMap
                            .get(curPublishItemOriginalPath).getLongtitude())
                    && !TextUtils.isEmpty(publishItemMap
                            .get(curPublishItemOriginalPath).getLatitude())) {
                Log.d(TAG, "Longtitude: "
                        + publishItemMap
                                .get(curPublishItemOriginalPath).getLongtitude());
                Log.d(TAG, "Latitude: "
                        + publishItemMap
                                .get(curPublishItemOriginalPath).getLatitude());
                argsMap.put("loc_x", publishItemMap.get(
                        curPublishItemOriginalPath).getLongtitude());// longtitude
                argsMap.put("loc_y",
                        publishItemMap
                                .get(curPublishItemOriginalPath).getLatitude());// latitude
            }
        }

        // Args are cleared on every call because the one loader is reused for every photo.
        loader.clearArgs();
        loader.addArgs(argsMap);
        loader.addCookieToHeader(NetUtils
                .generateBDUSSCookieItemString(ConfigUtils.getInstance()
                        .getBduss()));

        // 添加loader进行请求
        loader.load();
    }

    private boolean uploadPhoto() {
        // Blocking upload called on the Dispatcher worker; its result decides whether addPhoto
        // runs.
        return UploadFile.uploadPhotoFiles(curPublishItemPath);
    }

    @Override
    protected void onRestart() {
        // Runs loading() again so paths added while another screen was in front get thumbnails.
        // Paths already converted are skipped via itemIndex. As on opening, the loading dialog
        // keeps publish, which changes the lists the conversion walks, from starting until then.
        adapter.update();
        addLoading(false);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The title is recomputed from the shared paths list each time the screen comes to the
        // front.
        updateTitle(SelectedItemData.paths.size());
        super.onResume();
    }

    /**
     * Shows one thumbnail per entry of SelectedItemData.bitmaps plus a trailing add cell, and owns
     * the conversion job that fills bitmaps from paths.
     */
    public class GridAdapter extends BaseAdapter {
        @SuppressWarnings("unused")
        private boolean shape; 

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        private LayoutInflater inflater;
        @SuppressWarnings("unused")
        private int selectedPosition = -1; // 已选中的位置 

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void update() {
            loading();
        }

        @Override
        public int getCount() {
            // Capped at MAX_ITEM_INDEX + 1, which is 100 cells: 3 thumbnails give 4 cells, while
            // 100 thumbnails give 100 cells and no add cell.
            return Math.min(SelectedItemData.bitmaps.size() + 1,
                    SelectedItemData.MAX_ITEM_INDEX + 1);
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // Recycled views keep their ViewHolder in the tag, so findViewById runs only for newly
            // inflated cells.
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_published_grida, parent, false);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == SelectedItemData.bitmaps.size()
                    && position < SelectedItemData.MAX_ITEM_INDEX + 1) {
                // The add icon is decoded from resources each time this cell is bound.
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_addpic_unfocused));
            } else if (position < SelectedItemData.bitmaps.size()) {
                holder.image.setImageBitmap(SelectedItemData.bitmaps
                        .get(position));
            }

            return convertView;
        }

        public class ViewHolder {
            public ImageView image;
        }

        /**
         * Built without a Looper argument, so it handles messages on the thread that creates the
         * adapter; the conversion job sends to it from its worker.
         */
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_LOADING_STATUS:
                    adapter.notifyDataSetChanged();
                    break;
                case FINISH_LOADING:
                    removeLoading();
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Keeps at most one conversion job under the tag loading job. If one is still registered,
         * a new call only attaches a callback that sends FINISH_LOADING when it ends, and that
         * job's loop re-reads paths.size() on each pass.
         */
        public void loading() {
            if (Dispatcher.getInstance().getJobWithTag("loading job") != null) {
                Dispatcher.getInstance().setJobFinishCallbackWithTag(
                        "loading job", new LoadJobStateCallback());
                return;
            } else {
                // submit task to dispatch
                Dispatcher.getInstance().submitJobWithTag(
                        "loading job", new Job() {

                            @Override
                            public int getPriority() {
                                return PRIORITY_LOW;
                            }

                            @Override
                            public String getName() {
                                return getString(R.string.compress_photos_ongoing_text);
                            }

                            @Override
                            public void doWork() {
                                // main logic
                                if (SelectedItemData.itemIndex == SelectedItemData.paths.size()) {
                                    handler.sendEmptyMessage(UPDATE_LOADING_STATUS);
                                }
                                // Converts paths from itemIndex onward. For each one, the rotated
                                // image is saved under its base name with the argument 80, the
                                // decoded bitmap is recycled, and a thumbnail bounded to 256
                                // pixels is decoded from the saved file and appended, keeping
                                // bitmaps[i] matched to paths[i].
                                while (SelectedItemData.itemIndex <= SelectedItemData.paths
                                        .size() - 1) {
                                    String path = SelectedItemData.paths
                                            .get(SelectedItemData.itemIndex);

                                    Bitmap bm = SelectedItemData
                                            .revitionImageSize(path);

                                    String fileName = path.substring(
                                            path.lastIndexOf("/") + 1,
                                            path.lastIndexOf("."));

                                    // A path that fails to decode stops the loop without advancing
                                    // itemIndex, so the next loading() call retries it;
                                    // FINISH_LOADING is still sent.
                                    if (bm == null)
                                        break;
                                    String filePath = FileUtils
                                            .saveTempPhotoBitmap(bm,
                                                    fileName, 80);
                                    bm.recycle();
                                    SelectedItemData.bitmaps.add(ImageUtils
                                            .getBitmapFromFile(filePath,
                                                    UPLOAD_PREVIEW_PICTURE_SIZE,
                                                    UPLOAD_PREVIEW_PICTURE_SIZE));
                                    handler.sendEmptyMessage(UPDATE_LOADING_STATUS);
                                    // Advanced only after the thumbnail is appended, so a failure
                                    // earlier in this pass leaves the path to be converted again.
                                    SelectedItemData.itemIndex++;
                                }

                                // post to handler
                                handler.sendEmptyMessage(FINISH_LOADING);
                            }
                        });
            }
        }

        /**
         * Used when loading() finds the job already running, so the loading state opened by that
         * call is still closed.
         */
        private class LoadJobStateCallback implements JobStateCallback {
            @Override
            public void onJobFinished() {
                // post to handler
                handler.sendEmptyMessage(FINISH_LOADING);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Keeps a reply that arrives after this point from queueing the next photo; dismiss
        // releases the dialog instead of hiding it.
        interruptPublish = true;
        progressBarDialog.dismiss();
        Log.d(TAG, "PublishedActivity onDestroy()");
        super.onDestroy();
    }
}

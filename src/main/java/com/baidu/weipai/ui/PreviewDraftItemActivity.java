/*
 * Shows the current user's saved drafts full-screen in a swipeable pager, starting at the draft
 * index passed as "position". onCreate sets an empty adapter and calls loadDraftEventData. That
 * method queries the drafts on a worker thread and posts the list to handler. On the UI thread the
 * handler stores the list, refreshes the adapter and jumps to the starting page. When the activity
 * finishes, the index of the page last selected goes back to the caller as "preview_position".
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.widget.HackyPhotoViewPager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PreviewDraftItemActivity extends Activity {

    private static final String TAG  = PreviewDraftItemActivity.class.getSimpleName();
    /**
     * The what code of the message that carries the loaded draft list from the worker thread.
     */
    private static final int SHOW_PREVIEW_PHOTO = 0x1;
    /**
     * One page is kept on each side of the current one, so at most three PhotoViews hold decoded
     * bitmaps.
     */
    private static final int PREVIEW_OFFSCREEN_NUM = 1;
    /**
     * Passed to ImageUtils.getBitmapFromFile as both width and height when a page is decoded.
     */
    private static final int PREVIEW_PHOTO_SIZE = 480;

    /**
     * The starting index from the intent. It is only used once the drafts arrive, because until
     * then the pager has no pages.
     */
    private int position;
    private HackyPhotoViewPager pager;
    private ArrayList<PhotoView> viewList;

    private ArrayList<DraftEvent> draftItems;
    private DraftItemPageAdaper adapter;
    /**
     * Updated only by onPageSelected and starts at 0, which matches a start at page 0.
     */
    private int previewPosition;

    /**
     * Created while the activity is built, so it is bound to the main thread's looper and
     * handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PREVIEW_PHOTO:
                // The loaded drafts are taken here, on the UI thread, and the pager is told of them
                // before it jumps to the requested draft without animation.
                draftItems = (ArrayList<DraftEvent>) msg.obj;
                adapter.notifyDataSetChanged();
                pager.setCurrentItem(position, false);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    };

    private ViewPager.OnPageChangeListener pageChangeListener  = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            previewPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_draft_item);
        pager = (HackyPhotoViewPager) findViewById(R.id.preview_photos_view_pager);
        pager.setOnPageChangeListener(pageChangeListener);
        // With no "position" extra the preview starts at the first draft.
        position = getIntent().getIntExtra("position", 0);
        adapter = new DraftItemPageAdaper();
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(PREVIEW_OFFSCREEN_NUM);
        // The load is asynchronous, so the pager shows no pages until the handler receives the
        // list.
        loadDraftEventData();
    }
    
    
    @Override
    protected void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Gives back the helper that loadDraftEventData took.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    private void loadDraftEventData() {
        // getHelper takes a usage on the shared helper, and onDestroy releases it. That also
        // happens when getDao fails and the load stops early.
        DBHelper helper = OpenHelperManager.getHelper(this, DBHelper.class);
        
        if (null != helper) {
            Dao<DraftEvent, String> draftDao;
            try {
                draftDao = helper.getDao(DraftEvent.class);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            final Dao<DraftEvent, String> dao = draftDao;
            // The query runs off the UI thread, and its result reaches the views only through the
            // handler.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        QueryBuilder<DraftEvent, String> qb = dao.queryBuilder();
                        Where<DraftEvent, String> where = qb.where();
                        where.eq("uid", ConfigUtils.getInstance().getUid());
                        qb.setWhere(where);
                        // Sorted by id in descending order, so index 0 is the draft with the
                        // highest id, and the "position" extra indexes this order.
                        qb.orderBy("id", false);
                        ArrayList<DraftEvent> items = (ArrayList<DraftEvent>) qb.query();
                        PreviewDraftItemActivity.this.handler.obtainMessage(SHOW_PREVIEW_PHOTO, items).sendToTarget();
                    } catch (SQLException e) {
                        // On a query failure the error is only printed, no message is posted, and
                        // the pager stays empty.
                        e.printStackTrace();
                    }
                }

            }).start();
        }
    }
    

    private void initImageViewList() {
        if (null != draftItems) {
            
            if (draftItems.size() == 0) {
            }
        }
    }

    private class DraftItemPageAdaper extends PagerAdapter {

        @Override
        public int getCount() {
            // Gives 0 pages before the drafts load, so the pager builds nothing until
            // notifyDataSetChanged.
            return draftItems != null ? draftItems.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "instaniateItem position: " + position);
            PhotoView view = null;
            // An index past the list gives back null and adds no view.
            if (position < this.getCount()) {
                view = new PhotoView(container.getContext());
                // The file is decoded on the UI thread each time a page is built, including pages
                // rebuilt after being destroyed.
                view.setImageBitmap(ImageUtils.getBitmapFromFile(draftItems.get(position).getPath(),
                        PREVIEW_PHOTO_SIZE, PREVIEW_PHOTO_SIZE));
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "destroyItem position: " + position);
            // The page object is the PhotoView itself, matching isViewFromObject's identity check.
            container.removeView((View) object);
        }

    }
    
    
    @Override
    public void finish() {
        // Because this runs in finish, the position goes back however the activity closes, the
        // back key included.
        Intent data = new Intent();
        data.putExtra("preview_position", previewPosition);
        // The result code is RESULT_CANCELED, so callers have to read preview_position rather than
        // wait for RESULT_OK.
        this.setResult(RESULT_CANCELED, data);
        super.finish();
    }

}

/*
 * Shows popular recommended photos in a pull-to-refresh grid or in a plain list, as chosen by the
 * static curViewType when the views are built. loadData asks GetHotphotoLoader for every entry,
 * with this fragment as its listener. onSuccess parses the JSON into recommends, and onFailure
 * shows a "refresh now" view. Pulling down reloads from the server. Pulling up only raises the
 * adapter's count by 30, showing more of the items already loaded. Tapping an item opens
 * EventShowActivity for that item's user, event and cover.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.RecommendAdapter;
import com.baidu.weipai.loader.GetHotphotoLoader;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.model.Recommend;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.widget.WeipaiFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends WeipaiFragment {

    public static final int     AS_GRID_VIEW        = 1;
    public static final int     AS_LIST_VIEW        = 2;
    private static final int    SHOW_MORE_PICTURE_NUM      = 30;

    /**
     * Static, so it is shared by every instance. It is read only in initViews, so a change shows
     * the next time the views are built.
     */
    public static int           curViewType         = AS_GRID_VIEW;
    /**
     * A constant true, so every response body is written to the log in full.
     */
    private static final boolean debug              = true;
    private static final String TAG              = RecommendFragment.class.getSimpleName();

    private RecommendAdapter    adapter;

    private GetHotphotoLoader   loader;
    private PullToRefreshGridView     recommendGridView;
    private ListView            recommendList;
    /**
     * The same list object goes to the adapter, and onSuccess clears and refills it in place so
     * the adapter sees the new data.
     */
    private List<Recommend>     recommends          = new ArrayList<Recommend>();
    private TextView            refreashNowView;

    @Override
    protected void initViews(ViewGroup container) {
        super.initViews(container);

        body = LayoutInflater.from(getActivity()).inflate(R.layout.activity_recommend, container, false);
        recommendList = (ListView) findViewById(R.id.list);
        recommendGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_recommend_grid_view);
        recommendGridView.setAlwaysDrawnWithCacheEnabled(true);
        // BOTH turns on pull-down reload and pull-up "show more" on the grid.
        recommendGridView.setMode(PullToRefreshBase.Mode.BOTH);
        recommendGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // No request is made: the visible count grows by SHOW_MORE_PICTURE_NUM, so 30
                // becomes 60. The refresh then ends at once.
                adapter.setCount(adapter.getCount() + SHOW_MORE_PICTURE_NUM);
                adapter.notifyDataSetChanged();
                refreshView.onRefreshComplete();
            }

        });

        adapter = new RecommendAdapter(recommends, getActivity(), recommendGridView);
        // Only one of the two views is used. The refresh callbacks still go to the grid, even in
        // list mode.
        if (curViewType == AS_GRID_VIEW) {
            recommendList.setVisibility(View.GONE);
            recommendGridView.setAdapter(adapter);
            recommendGridView.setOnItemClickListener(new PhotoItemClickListener());
        } else {
            recommendGridView.setVisibility(View.GONE);
            recommendList.setAdapter(adapter);
            recommendList.setOnItemClickListener(new PhotoItemClickListener());
        }

        refreashNowView = (TextView) findViewById(R.id.refresh_now);
        refreashNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh view is hidden only once a network is available and a load has
                // started; otherwise a toast is shown and it stays.
                if (NetUtils.isNetworkAvailable(getActivity())) {
                    loadData();
                    v.setVisibility(View.GONE);
                } else {
                    showToast(getString(R.string.network_fail));
                }

            }
        });

        View mapIcon = findViewById(R.id.gotoMap);
        mapIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host must be a HomeActivity or this cast throws.
                HomeActivity home = (HomeActivity)getActivity();
                home.gotoMapMode();
            }

        });

        // Each time the views are built, a fresh load starts.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view with nothing to show starts a new load.
        if (!hidden && adapter != null && adapter.getCount() == 0) {
            loadData();
        }

    }

    private void loadData() {
        // The loader and its listener are set up once and reused by later calls.
        if (this.loader == null) {
            this.loader = new GetHotphotoLoader();
            loader.addLoaderListener(this);
        }

        loader.addArg("start", "0");
        // Asks for every entry, from 0 to Integer.MAX_VALUE; paging is done on the client through
        // the adapter's count.
        loader.addArg("count", String.valueOf(Integer.MAX_VALUE));
        loader.load();
    }

    @Override
    public void onSuccess(InfoLoader loader, String response) {
        // A response that arrives after the fragment has left its activity is dropped.
        if (this.getActivity() == null) {
            return;
        }

        if (debug) {
            Log.d(TAG, "JSONObject content: " + response);
        }

        try {
            JSONObject info = new JSONObject(response);
            // getInt throws JSONException when error_no is missing, and the catch below handles
            // that like a failed request.
            int errorCode = info.getInt("error_no");
            if (errorCode == 0) {
                JSONArray array = info.getJSONArray("data");
                recommends.clear();
                int len = array.length();
                // only whole rows of three are shown
                int overLen = len % 3;
                len -= overLen;
                Recommend recom;
                for (int i = 0; i < len; i++) {
                    JSONObject obj = array.getJSONObject(i);
                    recom = new Recommend();
                    recom.setAvatar(obj.optString("user_photo", ""));
                    recom.setName(obj.optString("user_name", ""));
                    recom.setUid(obj.optString("user_id", ""));
                    recom.setEventId(obj.optString("event_id"));
                    recom.setCover(obj.optString("160_path", ""));
                    recom.setOriginalCoverPath(obj.optString("path", ""));
                    recommends.add(recom);
                }
                refreashNowView.setVisibility(View.GONE);
                // Keeps a count the user has already grown and raises anything smaller to 30: 60
                // stays 60, and 0 becomes 30.
                adapter.setCount(adapter.getCount() > SHOW_MORE_PICTURE_NUM ? adapter.getCount() : SHOW_MORE_PICTURE_NUM);
                adapter.notifyDataSetChanged();
                recommendGridView.onRefreshComplete();
            } else {
                showToast(getString(R.string.request_failed_text));
                recommendGridView.onRefreshComplete();
            }

        } catch (JSONException e) {
            showToast(getString(R.string.request_failed_text));
            recommendGridView.onRefreshComplete();
        }

    }

    public void onFailure(InfoLoader loader, String msg) {
        super.onFailure(loader, msg);
        // Shows the refresh view so the user can retry, and stops any pull spinner still running.
        refreashNowView.setVisibility(View.VISIBLE);
        recommendGridView.onRefreshComplete();
    }

    private class PhotoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes recommends directly, so it matches the adapter's order of
            // items.
            Recommend recom = recommends.get(position);
            Intent intent = new Intent();
            intent.setClass(RecommendFragment.this.getActivity(), EventShowActivity.class);
            intent.putExtra("uid", recom.getUid());
            intent.putExtra("event_id", recom.getEventId());
            intent.putExtra("coverPath", recom.getOriginalCoverPath());
            startActivity(intent);
        }
    }

}

/*
 * Feeds recommendation covers to a pull-to-refresh grid and also serves as that grid's scroll
 * listener. getView only shows a cached bitmap or a placeholder, and it tags the ImageView with
 * its cover URL. Downloads start from loadBitmaps, which runs on the first scroll callback that
 * has visible items and again whenever scrolling stops; any scroll movement cancels pending tasks.
 * Each RecommendImagesLoadTask stores its bitmap in the shared BitmapLruCache and finds its target
 * view through that URL tag. The item count comes from setCount rather than from the list, so
 * callers set it after the data changes.
 */
package com.baidu.weipai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Recommend;
import com.baidu.weipai.ui.RecommendFragment;
import com.baidu.weipai.utils.BitmapLruCache;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * recommend的Adapter
 */
@SuppressLint("NewApi")
public class RecommendAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	
	private List<Recommend> recommends = new ArrayList<Recommend>();
	private Context context;
	/**
	 * This is the number of items reported to the grid. It starts at 0, so nothing shows until
	 * setCount is called.
	 */
	private int count;
	private LayoutInflater inflater;
	
	/**
	 * Stays true until the first onScroll that has visible items, which loads that first screen of
	 * images.
	 */
	private boolean isFirstEnter = true;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Holds tasks that are started but not yet finished or cancelled, so cancelAllTasks can reach
	 * them.
	 */
	private Set<RecommendImagesLoadTask> taskCollection;
	private PullToRefreshGridView mRecommendGridView;
	
	private BitmapLruCache<String> mBitmapLruCache;
	
	public RecommendAdapter(List<Recommend> recommends,Context context, PullToRefreshGridView recommendGridView){
		this.recommends = recommends;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		taskCollection = new HashSet<RecommendImagesLoadTask>();
		
		// The cache is keyed by cover URL and created with the argument 16.
		mBitmapLruCache = new BitmapLruCache<String>(16);		
		
		this.mRecommendGridView = recommendGridView;
		
		
		// The adapter registers itself here so the grid's scroll events drive both the label
		// changes and the image loading.
		this.mRecommendGridView.setOnScrollListener(this);
	}
	
	public void setCount(int c){
		// The requested count is clamped to the list size. With 20 items, setCount(30) gives 20
		// and setCount(5) gives 5; a null list gives 0.
		if(recommends == null)
			count = 0;
		else if(c <= recommends.size())
			this.count = c;
		else
			this.count = recommends.size();
	}
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return recommends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 获取recommend在list的位置
	 * @param imageUri
	 * @return
	 */
	private int findRecommendItemPos(String imageUri){
		// This is a linear search by cover URL. When nothing matches it returns 0, the same result
		// as a match at the first position.
		for(int i=0; i < recommends.size(); i++){
			Recommend r = recommends.get(i);
			if(r.getCover().equals(imageUri)){
				return i;
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;  
		// RecommendFragment.curViewType picks the layout: AS_LIST_VIEW inflates the list row with name and
		// avatar, AS_GRID_VIEW the grid cell with only the image, leaving nameView and avatarView null.
		if (null == convertView && RecommendFragment.curViewType == RecommendFragment.AS_LIST_VIEW) {  
			convertView = inflater.inflate(R.layout.recommend_list_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.image);
			holder.nameView = (TextView)convertView.findViewById(R.id.name);
			holder.avatarView = (ImageView)convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		}else if(null == convertView && RecommendFragment.curViewType == RecommendFragment.AS_GRID_VIEW){
			convertView = inflater.inflate(R.layout.recommend_grid_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Recommend r = recommends.get(position);
		
		// loadBitmaps and finished tasks find this view through its URL tag. A recycled view gets
		// the new URL here, so a late download for its old URL no longer finds it.
		holder.imageView.setTag(r.getCover());
		setImageView(r.getCover(), holder.imageView);
		
		return convertView;
	}
	
	/**
	 * 从缓存中获取图片，如果缓存中有图片，则直接显示缓存图片，否则显示默认图片，等待滚动停止后图片加载程序下载
	 * @param imageUrl图片url
	 * @param imageView
	 */
	private void setImageView(String imageUrl, ImageView imageView) {
		// Nothing is downloaded here, which keeps binding cheap during scrolling. A cache miss
		// shows recommend_def until the next loadBitmaps.
		Bitmap bitmap = mBitmapLruCache.getBitmapFromMemoryCache(imageUrl);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.recommend_def);
		}
	}
	
	static class ViewHolder
	{
		ImageView imageView;
		TextView nameView;
		ImageView avatarView;
	}
	
	/**
	 * 下载推荐图片
	 *
	 */
	class RecommendImagesLoadTask extends AsyncTask<String, Void, Bitmap>{

		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept for onPostExecute, which runs on the main thread and needs it to
			// look up the view.
			imageUrl = params[0];
			Bitmap bitmap = getBitmapFromNetwork(params[0]);
			if(bitmap != null){
				// Only successful decodes are cached, so a URL that failed is tried again on the
				// next load.
				mBitmapLruCache.addBitmapToMemoryCache(params[0], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			
			// The view may have been recycled or scrolled away. In that case findViewWithTag
			// returns null and only the cache keeps the result.
			ImageView imageView = (ImageView) mRecommendGridView.findViewWithTag(imageUrl);
			if(imageView != null && bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}

		@Override
		protected void onCancelled(Bitmap bitmap) {
			// A cancelled task skips onPostExecute, so it leaves the set here.
			taskCollection.remove(this);
		}
		
		/**
		 * 从网络上获取图片，失败时返回null
		 * @param imageUrl
		 * @return
		 */
		private Bitmap getBitmapFromNetwork(String imageUrl) {
			// Any failure, such as a malformed URL, a network error or data that cannot be
			// decoded, yields null. The stream is closed by try-with-resources either way.
			Bitmap bitmap = null;
			try {
				URL url = new URL(imageUrl);
				try (InputStream in = url.openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
			}
			return bitmap;
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		
		// At the top of the grid the pull labels describe refreshing; when the last item is
		// visible they describe loading more. Between those two cases the labels keep whatever was
		// last set.
		if(firstVisibleItem == 0){
            // Set a label to be displayed to the user
			ILoadingLayout proxy = mRecommendGridView.getLoadingLayoutProxy();
			proxy.setPullLabel(context.getString(R.string.pull_label_update_picture_text));
			proxy.setReleaseLabel(context.getString(R.string.release_label_update_picture_text));
			proxy.setRefreshingLabel(context.getString(R.string.refresh_label_update_picture_text));
		}else if(totalItemCount > 0 && firstVisibleItem+visibleItemCount >= totalItemCount){
			ILoadingLayout proxy = mRecommendGridView.getLoadingLayoutProxy();
			proxy.setPullLabel(context.getString(R.string.pull_label_load_more_picture_text));
			proxy.setReleaseLabel(context.getString(R.string.release_label_load_more_picture_text));
			proxy.setRefreshingLabel(context.getString(R.string.refresh_label_load_more_picture_text));
		}
		
		// 首次进入时加载可见的图片
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当GridView静止时才去下载图片，GridView滑动时取消所有正在下载的任务
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The position saved by the last onScroll is used, because this callback carries no
			// range of its own.
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelAllTasks();
		}
	}
	
	/**
	 * 取消所有正在下载或等待下载的任务。
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (RecommendImagesLoadTask task : taskCollection) {
				// cancel(false) does not interrupt a running download: it still caches the bitmap,
				// but onPostExecute is skipped (onCancelled runs instead), so the view updates on the
				// next loadBitmaps.
				task.cancel(false);
			}
		}
	}

	/**
	 * 加载Bitmap对象。此方法会在LruCache中检查所有屏幕中可见的ImageView的Bitmap对象，如果发现任何一个ImageView的Bitmap对象不在缓存中，
	 * 则会开启异步线程去下载图片。
	 * @param firstVisibleItem
	 *            第一个可见的ImageView的下标
	 * @param visibleItemCount
	 *            一屏有多少张图片可见
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			// Each visible position is checked in turn. A cache miss starts a task for that URL,
			// and a hit is drawn at once on the tagged view. If the range runs past the list, get
			// throws and the catch ends the loop, leaving the later positions unloaded.
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				String imageUrl = recommends.get(i).getCover();
				Bitmap bitmap = mBitmapLruCache.getBitmapFromMemoryCache(imageUrl);
				if (bitmap == null) {
					RecommendImagesLoadTask task = new RecommendImagesLoadTask();
					taskCollection.add(task);
					task.execute(imageUrl);
				} else {
					ImageView imageView = (ImageView) mRecommendGridView
							.findViewWithTag(imageUrl);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

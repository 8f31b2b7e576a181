/*
 * Lists draft events as rows with a thumbnail, a description and a checkbox, and records which
 * ones the user selects. The selection lives in a caller-supplied list mirrored by a HashSet, so
 * setSelectedItems must run before any checkbox is toggled. getView shows only thumbnails already
 * in the memory cache. Background tasks, started from the scroll callbacks, decode the missing
 * thumbnails and are cancelled when scrolling starts. The adapter installs itself as the
 * ListView's scroll listener.
 */
package com.baidu.weipai.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.utils.BitmapLruCache;
import com.baidu.weipai.utils.ImageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class DraftboxAdapter extends ArrayListAdapter<DraftEvent> implements OnScrollListener {
    static private final String TAG=DraftboxAdapter.class.getSimpleName();
    
    static private final int IMAGE_ITEM_WIDTH = 128;
    static private final int IMAGE_ITEM_HEIGHT=128;
    /**
     * Last visible window reported by onScroll, reused by onScrollStateChanged when the list comes
     * to rest.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    
    private ListView draftImageListView;
    private BitmapLruCache<String> draftImageCache;
    /**
     * Stays true until onScroll first sees visible rows; setFirstEnter(true) re-arms that initial
     * load.
     */
    private boolean isFirstEnter=true;
    
    public boolean isFirstEnter() {
		return isFirstEnter;
	}

	public void setFirstEnter(boolean isFirstEnter) {
		this.isFirstEnter = isFirstEnter;
	}
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void initImageCache() {
		draftImageCache =new BitmapLruCache<String>(16);
    }
    

	private Set<DraftImageWorkerTask> taskCollection;
    /**
     * False while getView binds a row. Without this, setChecked on a recycled checkbox would fire
     * the listener left from its previous position and change that item's selection.
     */
    private boolean canChecked;
    private List<DraftEvent> selectedItems;
    private HashSet<DraftEvent> selectedItemsSet;
    
    public List<DraftEvent> getSelectedItems() {
		return selectedItems;
	}

	/**
	 * The list is kept by reference, so toggles add to and remove from the caller's own list; the
	 * set mirror gives fast membership checks while binding. The list must be non-null.
	 */
	public void setSelectedItems(List<DraftEvent> selectedItems) {
		this.selectedItems = selectedItems;
		if(null!=selectedItemsSet){
			selectedItemsSet.clear();
			selectedItemsSet=null;
		}
		selectedItemsSet=new HashSet<DraftEvent>();
		for(int i=0;i<this.selectedItems.size();i++){
			selectedItemsSet.add(this.selectedItems.get(i));
		}
	}



	/**
	 * Per-position toggle flags, flipped on each user change. The checkbox state shown comes from
	 * selectedItemsSet, not from this array.
	 */
	private boolean[] hasChecked;
    
    public DraftboxAdapter(Activity context,ListView listView) {
		super(context);
		initImageCache();
		taskCollection = new HashSet<DraftImageWorkerTask>();
		draftImageListView=listView;
		draftImageListView.setOnScrollListener(this);
	}
    
	@Override
	protected void doAfterSetList() {
		// Reallocated with all values false each time this hook runs, and sized to the count at
		// that moment; positions passed to checkedChange must be below that size.
		hasChecked = new boolean[getCount()];
	}

	  private void checkedChange(int checkedID) {
	        hasChecked[checkedID] = !hasChecked[checkedID];
	    }

	public boolean hasChecked(int checkedID) {
		return hasChecked[checkedID];
	}
	
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		if (position > getCount()) {
			return null;
		}
		canChecked = false;  
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView=new ListItemView();
			LayoutInflater inflater = this.mContext.getLayoutInflater();
			convertView = inflater.inflate(R.layout.listitem_draft, null);
			
			listItemView.image=(ImageView)convertView.findViewById(R.id.imageItem);
			listItemView.title=(TextView)convertView.findViewById(R.id.titleItem);
			listItemView.check=(CheckBox)convertView.findViewById(R.id.checkItem);
			listItemView.check.setClickable(true);//可被点击
			final CheckBox cb=listItemView.check;
			listItemView.checkLay=(RelativeLayout)convertView.findViewById(R.id.relativeLayout_check);
			// Tapping anywhere in the check area toggles the box, which fires the same change
			// listener as a direct tap.
			listItemView.checkLay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cb.toggle();
				}
			});
	    	
	    	convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView) convertView.getTag();
		}
		
		final DraftEvent item=mList.get(position);
		// Tagging by path lets loadBitmaps and finished tasks find this view. Rebinding a recycled
		// row retags it, so a late result for the old path no longer matches.
		listItemView.image.setTag(item.getPath());
		setImageView(item.getPath(), listItemView.image);
		listItemView.title.setText(item.getDes());
        //这种做法主要是为了解决convertView复用的问题 checkBox 的记录问题
		listItemView.check.setChecked(containItemInList(item));
		listItemView.check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	            @Override  
	            public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
	            	// For example, checking row 2 flips hasChecked[2] and appends its item to both
	            	// the list and the set; unchecking removes the item only if the set holds it.
	            	if (canChecked) { 
	                    checkedChange(position);  
	                    if(isChecked){
	                    	selectedItems.add(item);
	                    	selectedItemsSet.add(item);
	                    }else
	                    {
	                    	removeItemFromList(item);
	                    }
	                }  
	            }
	        });  
        canChecked = true; 
		return convertView;
	}

	/**
	 * Never starts a load itself: an uncached path shows icon_def until a scroll-triggered task
	 * decodes it and swaps the image in by tag.
	 */
	private void setImageView(String imageUrl, ImageView imageView) {
		// 首先，从缓存中取出图片
		Bitmap bitmap = draftImageCache.getBitmapFromMemoryCache(imageUrl);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap); 
		} else {
			// 如果缓存中未找到该图片，则设置成默认图
			imageView.setImageResource(R.drawable.icon_def);
		}
	}

	private void removeItemFromList(DraftEvent itemRemove){
    	if(null!=itemRemove&&selectedItemsSet.contains(itemRemove)){
    		selectedItemsSet.remove(itemRemove);   		
    		selectedItems.remove(itemRemove);
    	}
    }

	private boolean containItemInList(DraftEvent itemContain){
		// A null item, or no set yet, counts as unchecked.
		return null==itemContain||null==selectedItemsSet?false:selectedItemsSet.contains(itemContain);
	}

	//onScroll、onScrollStateChanged和loadBitmaps三个函数给图片异步加载用
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// 加载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
		// 因此在这里为首次进入程序开启加载任务
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 仅当ListView静止时才去加载图片，ListView滑动时取消所有正在加载的任务
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			// Any move away from idle, such as a touch scroll or fling, cancels pending loads; the
			// next idle callback restarts them for the new window.
			cancelAllTasks();
		}
	}

	/**
	 * 加载Bitmap对象
	 * 
	 * @param firstVisibleItem
	 *          第一个可见的Item的下标
	 * @param visibleItemCount
	 *          可见的Item的数量
	 */
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {
		try {
			// For example, firstVisibleItem 3 with visibleItemCount 4 walks items 3 to 6: cached
			// bitmaps are set straight away, and each of the others gets its own task.
			for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
				String imageUrl = mList.get(i).getPath();
				Bitmap bitmap = draftImageCache.getBitmapFromMemoryCache(imageUrl);
				if (bitmap == null) {
					DraftImageWorkerTask task = new DraftImageWorkerTask();
					//启动几个异步之后，就执行几个doInBackground
					taskCollection.add(task);
					task.execute(imageUrl);
				} else {
					ImageView imageView = (ImageView) draftImageListView.findViewWithTag(imageUrl);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			// An exception, such as an index past the end of mList, ends the loop early and leaves
			// the later items in the window unloaded.
			e.printStackTrace();
		}
	}

	/**
	 * 取消所有正在加载或等待加载的任务。
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (DraftImageWorkerTask task : taskCollection) {
				// cancel(false) does not interrupt a running decode. A cancelled task skips
				// onPostExecute, which would remove it, so the set lets go of them all here.
				task.cancel(false);
			}
			taskCollection.clear();
		}
	}

	/**
	 * 异步加载图片的任务。
	 */
	private class DraftImageWorkerTask extends AsyncTask<String, Void, Bitmap> {

		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			imageUrl = params[0];
			// 从文件加载缩略图
			Bitmap bitmap = ImageUtils.getBitmapFromFile(imageUrl, IMAGE_ITEM_WIDTH, IMAGE_ITEM_HEIGHT);
			if (bitmap != null) {
				// The cache is written here on the worker thread while getView and loadBitmaps
				// read it on the UI thread.
				draftImageCache.addBitmapToMemoryCache(params[0], bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// 根据Tag找到相应的ImageView控件，将加载好的图片显示出来。
			ImageView imageView = (ImageView) draftImageListView.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			// Runs on the UI thread, like the scroll callbacks, so the task set is changed only
			// from that thread.
			taskCollection.remove(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	
	private static class ListItemView { 
	    public ImageView image;  
	    public TextView title;  
	    public CheckBox check;  
	    public RelativeLayout checkLay;
	}
}

/*
 * Shows the signed-in user's photos page by page from the server, and lets the user delete them
 * one row at a time from a swiped row or in bulk through the bottom bar's select-all and delete
 * buttons. One `photos` list is shared by the activity, the adapter and the swipe list view, so
 * every change is made on it and then followed by `setPhotos` and `notifyDataSetChanged`. Both the
 * list loader and the delete loader report to the same `onSuccess`, which tells them apart by
 * reference. After a delete succeeds, the matching local `Message` rows are removed through the
 * ORMLite DAO, using the ids kept in `curList`.
 */
package com.baidu.weipai.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.MyPhotoLoader;
import com.baidu.weipai.loader.PhotoDeleteLoader;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.Message;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.StringUtils;
import com.baidu.weipai.utils.Util;
import com.baidu.weipai.widget.BaseSwipeListViewListener;
import com.baidu.weipai.widget.SwipeListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoActivity extends BaseActivity implements LoaderListener {
	/**
	 * Sent as the `rn` request size and also used as the threshold for ending paging: a page
	 * shorter than this removes the footer.
	 */
	protected static final int pageSize=10;
	private SwipeListView photoListView;
	private PhotoAdapter adapter;
	private FrameLayout hintLay;
	private ImageView closeImg;
	private MyPhotoLoader loader;

	/**
	 * Next page number sent as `pn`. It starts at 1 and is incremented only after a list response
	 * parses.
	 */
	private int page = 1;

	private View bottomBar;
	private Button selectAllBtn, delBtn;
	private boolean selectAll;

	private PhotoDeleteLoader deleteLoader;

	private RelativeLayout mLayout;
	
	private DBHelper dbHelper;
	private Dao<Message, Integer> dao;

	/**
	 * Always equal to pageSize; passed with every page request.
	 */
	private int size=pageSize;
	
	/**
	 * Event ids chosen for the pending delete, filled by either delete path before the dialog and
	 * read by deleteMessage after the server confirms.
	 */
	private List<Integer> curList;
	
	/**
	 * The adapter receives this same list instance rather than a copy, so additions and removals
	 * here are what the list shows after a notify.
	 */
	private List<Photo> photos = new ArrayList<Photo>();

	/**
	 * Creates the ORMLite helper on first use and returns the cached one afterwards.
	 */
	protected DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = OpenHelperManager.getHelper(this,
					DBHelper.class);
		}
		return dbHelper;
	}

	/**
	 * initViews must run before loadData, because the load callback touches photoListView, footer
	 * and adapter. If getting the DAO fails, dao stays null and only the stack trace is printed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_photo);
		try {
			dao = getDBHelper().getDao(Message.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initViews();
		loadData(page, size);
		setRightImage(R.drawable.edit);
	}
	
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	/**
	 * Turns the delete button white as soon as one selected photo is found, and grey (0xFF4F4F4F)
	 * when none is selected.
	 */
	protected void changeBtnState() {
		for (Photo p : photos) {
			if (p.isSelected()) {
				delBtn.setTextColor(Color.WHITE);
				return;
			}
		}
		delBtn.setTextColor(0xFF4F4F4F);
	}

	/**
	 * Walks from the end so that removing an item never shifts the index of an item still to be
	 * visited. For example, with 3 photos and indexes 1 and 2 ticked, it removes 2, then 1, and
	 * leaves 0.
	 */
	protected void deleteLocal() {
		for (int i = photos.size() - 1; i >= 0; i--) {
			Photo p = photos.get(i);
			if (p.isSelected()) {
				photos.remove(p);
			}
		}
		photoListView.setPhotos(photos);
		adapter.notifyDataSetChanged();
		delBtn.setTextColor(0xFF4F4F4F);
	}

	/**
	 * Collects the ticked photos' ids both as integers for the local cleanup and as strings for
	 * the request, and asks for confirmation before sending. For example, ticked ids 12 and 15
	 * give a dialog for 2 photos and `event_ids` "12,15".
	 */
	protected void delete() {
		// bulk delete removes the selected photos, not a single swiped row
		deletePosition = -1;
		curList=new ArrayList<Integer>();
		List<String> ids = new ArrayList<String>();
		for (Photo p : photos) {
			if (p.isSelected()) {
				curList.add(p.getId());
				ids.add(p.getId() + "");
			}
		}
		if (ids.size() == 0) {
			showToast("未选中任何照片");
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要删除这" + ids.size() + "张照片么？")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The delete loader is created once and reused, so clearArgs is needed to
						// drop the previous request's arguments.
						if (deleteLoader == null) {
							deleteLoader = new PhotoDeleteLoader();
							deleteLoader.addLoaderListener(MyPhotoActivity.this);
						}
						deleteLoader.clearArgs();
						deleteLoader.addArg("user_id", ConfigUtils
								.getInstance().getUid());
						deleteLoader.addArg("BDUSS", ConfigUtils.getInstance()
								.getBduss());
						deleteLoader.addArg("event_ids",
								StringUtils.join(ids.iterator(), ","));
						deleteLoader.addCookieToHeader(NetUtils
								.generateBDUSSCookieItemString(ConfigUtils
										.getInstance().getBduss()));
						deleteLoader.load();
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Asking to select all when everything is already selected does nothing. Otherwise the method
	 * sets every photo's flag, refreshes the list, and switches the button label and the delete
	 * button colour together.
	 */
	private void selectAll(boolean yes) {
		if (selectAll && yes) {
			return;
		}
		for (Photo p : photos) {
			p.setSelected(yes);
		}
		adapter.notifyDataSetChanged();
		selectAll = yes;
		if (yes) {
			selectAllBtn.setText("反选");
			delBtn.setTextColor(Color.WHITE);
		} else {
			delBtn.setTextColor(0xFF4F4F4F);
			selectAllBtn.setText("全选");
		}
	}

	/**
	 * Decides what onSuccess removes after a delete: a value of 0 or more is the index of a single
	 * swiped row, and -1 means a bulk delete.
	 */
	private int deletePosition=0;
	
	/**
	 * The "show more" row at the bottom of the list; tapping it loads the next page.
	 */
	private View footer = null;
	
	/**
	 * Removes the local Message rows whose `pid` is one of the just-deleted event ids. It does
	 * nothing when no ids are pending, and a SQL failure is only printed.
	 */
	private void deleteMessage() {
		if (curList == null || curList.size() == 0) {
			return;
		}
		try {
			// get our query builder from the DAO
			QueryBuilder<Message, Integer> qb = dao.queryBuilder();
			// where the detail id is input ids
			Where<Message, Integer> where = qb.where();
			where.in("pid", curList);
			qb.setWhere(where);
			List<Message> ms = qb.query();
			if (ms != null && ms.size() > 0) {
				dao.delete(ms);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the list, its footer, the swipe behaviour and the bottom-bar buttons, all bound to
	 * the shared photos list.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initViews() {
		super.initViews();
		hintLay = (FrameLayout) findViewById(R.id.hint_lay);
		closeImg = (ImageView) findViewById(R.id.close);
		closeImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hintLay.setVisibility(View.GONE);
			}
		});
		photoListView = (SwipeListView) findViewById(R.id.list);
		
		footer=getLayoutInflater().inflate(R.layout.show_more, null);
		
		adapter = new PhotoAdapter(photos,this);	
		// On older Android versions ListView accepts a footer only before setAdapter, so this
		// order is kept.
		photoListView.addFooterView(footer);
		photoListView.setAdapter(adapter);

		photoListView.setPhotos(photos);
		// swipe
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The swipe reveals a 4/5-width offset; for example, a 1080-pixel-wide screen gives 864.
		int width = wm.getDefaultDisplay().getWidth();
		photoListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		photoListView.setSwipeActionLeft(0);
		photoListView.setSwipeActionRight(0);
		photoListView.setOffsetLeft(width * 4 / 5);
		photoListView.setOffsetRight(width * 4 / 5);
		photoListView.setAnimationTime(0);
		photoListView.setSwipeOpenOnLongPress(true);

		photoListView.setSwipeCloseAllItemsWhenMoveList(true);
		photoListView.setAlwaysDrawnWithCacheEnabled(true);
		
		photoListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onOpened(int position, boolean toRight) {
				Log.d("swipe", String.format("onOpened %d - action %d",
						position, position));
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				Log.d("swipe", String.format("onClosed %d - action %d",
						position, position));
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Log.d("swipe", String.format("onStartOpen %d - action %d",
						position, action));
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.d("swipe", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				System.out.print("in act ,onClickFrontView");
				Log.d("swipe", String.format("onClickFrontView %d", position));
			}

			@Override
			public void onClickBackView(int position) {
				Log.d("swipe", String.format("onClickBackView %d", position));
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		// With no header rows, the footer's position equals photos.size(). For example, with 10
		// photos the footer sits at position 10 and positions 0 to 9 open EventShowActivity with
		// that photo's event id.
		photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer row loads the next page
				if(position==photos.size()){
					loadData(page, size);
				}
				else{
					Photo p = photos.get(position);
					Intent intent = new Intent();
					intent.setClass(MyPhotoActivity.this, EventShowActivity.class);
					intent.putExtra("id", p.getId());
					MyPhotoActivity.this.startActivity(intent);
				}

			}

		});

		bottomBar = findViewById(R.id.bottomBar);
		selectAllBtn = (Button) findViewById(R.id.selectAll);
		delBtn = (Button) findViewById(R.id.delete);
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
			}

		});
		selectAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll(!selectAll);
			}

		});
	}

	/**
	 * Reuses one loader and clears its arguments before each call, so only the current page's `pn`
	 * and `rn` are sent, together with the user id, BDUSS (also sent as a cookie) and `is_self`
	 * set to "1".
	 */
	private void loadData(int page, int size) {
		if (loader == null) {
			loader = new MyPhotoLoader();
			loader.addLoaderListener(this);
		}
		loader.clearArgs();
		loader.addArg("user_id", ConfigUtils.getInstance().getUid());
		loader.addArg("BDUSS", ConfigUtils.getInstance().getBduss());
		loader.addArg("is_self", "1");
		loader.addArg("pn", String.valueOf(page));
		loader.addArg("rn", String.valueOf(size));
		loader.addCookieToHeader(NetUtils
				.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
		loader.load();
	}

	/**
	 * Called when a page response cannot be parsed; it currently has no body.
	 */
	protected void noMoreData() {
	}


	@Override
	public void onStartLoad(InfoLoader loader) {

	}

	/**
	 * A delete response with `error_no` 0 updates the list. Any other code shows `errmsg` if one
	 * is present; a missing `errmsg` or a parse error falls through to the generic failure toast.
	 * A list response appends the parsed events and advances the page.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onSuccess(InfoLoader loader, String response) {
		if (loader == deleteLoader) {
			try {
				JSONObject info = new JSONObject(response);
				int errorCode=info.getInt("error_no");
				System.out.print("###################"+errorCode+"\n");
				if (errorCode == 0) {
					System.out.print("###################delete success\n");
					showToast("删除成功");
					// The row path sets deletePosition to the tapped index and bulk delete sets it
					// to -1, so this removal runs only for a single-row delete, and deleteLocal,
					// which drops every ticked photo, only for a bulk delete.
					if (deletePosition >= 0 && deletePosition < photos.size()) {
						photos.remove(deletePosition);
					}
					photoListView.setPhotos(photos);
					adapter.notifyDataSetChanged();
					photoListView.closeOpenedItems();
					if (deletePosition < 0) {
						deleteLocal();
					}
					// Runs after the in-memory removal, while curList still holds the ids from the
					// same delete path.
					deleteMessage();
				} else {
					String msg = info.getString("errmsg");
					if (StringUtils.isEmpty(msg)) {
						showToast("删除失败");
					} else {
						showToast("删除失败：" + msg);
					}
				}
			} catch (Exception e) {
				showToast("删除失败");
				e.printStackTrace();
			}
		} else {
			try {
				JSONArray eventArray = new JSONObject(response)
						.getJSONArray("events");
				// This local `size` hides the field of the same name and is only the count of
				// events in this response.
				int size = eventArray.length();
				// For example, a page of 7 events, fewer than 10, removes the footer, so no
				// further page can be requested.
				if(eventArray.length()<pageSize){
					photoListView.removeFooterView(footer);
				}
				for (int i = 0; i < size; i++) {
					JSONObject obj = eventArray.getJSONObject(i);
					Photo p = new Photo();
					p.setId(obj.optInt("event_id", 0));
					p.setPath(obj.optString("path", ""));
					p.setPath80(obj.optString("80_path", ""));
					p.setPath160(obj.optString("160_path", ""));
					p.setTime(obj.optInt("create_time", 0));
					p.setDes(obj.optString("text", ""));
					photos.add(p);
				}
				page++;
				photoListView.setPhotos(photos);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				// Reached when `events` is missing or malformed; the photos already shown are left
				// as they are.
				noMoreData();
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(InfoLoader loader, String msg) {

	}

	@Override
	public void onFinishLoad(InfoLoader loader) {

	}

	/**
	 * Returns true without adding items, so the menu is empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Uses the application context so the toast does not hold a reference to this activity.
	 */
	protected void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/*
	 * BaseAdapter for list package
	 */
	private class PhotoAdapter extends BaseAdapter {
		/**
		 * The adapter reads its rows from the activity's own photos list, passed into the
		 * constructor.
		 */
		Context context;
		List<Photo> photos = new ArrayList<Photo>();

		LayoutInflater inflater;
		
		boolean editable;

		public boolean isEditable() {
			return editable;
		}

		/**
		 * The XOR check means a redraw happens only when the flag actually changes.
		 */
		public void setEditable(boolean editable) {
			if (this.editable ^ editable) {
				this.editable = editable;
				notifyDataSetChanged();
			}
		}

		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		/**
		 * Caches the row's child views in the row tag so that recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView imageView;
			TextView nameView;
			TextView discountView;
			TextView desView;
			TextView deleteBtn;
		}

		DisplayImageOptions options;

		public PhotoAdapter(List<Photo> photos, Context context) {
			this.photos = photos;
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// The default drawable is shown while an image loads, for an empty URI and after a
			// failure; images are cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.def)
					.showImageForEmptyUri(R.drawable.def)
					.showImageOnFail(R.drawable.def).cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return photos == null ? 0 : photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id does not follow a photo after a removal.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(R.layout.package_row, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.desView = (TextView) convertView
						.findViewById(R.id.detail);
				holder.deleteBtn=(TextView) convertView
						.findViewById(R.id.btn_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is set again on every bind so that a recycled row captures its current
			// position rather than the one it was created for.
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

				@TargetApi(14)
				@Override
				public void onClick(View v) {
					// A non-negative index tells onSuccess to remove just this row.
					deletePosition=position;
					curList=new ArrayList<Integer>();
					List<String> ids = new ArrayList<String>();
					curList.add(photos.get(position).getId());
					ids.add(photos.get(position).getId() + "");
					if (ids.size() == 0) {
						showToast("未选中任何照片");
						return;
					}
					new AlertDialog.Builder(MyPhotoActivity.this)
							.setTitle("提示")
							.setMessage("确定要删除这" + ids.size() + "张照片么？")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (deleteLoader == null) {
										deleteLoader = new PhotoDeleteLoader();
										deleteLoader.addLoaderListener(MyPhotoActivity.this);
									}
									deleteLoader.clearArgs();
									System.out.print("##################"
											+ ConfigUtils.getInstance().getUid() + "\n"
											+ ConfigUtils.getInstance().getUname() + "+"
											+ photos.get(0).getId() + "\n");
									deleteLoader.addArg("user_id", ConfigUtils
											.getInstance().getUid());
									deleteLoader.addArg("BDUSS", ConfigUtils.getInstance()
											.getBduss());
									deleteLoader.addArg("event_ids",
											StringUtils.join(ids.iterator(), ","));
									deleteLoader.addCookieToHeader(NetUtils
											.generateBDUSSCookieItemString(ConfigUtils
													.getInstance().getBduss()));
									deleteLoader.load();
									dialog.dismiss();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
				
			});
			((SwipeListView) parent).recycle(convertView, position);
			Photo p = photos.get(position);
			// `create_time` is in seconds and Date expects milliseconds; the long literal makes
			// the product long. For example, 1400000000 becomes 1400000000000 instead of
			// overflowing an int.
			holder.nameView.setText(Util.formatDate(new Date(p.getTime() * 1000l)));
			holder.desView.setText(p.getDes());
			imageLoader.displayImage(p.getPath80(), holder.imageView, options, animateFirstListener);
			return convertView;
		}
		/**
		 * Fades an image in over 500 ms only the first time its URI finishes loading for this
		 * adapter; later binds of the same URI show it without animation.
		 */
		private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			/**
			 * Remembers every URI already faded in, for the adapter's whole lifetime, in a
			 * synchronized list.
			 */
			final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		}
	}

	/**
	 * Finishes first, then swaps in the exit animation for the transition.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pin_stick,R.anim.slide_out_left_to_right);
	}
}

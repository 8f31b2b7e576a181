/*
 * Shows the current user's saved photo drafts and lets them select, delete, edit, preview and
 * submit them. Database queries and deletes run on plain threads, and a Handler brings each result
 * back to update the list, title and toasts. To submit, the photo file is uploaded first as a
 * Dispatcher job, then the draft's text and location are posted through AddPhotoLoader. In a
 * batch, each success removes that draft and starts the next until the selection is empty or the
 * progress dialog is cancelled. The draft list, the selection and the current draft are shared
 * across these callbacks.
 */
package com.baidu.weipai.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.DraftboxAdapter;
import com.baidu.weipai.loader.AddPhotoLoader;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.net.UploadFile;
import com.baidu.weipai.threadutil.Dispatcher;
import com.baidu.weipai.threadutil.Job;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.utils.SocialShareUtil;
import com.baidu.weipai.utils.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DraftBoxActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mlistView;

	private Button mSelectAllButton;

	private Button mSelectNoneButton;

	private Button mCommitButton;

	private Button mDeleteButton;
	
	private View layoutOperate;
	
	
	private Context mContext;

	private static final int ACTION_DELETE_FINISH = 1;

	private static final int ACTION_DELETE_FAIL = 2;

	private static final int ACTION_EDIT_FINISH = 3;

	private static final int ACTION_EDIT_FAIL = 4;
	
	private static final int ACTION_INIT_FINISH = 5;
	
	private static final int ACTION_INIT_FAIL = 6;
	
	private static final int ACTION_UPDATE_ITEM_LIST = 7;
	
	private ArrayList<DraftEvent> listItems;
	
	private ArrayList<DraftEvent> listSelectedItems;
	
	private DraftEvent curItem;
	
	private boolean singleCommit;
	
	private boolean interruptCommit;
	
	private ProgressDialog progressBarDialog;
	
	private DBHelper dbHelper;
	
	private Dao<DraftEvent, String> dao;
	
	private DraftboxAdapter adapter;
	
	private AddPhotoLoader loader;
	
	private final static int PREVIEW_DRAFT_ITEM_REQUEST = 9527;


	/**
	 * Receives the results of the worker threads and applies them to the views. Any delete or edit
	 * result reloads the list, removes the loading indicator and shows a toast.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_DELETE_FINISH:
				loadData();
				removeLoading();
				showToast(getString(R.string.delete_success));
				break;

			case ACTION_DELETE_FAIL:
				loadData();
				removeLoading();
				showToast(getString(R.string.delete_fail));
				break;

			case ACTION_EDIT_FINISH:
				loadData();
				removeLoading();
				showToast(getString(R.string.edit_success));
				break;
			case ACTION_EDIT_FAIL:
				loadData();
				removeLoading();
				showToast(getString(R.string.edit_fail));
				break;
				
			case ACTION_INIT_FINISH:
				// The draft list arrives as msg.obj from loadData or addPhoto and replaces
				// listItems.
				listItems = (ArrayList<DraftEvent>) msg.obj;
				int itemCount = 0;
				// With no drafts the adapter is cleared, so the empty view set in initView shows.
				// The selection is also emptied so nothing can be sent or deleted.
				if (listItems == null || listItems.size() == 0){
					mlistView.setAdapter(null);
					layoutOperate.setVisibility(View.GONE);
					listSelectedItems.clear();
				}
				else{
					// The adapter is reattached if an earlier empty result had removed it.
					if (mlistView.getAdapter() == null)
						mlistView.setAdapter(adapter);
					// Keeps only selected drafts that are still in the new list, compared with
					// equals. This stops a deleted or already sent draft from staying selected.
					listSelectedItems.retainAll(listItems);
					adapter.setSelectedItems(listSelectedItems);
					adapter.setList(listItems);
					adapter.notifyDataSetChanged();
					// A cache color hint of 0 is transparent, so the list background is not
					// painted over while it scrolls.
					mlistView.setCacheColorHint(0);
					layoutOperate.setVisibility(View.VISIBLE);		
					itemCount = listItems.size();
				}
				updateTitle(itemCount);
				break;
				
			case ACTION_INIT_FAIL:
				// A failed query leaves no list, so sendItem's size check and the select-all
				// button have nothing stale to act on.
				listItems = null;
				mlistView.setAdapter(null);
				layoutOperate.setVisibility(View.GONE);
				showToast(getString(R.string.load_data_failed_text));
				break;
				
			case ACTION_UPDATE_ITEM_LIST:
				// Only redraws the rows, for example to drop a row that was just sent during a
				// batch.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected DBHelper getDBHelper(){
		// Obtained from OpenHelperManager once and cached, so later calls reuse the same helper.
		if (dbHelper == null)
			dbHelper = OpenHelperManager.getHelper(this, DBHelper.class);
		
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_draftbox);
		// If getting the DAO fails, dao stays null and the error is only printed.
		try {
			dao = getDBHelper().getDao(DraftEvent.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// initView must run before the adapter is built, because the adapter takes mlistView.
		initView();
		initProgressDialog();
		setTitle(getString(R.string.draft));
		// Created before loadData, because the ACTION_INIT_FINISH handler calls retainAll on this
		// list.
		listSelectedItems = new ArrayList<DraftEvent>();
	    adapter = new DraftboxAdapter(this,mlistView);
	    mlistView.setAdapter(adapter);
		loadData();
		
	}
	
	
	private void initView()
	{
		super.initViews();
		mlistView = (ListView) findViewById(R.id.lv_draft);
		mlistView.setOnItemClickListener(this);
		mCommitButton = (Button) findViewById(R.id.btn_commit);
		mCommitButton.setOnClickListener(this);
		mDeleteButton = (Button) findViewById(R.id.btn_delete);
		mDeleteButton.setOnClickListener(this);
		mSelectAllButton = (Button) findViewById(R.id.btn_selectall);
		mSelectAllButton.setOnClickListener(this);
		mSelectNoneButton = (Button) findViewById(R.id.btn_selectno);
		mSelectNoneButton.setOnClickListener(this);
		layoutOperate = findViewById(R.id.layout_operate);
		
		// The empty-state view is added to the list's parent so it fills the same area.
		// setEmptyView then shows it whenever the adapter is null or empty.
		WindowManager.LayoutParams paramsEmpty = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vListEmpty = li.inflate(R.layout.listitem_draft_empty, null,
				false);
		((ViewGroup) mlistView.getParent()).addView(vListEmpty, paramsEmpty);
		mlistView.setEmptyView(vListEmpty);		
	}

	private void initProgressDialog() {
		progressBarDialog = new ProgressDialog(this);
		progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBarDialog.setCanceledOnTouchOutside(false);
		progressBarDialog.setTitle(getString(R.string.commit_item_now_text));
		// Cancelling the dialog only raises interruptCommit. An upload already running completes,
		// and addPhoto then stops the batch after that draft.
		progressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				interruptCommit = true;
			}
		});
	}
	
	/**
	 * Sets the dialog's max to the number of drafts in the batch, so progress can be shown as a
	 * count of drafts sent.
	 */
	private void setProgressDialogStartContent(int max)
	{
		if (progressBarDialog != null) {
			progressBarDialog.setMax(max);
			progressBarDialog.setProgress(0);
		}
	}
	
	
	private void updateTitle(int itemCount)
	{
		String title = getString(R.string.draft);
		if (itemCount != 0)
		{
			// For 3 drafts the title becomes the draft string followed by " (3)". With no drafts
			// it is the plain string.
			title += " (" + itemCount + ")";
		}
		setTitle(title);
	}


	/**
	 * Runs the query off the main thread and hands its result to the main thread, the only one that
	 * touches listItems; a failed query leaves it null rather than stale.
	 */
	public void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					QueryBuilder<DraftEvent, String> qb = dao.queryBuilder();
					Where<DraftEvent,String> where  = qb.where();
					where.eq("uid", ConfigUtils.getInstance().getUid());
					qb.setWhere(where);
					qb.orderBy("id", false);
					ArrayList<DraftEvent> items = (ArrayList<DraftEvent>) qb.query();

					// Runs on this worker thread, so pruning and its database deletes happen
					// before the list reaches the handler.
					removeInvalidItem(items);
					mHandler.obtainMessage(ACTION_INIT_FINISH, items).sendToTarget();
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ACTION_INIT_FAIL);
				}
			}
		}).start();
	}
	
	//删除无效条目
	private void removeInvalidItem(ArrayList<DraftEvent> items)
	{
		// Removes drafts whose photo file is missing or empty from the list, deletes those rows
		// from the database and deletes the file.
		if (items == null || items.size() == 0)
			return;
		for (int i = 0; i < items.size(); i++)
		{
			DraftEvent eventItem = items.get(i);
			if (!FileUtils.fileExist(eventItem.getPath())
					|| FileUtils.fileIsNull(eventItem.getPath())) {
				FileUtils.deleteTempFile(eventItem.getPath());
				items.remove(i);
				// Steps back after a removal because the next draft has moved into index i. For
				// [A, B, C] with A invalid, i goes to -1, then 0, and B is checked next.
				i--;
				deleteItemFromDb(eventItem);
			}
		}
	}
	
	/**
	 * Sends one draft. In a batch it takes the first selected draft; in a single send it uses
	 * curItem, set by the context menu.
	 */
	private void sendItem() {
		
		// Guards against a selection larger than the loaded list by using the whole list.
		if (listSelectedItems!=null && listItems!=null && listSelectedItems.size() > listItems.size())
			listSelectedItems = listItems;
		
		if (!singleCommit && listSelectedItems.size() > 0)
			curItem = listSelectedItems.get(0);
		// A draft whose file is gone is dropped from the list and the database, and the batch ends
		// here with a toast.
		if (curItem == null || !FileUtils.fileExist(curItem.getPath())) {
			listItems.remove(curItem);
			deleteItemFromDb(curItem);
			loadData();
			hideProgressDialog();
			showToast(getString(R.string.send_item_already_deleted_text));
			return;
		}
		Job job = new Job() {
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
				// The file upload runs inside the dispatcher job. Only if it succeeds does
				// addPhoto post the draft's details; a failure just hides the dialog.
				boolean uploadOk = uploadPhoto();
				if (uploadOk) {
					handler.post(new Runnable() {
						public void run() {
							addPhoto();
						}
					});
				} else {
					handler.post(new Runnable() {
						public void run() {
							hideProgressDialog();
						}
					});
				}

			}
		};
		Dispatcher.getInstance().submitJob(job);
	}

	/**
	 * Returns how many rows were deleted. This is 0 when the delete throws, so callers treat 0 as
	 * failure.
	 */
	private int deleteItemFromDb(DraftEvent eventItem){
		int delete = 0;
		try {
			delete = dao.delete(eventItem);
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();

		}
		return delete;
	}
	
	private void share() {
		SocialShareUtil socialShareUtil = new SocialShareUtil(mContext);
		socialShareUtil.share(curItem);
	}


	/**
	 * Posts the current draft's metadata after its photo is uploaded. The loader and its listener
	 * are created on the first call only, so one listener serves every draft in a batch.
	 */
	private void addPhoto() {

		if (loader == null) {
			loader = new AddPhotoLoader();
			LoaderListener loaderListener = new LoaderListener() {
				@Override
				public void onSuccess(InfoLoader loader, String response) {
					try {
						JSONObject jo = new JSONObject(response);
						// A response with no error_no is read as -1 and counts as a failure.
						int error = jo.optInt("error_no", -1);
						if (error != 0) {
							hideProgressDialog();
							showToast(getString(R.string.submit_failed_text));
						} else {
							
							StatService.onEvent(DraftBoxActivity.this,
									"more_saver_summit_success", "DraftBoxActivity");
							
							share();
							
							listSelectedItems.remove(curItem);
							listItems.remove(curItem);
							deleteItemFromDb(curItem);
							
							// A cancelled dialog or a destroyed activity stops the batch. The list
							// already lacks the sent draft and is shown again.
							if(interruptCommit)
							{
								mHandler.obtainMessage(ACTION_INIT_FINISH, listItems).sendToTarget();
							}
							else if (!singleCommit && listSelectedItems.size() > 0) {
								// Progress is max minus the drafts still selected. With a batch of
								// 5 and 4 left, it shows 1.
								progressBarDialog.setProgress((progressBarDialog.getMax() - listSelectedItems.size()));
								mHandler.sendEmptyMessage(ACTION_UPDATE_ITEM_LIST);
								sendItem();
							} else {
								progressBarDialog.setProgress(progressBarDialog.getMax());
								hideProgressDialog();								
								showToast(getString(R.string.submit_success_text));
								loadData();
							}

						}
					} catch (Exception e) {
						hideProgressDialog();
						showToast(getString(R.string.submit_failed_text));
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
					hideProgressDialog();
					showToast(getString(R.string.submit_failed_text));
				}
			};
			loader.addLoaderListener(loaderListener);
		}

		Map<String, String> params = new HashMap<String, String>();
		// The picture id is read from AppContext, not from the draft. The location is sent as
		// loc_x = longitude and loc_y = latitude.
		params.put("pic", AppContext.getAppContext().getPicId());
		params.put("loc_x", String.valueOf(curItem.getLng()));
		params.put("loc_y", String.valueOf(curItem.getLat()));
		params.put("text", curItem.getDes());
		params.put("user_id",  ConfigUtils.getInstance().getUid());
		params.put("BDUSS",  ConfigUtils.getInstance().getBduss());
		// POI fields are sent only when present.
		if (!StringUtils.isEmpty(curItem.getPoi()))
			params.put("poi_name", curItem.getPoi());
		
		if(!StringUtils.isEmpty(curItem.getPoiUid()))
			params.put("poi_uid", curItem.getPoiUid());
		
		// Clears the previous draft's arguments first, because the loader is reused for every
		// draft.
		loader.clearArgs();
		loader.addArgs(params);
		loader.addCookieToHeader(NetUtils
				.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
		loader.load();
	}

	private boolean uploadPhoto() {
		return UploadFile.uploadPhotoFiles(curItem.getPath());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_selectall:
			// 全选
			listSelectedItems = listItems;
			loadData();
			break;
		case R.id.btn_selectno:
			// 全不选
			listSelectedItems.clear();
			loadData();
			break;
		case R.id.btn_delete:
			if (listSelectedItems == null || listSelectedItems.size() <= 0)
				break;
			AlertDialog.Builder builders = new AlertDialog.Builder(mContext);
			builders.setTitle(getString(R.string.note_text));
			builders.setMessage(getString(R.string.ask_for_delete_photo_text));
			builders.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							StatService.onEvent(mContext,
									"more_saver_del", "DraftBoxActivity");
							
							addLoading(getString(R.string.delete_operation_ongoing_text));
							new Thread(new Runnable() {
								@Override
								public void run() {
									boolean bSuccess = false;

									try {
										if (dao.delete(listSelectedItems) > 0) {
											bSuccess = true;
										} else
											bSuccess = false;
									} catch (SQLException e) {
										e.printStackTrace();
									}
									for (int i = 0; i < listSelectedItems.size(); i++)
										FileUtils.deleteTempFile(listSelectedItems.get(i).getPath());
									if (bSuccess)
										mHandler.sendEmptyMessage(ACTION_DELETE_FINISH);
									else
										mHandler.sendEmptyMessage(ACTION_DELETE_FAIL);
								}
							}).start();
						}
					});
			builders.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			builders.show();
			
			break;
		case R.id.btn_commit:
			
			//网络检测，如果没有网络，给出提示
			if (!NetUtils.isNetworkAvailable(this)) {
				showToast(getString(R.string.network_fail));
				return;
			}
			
			StatService.onEvent(
					DraftBoxActivity.this, "more_saver_summit", "DraftBoxActivity");
			
			// A batch send restarts with flags reset and the progress max equal to the selection
			// size. Nothing happens when no draft is selected.
			if (listSelectedItems.size() > 0) {
				singleCommit = false;
				interruptCommit = false;
				showProgressDialog(getString(R.string.submit_ongoing_text));
				setProgressDialogStartContent(listSelectedItems.size());
				sendItem();
			}
			break;
		case R.id.back_rule:
			finish();
			break;
		}

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preview reports the position it ended on, with 0 if none was given. When that
		// differs from the list's selected position, the list scrolls to it.
		if (requestCode == PREVIEW_DRAFT_ITEM_REQUEST) {
			if (data != null) {
				int curPreviewPos = data.getIntExtra("preview_position", 0);
				int curPos = mlistView.getSelectedItemPosition();
				if(curPreviewPos != curPos)
				{
					adapter.setFirstEnter(true);
					mlistView.setSelection(curPreviewPos);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1, int index,
			long arg3) {
		// The draft is read from the adapter at the clicked position and passed to the menu with
		// that position.
		final DraftEvent item  = (DraftEvent) adapterView.getAdapter().getItem(index);
		makeContextMenu(item,index);
	}

	private void makeContextMenu(final DraftEvent item, final int index) {
		// The order of these labels fixes the which values in the switch below: 0 preview, 1 send,
		// 2 edit, 3 delete.
		String[] mItems = { getString(R.string.action_preview_text),getString(R.string.action_send_text), getString(R.string.action_edit_comment_text),
				getString(R.string.action_delete_text) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.action_select_text));
		builder.setItems(mItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
				{
					final Intent preview = new Intent(DraftBoxActivity.this,
							PreviewDraftItemActivity.class);
					// The preview gets only the list position, not the draft itself.
					preview.putExtra("position", index);
					startActivityForResult(preview,
							PREVIEW_DRAFT_ITEM_REQUEST);
				}
					break;
				case 1:
					StatService.onEvent(DraftBoxActivity.this, "more_saver_summit", "DraftBoxActivity");
					// A single send skips the batch selection, so sendItem uses curItem. The
					// progress dialog's max is left as it was.
					singleCommit = true;
					// A batch cancelled earlier must not stop this send.
					interruptCommit = false;
					curItem = item;
					showProgressDialog(getString(R.string.submit_ongoing_text));
					sendItem();
					break;
				case 2:
					startWindowEdit(item);
					break;
				case 3:
					AlertDialog.Builder builders = new AlertDialog.Builder(
							mContext);
					builders.setTitle(getString(R.string.note_text));
					builders.setMessage(getString(R.string.ask_for_delete_photo_text));
					builders.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
							
									StatService.onEvent(DraftBoxActivity.this, "more_saver_del", "DraftBoxActivity");
									
									addLoading(getString(R.string.delete_operation_ongoing_text));
									new Thread(new Runnable() {
										@Override
										public void run() {
											boolean bSuccess = false;
											// A single delete removes only the database row. The
											// photo file is left on disk.
											if (deleteItemFromDb(item) > 0)
												bSuccess = true;
											else
												bSuccess = false;
											if (bSuccess)
												mHandler.sendEmptyMessage(ACTION_DELETE_FINISH);
											else
												mHandler.sendEmptyMessage(ACTION_DELETE_FAIL);
										}
									}).start();
								}
							});
					builders.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					builders.show();
					break;
				}
			}
		});
		builder.create().show();
	}

	
	/**
	 * Opens a full-screen popup showing the draft's photo and an editable description. OK saves
	 * the new text to the database.
	 */
	private void startWindowEdit(final DraftEvent item ) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vPopupWindow = li.inflate(R.layout.window_edit_event, null, false);
		// The last argument makes the popup focusable, so its EditText can take keyboard input.
		final PopupWindow pw = new PopupWindow(vPopupWindow,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
		pw.setAnimationStyle(R.style.AnimationFade);
		// A background drawable is needed for PopupWindow to dismiss on outside touches and the
		// back key.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAtLocation(vPopupWindow, Gravity.CENTER, 0, 0);
		ImageView imageItem = (ImageView) vPopupWindow
				.findViewById(R.id.imageItem);
		Bitmap bitmap = ImageUtils.getBitmapFromFile(item.getPath());
		imageItem.setImageBitmap(bitmap);
		final EditText des = (EditText) vPopupWindow.findViewById(R.id.des);
		des.setText(item.getDes());
		Button okButton = (Button) vPopupWindow.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The new text is set on the draft object before the update, so the row shows it
				// even if the database write fails.
				item.setDes(des.getText().toString());
				try {
					addLoading(getString(R.string.edit_operation_ongoing_text));
					// Runs on the main thread. The handler then reloads the list and removes the
					// loading indicator added just above.
					dao.update(item);
					mHandler.sendEmptyMessage(ACTION_EDIT_FINISH);
				} catch (SQLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ACTION_EDIT_FAIL);
				}
				pw.dismiss();
			}
		});
		Button cancelButton = (Button) vPopupWindow
				.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				pw.dismiss();
			}
		});

	}

	protected void showProgressDialog() {
		if (progressBarDialog != null)
			progressBarDialog.show();
	}

	protected void showProgressDialog(String msg) {
		if (progressBarDialog != null)
			progressBarDialog.setMessage(msg);
		showProgressDialog();
	}

	protected void hideProgressDialog() {
		// The dialog is hidden, not dismissed, so the same dialog serves every submit.
		if (progressBarDialog != null)
			progressBarDialog.hide();
	}
	
	@Override
	protected void onDestroy() {
		// Setting the flag makes an upload that finishes after this point stop the batch instead
		// of sending the next draft.
		interruptCommit = true;
		progressBarDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page start to Baidu Mobile Statistics; onPause reports the matching end.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}


}

/*
 * Shows the user's photos in a grid and lets them select photos and delete them on the server. The
 * photo list arrives through the IntentCacheHelper slot and is shared by the adapter, the click
 * handlers and the delete path, while selection state lives on each Photo. The right title-bar
 * image toggles the adapter's edit mode, and changeMode shows the delete bar to match. delete
 * gathers the selected ids and, once the dialog is confirmed, sends them through PhotoDeleteLoader
 * with this activity as listener. onSuccess then removes the photos from the list and their
 * Message rows from the local database only when error_no is 0.
 */
package com.baidu.weipai.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.GalleryAdapter;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.PhotoDeleteLoader;
import com.baidu.weipai.model.Message;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.baidu.weipai.utils.StringUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MyGalleryActivity extends BaseActivity implements LoaderListener {
	private GridView imageGridView;
	private GalleryAdapter adapter;
	private ArrayList<Photo> photos;
	private ImageView closeImg;
	private FrameLayout hintLay;
	private Button btnDelete;
	private PhotoDeleteLoader deleteLoader;
	private Button mSelectAllButton;
	/**
	 * Holds the ids of the photos whose delete was last confirmed. It is set just before the
	 * request starts and read by deleteMessage after the server replies.
	 */
	private List<Integer> curList;
	/**
	 * DAO for locally cached Message rows, matched to photos through their pid column.
	 */
	private Dao<Message, Integer> dao;
	private TextView mTextHint;
	private LinearLayout deleteLay;
	private Button mSelectNoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mygallery);
		try {
			dao = getDBHelper().getDao(Message.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The photo list is handed over through the shared IntentCacheHelper slot, and the slot is
		// recycled right after reading so it stops holding the list. An empty slot gives an empty
		// list.
		photos = (ArrayList<Photo>) IntentCacheHelper.getInstance(
				ArrayList.class).getObject();
		IntentCacheHelper.getInstance(ArrayList.class).recycle();
		if (photos == null) {
			photos = new ArrayList<Photo>();
		}
		imageGridView = (GridView) findViewById(R.id.gridView);
		adapter = new GalleryAdapter(photos, this);
		adapter.enableExamineFlag(true);
		initViews();
		setRightImage(R.drawable.edit);
		if (photos != null) {
			updateTitle(photos.size());
		}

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

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void rightAction() {
		// Flips the adapter between browse and select mode, then syncs the delete bar's visibility
		// with the new mode.
		adapter.setEditable(!adapter.isEditable());
		changeMode();
	}

	private void updateTitle(int count) {
		String title;
		// With no photos the title is the bare text; with 3 photos it reads as the text followed
		// by " (3)".
		if (count == 0) {
			title = getString(R.string.my_gallery_title_text);
		} else {
			title = new StringBuilder(getString(R.string.my_gallery_title_text))
					.append(" (").append(count).append(")").toString();
		}
		setTitle(title);
	}

	private void changeMode() {
		if (adapter.isEditable()) {
			deleteLay.setVisibility(View.VISIBLE);
		} else {
			deleteLay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		hintLay = (FrameLayout) findViewById(R.id.hint_lay);
		// Drawable alpha runs from 0 to 255, so 150 leaves the hint background partly transparent.
		hintLay.getBackground().setAlpha(150);
		deleteLay = (LinearLayout) findViewById(R.id.delete_lay);
		closeImg = (ImageView) findViewById(R.id.close);
		mSelectAllButton = (Button) findViewById(R.id.btn_selectall);
		mSelectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Photo p;
				// Select all marks every photo and then redraws the grid; select none below does
				// the reverse.
				for (Iterator<Photo> iter = photos.iterator(); iter.hasNext();) {
					p = iter.next();
					if (!p.isSelected()) {
						p.setSelected(true);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		mSelectNoneButton = (Button) findViewById(R.id.btn_selectno);
		mSelectNoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Photo p;
				for (Iterator<Photo> iter = photos.iterator(); iter.hasNext();) {
					p = iter.next();
					if (p.isSelected()) {
						p.setSelected(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		btnDelete = (Button) findViewById(R.id.delete);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
		closeImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hintLay.setVisibility(View.GONE);
			}
		});
		imageGridView.setAdapter(adapter);
		imageGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In browse mode the whole list goes into the shared cache slot and the tapped
				// position travels as an extra, so the viewer can open at that photo.
				if (!adapter.isEditable()) {
					Intent intent = new Intent();
					intent.setClass(AppContext.getAppContext(),
							EventShowActivity.class);
					IntentCacheHelper.getInstance(ArrayList.class).setObject(
							photos);
					intent.putExtra(
							"com.nostra13.example.universalimageloader.IMAGE_POSITION",
							position);
					startActivity(intent);
				} else {
					// In edit mode a tap only toggles that photo's selection and redraws; nothing
					// is opened.
					Photo p = (Photo) adapter.getItem(position);
					if (p.isSelected()) {
						p.setSelected(false);
					} else {
						p.setSelected(true);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition is called after finish so the given exit animation replaces
		// the default one.
		finish();
		overridePendingTransition(R.anim.pin_stick,
				R.anim.slide_out_left_to_right);
	}

	protected void deleteLocal() {
		// Removes every selected photo from the shared list and refreshes the adapter and title.
		// For example, [a*, b, c*] is visited at index 2, then 1, then 0, which removes c, keeps b
		// and removes a, leaving [b].
		int size = photos.size();
		// walk backwards so removals don't shift the items still to visit
		for (int i = size - 1; i >= 0; i--) {
			Photo p = photos.get(i);
			if (p.isSelected()) {
				photos.remove(p);
			}
		}
		adapter.setPhotos(photos);
		adapter.notifyDataSetChanged();
		updateTitle(photos.size());
	}

	protected void delete() {
		// The selected ids become curList only when the delete is confirmed. deleteMessage later
		// removes the messages for exactly these ids.
		final List<Integer> selected = new ArrayList<Integer>();
		// The ids are kept twice: as Integers for the database lookup in deleteMessage and as
		// strings for the request's event_ids field.
		List<String> ids = new ArrayList<String>();
		for (Photo p : photos) {
			if (p.isSelected()) {
				selected.add(p.getId());
				ids.add("" + p.getId());
			}
		}
		// With nothing selected only a toast is shown and no dialog or request is made. Otherwise
		// the dialog text is the prefix, the count, then the suffix.
		if (ids.size() == 0) {
			showToast(getString(R.string.none_selected_note_text));
		} else {
			new AlertDialog.Builder(MyGalleryActivity.this)
					.setTitle(getString(R.string.note_text))
					.setMessage(
							new StringBuilder(
									getString(R.string.prefix_delete_action_note_text))
									.append(ids.size())
									.append(getString(R.string.suffix_delete_action_note_text))
									.toString())
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The loader is created and this activity registered on it
									// only once. clearArgs drops the arguments of any earlier
									// delete so each request carries only the current ids.
									if (deleteLoader == null) {
										deleteLoader = new PhotoDeleteLoader();
										deleteLoader
												.addLoaderListener(MyGalleryActivity.this);
									}

									deleteLoader.clearArgs();
									deleteLoader.addArg("user_id", ConfigUtils
											.getInstance().getUid());
									deleteLoader.addArg("BDUSS", ConfigUtils
											.getInstance().getBduss());
									// Ids 5 and 9 are sent as "5,9".
									deleteLoader.addArg("event_ids", StringUtils
											.join(ids.iterator(), ","));
									// The BDUSS value goes out both as a form argument and as a
									// cookie header.
									deleteLoader.addCookieToHeader(NetUtils
											.generateBDUSSCookieItemString(
													ConfigUtils.getInstance()
															.getBduss()));
									curList = selected;
									deleteLoader.load();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void deleteMessage() {
		// Returns without touching the database when no delete has been confirmed or the confirmed
		// list is empty.
		if (curList == null || curList.size() == 0)
			return;
		try {
			QueryBuilder<Message, Integer> qb = dao.queryBuilder();
			Where<Message, Integer> where = qb.where();
			where.in("pid", curList);
			qb.setWhere(where);
			List<Message> ms = qb.query();
			if (ms != null && ms.size() > 0)
				dao.delete(ms);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start, finish and failure callbacks change nothing on screen; only onSuccess reacts to the
	 * delete reply.
	 */
	@Override
	public void onStartLoad(InfoLoader loader) {
	}

	@Override
	public void onFinishLoad(InfoLoader loader) {
	}

	@Override
	public void onSuccess(InfoLoader loader, String response) {
		// Replies from any other loader are ignored.
		if (loader == deleteLoader) {
			try {
				JSONObject info = new JSONObject(response);
				int errorCode = info.getInt("error_no");
				if (errorCode == 0) {
					showToast(getString(R.string.delete_action_success_text));
					adapter.setPhotos(photos);
					adapter.notifyDataSetChanged();
					// Local photos and their cached messages are removed only after the server
					// confirms the delete. curList is the set of ids chosen when the delete was
					// confirmed.
					deleteLocal();
					deleteMessage();
				} else {
					// A nonzero error_no shows the failure text, with errmsg appended when it is
					// non-empty. Bad JSON or a missing key throws JSONException, which lands in
					// the catch and shows only the failure text.
					String msg = info.getString("errmsg");
					if (StringUtils.isEmpty(msg)) {
						showToast(getString(R.string.delete_action_failed_text));
					} else {
						showToast(new StringBuilder(
								getString(R.string.delete_action_failed_text))
								.append(msg).toString());
					}
				}
			} catch (Exception e) {
				showToast(getString(R.string.delete_action_failed_text));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(InfoLoader loader, String msg) {
	}
}

/*
 * Shows the signed-in user's inbox of event messages, grouped into one list row per event. The
 * first load or a pull sends the stored uid, BDUSS and last message id through MessageLoader.
 * onSuccess turns each returned entry into a Message, merges it into the local database and
 * advances the last message id; onFinishLoad then rebuilds messages and summaryMessages from the
 * database and refreshes the adapter. Tapping a row deletes that event's messages locally, reports
 * them as read through ReadMessageLoader and opens EventShowActivity for the event. messages and
 * summaryMessages are shared by all these paths and are emptied only in loadData.
 */
package com.baidu.weipai.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.SummaryMessageAdapter;
import com.baidu.weipai.api.SummaryMessage;
import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.MessageLoader;
import com.baidu.weipai.loader.ReadMessageLoader;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.Message;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.net.NetUtils;
import com.baidu.weipai.utils.ConstantUtil;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.baidu.weipai.widget.WeipaiFragment;
import com.baidu.weipai.widget.WeipaiToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxFragment extends WeipaiFragment implements LoaderListener{
	/**
	 * Log tag used by print; it takes the simple name of WeipaiFragment, not of this class.
	 */
	private static final String TAG = WeipaiFragment.class.getSimpleName();

	/**
	 * Every stored Message row of the current uid, newest id first, as last read by queryMessage.
	 */
	private List<Message> messages = new ArrayList<Message>();
	/**
	 * One entry per distinct pid in messages, in the order each pid is first met; this is the
	 * adapter's backing list.
	 */
	private List<SummaryMessage> summaryMessages = new ArrayList<SummaryMessage>();
	private Dao<Message, Integer> dao;
	private PullToRefreshListView mPullRefreshListView;
	
	private SummaryMessageAdapter adapter;
	private MessageLoader loader;
	private ReadMessageLoader readLoader;
	private DBHelper dbHelper;
	private LinearLayout mLayout;
	private boolean needUpdate;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected DBHelper getDBHelper(){
		// Fetched once and cached, so the DAO lookup in initViews and any later call share one
		// helper.
		if(dbHelper == null){
			dbHelper = OpenHelperManager.getHelper(getActivity(), DBHelper.class);
		}
		return dbHelper;
	}
	
    protected void initViews(ViewGroup container) {
		super.initViews(container);
		
		body = LayoutInflater.from(getActivity()).inflate(R.layout.activity_inbox, container, false);
		
		try {
			// On failure dao stays null and every later query, save or delete on it would fail.
			dao = getDBHelper().getDao(Message.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		setTitle(getString(R.string.inbox_fragment_title_text));
		
		mLayout = (LinearLayout)findViewById(R.id.no_item_hint);
		mLayout.setVisibility(View.GONE);
		
		// Starts the first fetch while the views are still being set up; the results are applied
		// in the loader callbacks.
		loadData();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConstantUtil.ACTION_NO_UPDATE);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		
		mPullRefreshListView.setAlwaysDrawnWithCacheEnabled(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                loadData();
            }
        });
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are one ahead of summaryMessages because the pull-to-refresh list
				// counts its header row, so position 1 is summaryMessages[0].
				SummaryMessage m = summaryMessages.get(position - 1);
				needUpdate = true;
				// Matches are copied first because deleteMessage removes from messages, and
				// removing while iterating messages here would throw
				// ConcurrentModificationException.
				List<Message> pidList = new ArrayList<Message>();
				for(Message message:messages){
					if(message.getPid() == m.getPid()){
						pidList.add(message);
					}
				}
				
				for(int i = 0; i < pidList.size(); i++){
					// The first call removes the summary row for this pid; the later calls find
					// none and only delete the row and report the id as read.
					deleteMessage(pidList.get(i));
				}
				
				Intent intent = new Intent();
				
				intent.setClass(AppContext.getAppContext(), EventShowActivity.class);
				ArrayList<Photo> photos = new ArrayList<Photo>();
				Photo photo = new Photo();
				photo.setId(m.getPid());
				photos.add(photo);
				// The event is passed as a one-item list holding a Photo with only its id set,
				// through IntentCacheHelper rather than an intent extra.
				IntentCacheHelper.getInstance(ArrayList.class).setObject(photos);
				// Required because the activity is started from the application context, not from
				// an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppContext.getAppContext().startActivity(intent);
			}
		});
		
		adapter = new SummaryMessageAdapter(summaryMessages, getActivity());
		mPullRefreshListView.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();
		if(messages.size() == 0){
			Intent it = new Intent();
			it.setAction(ConstantUtil.ACTION_NO_MSG);
		}
	}
	
	private void updateSummaryMessage(Message m, SummaryMessage sm){
		// Type 1 feeds the comment entries, 2 the like entries and 3 the reply entries; any other
		// type leaves the summary unchanged.
		switch(m.getType()){
			case 1:
				sm.addUserComment(m.getUserName());
				sm.setThumb(m.getThumb());
				sm.setCommentUserPhoto(m.getUserPhoto());
				break;
			case 2:
				sm.addUserLike(m.getUserName());
				sm.setThumb(m.getThumb());
				sm.setLikeUserPhoto(m.getUserPhoto());
				break;
			case 3:
				sm.addUserReply(m.getUserName());
				sm.setThumb(m.getThumb());
				sm.setReplyUserPhoto(m.getUserPhoto());
				break;
			default:
				break;
		}
	}
	
	private void loadData(){
		if (loader == null) {
			loader = new MessageLoader();
			loader.addLoaderListener(this);
		}
		
		// Both lists are emptied because queryMessage appends every stored row again; without this
		// each refresh would duplicate the list.
		messages.clear();
		summaryMessages.clear();
		
		ConfigUtils config = ConfigUtils.getInstance();
		
		loader.addArg("user_id", config.getUid());
		loader.addArg("BDUSS", config.getBduss());
		// Sends the highest msg_id saved so far, which onSuccess raises after each successful
		// fetch.
		loader.addArg("msg_id", "" + config.getLastMid());
		loader.addCookieToHeader(NetUtils.generateBDUSSCookieItemString(ConfigUtils.getInstance().getBduss()));
		
		loader.load();
	}
	
	@Override
	public void onSuccess(InfoLoader loader, String response) {
		// A null activity means the fragment is detached, so the response is dropped without
		// touching views or the database.
		if(getActivity() != null){
			try {
				JSONObject info = new JSONObject(response);
				int errNo = info.getInt("error_no");
				
				if(errNo == 0){
					int bigId = 0;
					String uid = ConfigUtils.getInstance().getUid();
					
					JSONArray array = info.getJSONArray("messages");
					int size = array.length();
					
					print("size: " + size + "\nresponse: " + response + "\n");
					
					// Shows the empty hint early; onFinishLoad sets it again from the database
					// contents.
					if(size <= 0){
						mLayout.setVisibility(View.VISIBLE);
					}
					
					for(int i = 0; i < size; i++){
						JSONObject obj = array.getJSONObject(i);
					
						Message m = new Message();
						m.setUid(uid);
						m.setUserId(obj.optInt("send_user_id", 0));
						m.setUserName(obj.optString("send_user_name", ""));
						m.setUserPhoto(obj.optString("send_user_photo", ""));
						m.setPid(obj.optInt("event_id", 0));
						m.setTime(obj.optString("create_time", ""));
						m.setId(obj.optInt("msg_id", 0));
						m.setContent(obj.optString("comment_content", ""));
						m.setType(obj.optInt("action", 0));
						// A missing duplicate field counts as one occurrence.
						m.setDuplicate(obj.optInt("duplicate", 1));
						m.setThumb(obj.optString("thumb_path", ""));
						
						print("type:" + m.getType() + "\n");
						
						saveMessage(m);
						
						// Tracks the largest id in this batch, e.g. ids 7, 12, 9 leave bigId at
						// 12.
						if(m.getId() > bigId)
							bigId = m.getId();
					}
					
					// With an empty batch or only zero ids, the stored last id is left as it was.
					if(bigId > 0)
						ConfigUtils.getInstance().setLastMid(bigId);
				}
				else{
					showToast(getString(R.string.inbox_data_load_failed_text));
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(getString(R.string.inbox_data_load_failed_text));
			}
		}
	}
	
	@Override
	public void onFinishLoad(InfoLoader loader) {
		print("onFinishLoad\n");
		
		if(getActivity() == null)
			return;
		
		// Rebuilds the lists from the database whatever onSuccess stored, so earlier messages
		// still show after an empty or failed fetch.
		queryMessage();
		adapter.notifyDataSetChanged();
		
		if(summaryMessages.size() == 0){
			showToast(getString(R.string.inbox_none_unread_msg_info_text));
			mLayout.setVisibility(View.VISIBLE);
		}
		else{
			mLayout.setVisibility(View.GONE);
		}
		
		// Stops the pull-to-refresh indicator once the list is updated.
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onFailure(InfoLoader loader, String msg) {
	}

	@Override
	public void onStartLoad(InfoLoader loader) {
	}
	
	private void deleteMessage(Message m){
		messages.remove(m);
		
		for(SummaryMessage sm:summaryMessages){
			if(sm.getPid() == m.getPid()){
				// The break is needed: removing from the list inside the for-each and then
				// continuing would throw ConcurrentModificationException. Only the first summary
				// with this pid is removed.
				summaryMessages.remove(sm);
				break;
			}
		}
		
		adapter.notifyDataSetChanged();
		if(messages.size() == 0){
			mLayout.setVisibility(View.VISIBLE);
		}		
		
		try {
			dao.deleteById(m.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(readLoader == null){
			readLoader = new ReadMessageLoader();
		}
		
		readLoader.clearArgs();
		readLoader.addArg(ReadMessageLoader.RECEIVE_USER_ID, m.getUid());
		readLoader.addArg(ReadMessageLoader.MSG_IDS, "" + m.getId());
		// The args are cleared first so each call reports just this one message id for this
		// receiver.
		readLoader.load();
	}
	
	private void queryMessage(){
		try {
			QueryBuilder<Message, Integer> qb = dao.queryBuilder();
			Where<Message, Integer> where = qb.where();
			where.eq("uid", ConfigUtils.getInstance().getUid());
			qb.setWhere(where);
			// Descending id order means the newest message of each pid creates its summary and
			// older ones are merged into it.
			qb.orderBy("id", false);
			
			List<Message> ms = qb.query();
			
			if(ms != null){
				print("db message count: " + ms.size() + "\n");
				
				// Appends to messages, relying on loadData having cleared it before the fetch.
				messages.addAll(ms);
				
				print("messages count:" + messages.size() + "\n");
				
				// Groups by pid, e.g. stored pids 5, 5, 8 give two summaries, the first for 5
				// holding both of its messages.
				for(Message m:messages){
					print("message type:" + m.getType() + "+" + m.getUserName() + m.getPid() +"\n");
					boolean find = false;
					for(SummaryMessage sm:summaryMessages){
						print("message pid:" + sm.getPid() + "+" + m.getPid() + "\n");
						if(sm.getPid() == m.getPid()){
							print("add to summary\n");
							updateSummaryMessage(m, sm);
							find = true;
							break;
						}
					}
					
					if(!find){
						print("new summary\n");
						SummaryMessage message = new SummaryMessage(m.getPid());
						updateSummaryMessage(m, message);
						// Set again here so a summary still gets a thumb when the message type
						// matches none of the cases in updateSummaryMessage.
						message.setThumb(m.getThumb());
						summaryMessages.add(message);
					}
				}				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	
	private void saveMessage(Message m){
		try {
			//override same pid and same type messages
			QueryBuilder<Message, Integer> qb = dao.queryBuilder();
			Where<Message, Integer> where = qb.where();
			where.eq("pid", m.getPid());
			where.and();
			where.eq("type", m.getType());
			qb.setWhere(where);
			List<Message> ms = qb.query();
			if(ms != null && ms.size() > 0){
				// Adds one per replaced row, e.g. an incoming duplicate of 1 with two stored
				// matches becomes 3 and the two old rows are deleted before the new one is
				// written.
				m.setDuplicate(m.getDuplicate() + ms.size());
				dao.delete(ms);
			}
			
			dao.createOrUpdate(m);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPause(this);
	}
	
	protected void showToast(String msg) {
		WeipaiToast.showToast(msg);
	}
	
	private void print(String msg){
		Log.d(TAG, msg);
	}
}

/*
 * Renders comment rows with the author's name, the avatar loaded by Universal Image Loader, the
 * time, and either the text or an audio button. The name falls back to the guest string when it is
 * null or empty. Tapping the reply icon broadcasts the com.baidu.weipai.reply action carrying that
 * row's shown name. Avatars fade in only the first time a URI is displayed in the process, tracked
 * in a static list shared by all instances.
 */
package com.baidu.weipai.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.baidu.weipai.model.Comment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
    public static final int RESULT_ONE = 111;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private LayoutInflater layoutInflater;
    List<Comment> data;
    private Context mContext;
    DisplayImageOptions options;

	public CommentAdapter(Context context, List<Comment> comment) {
		this.layoutInflater = LayoutInflater.from(context);
		this.data = comment;
		this.mContext = context;
		// The same placeholder drawable covers loading, an empty URI and failure, so a missing or
		// broken avatar still shows an image; results are cached in memory and on disk.
		options =  new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.male_nophoto)
		.showImageForEmptyUri(R.drawable.male_nophoto)
		.showImageOnFail(R.drawable.male_nophoto) 
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new SimpleBitmapDisplayer()) 
		.build();
		
	}

	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Comment> getData() {
		return data;
	}

	/**
	 * Swaps the backing list without notifying; the list view shows the new data only after
	 * notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<Comment> data) {
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String userName;
		// For example, a comment whose user name is "" is shown as the guest string, and the reply
		// broadcast carries that guest string too.
		if (data.get(position).getUserName() == null
		|| data.get(position).getUserName().length() <= 0) {
			userName = mContext.getString(R.string.guest);
		} else {
			userName = data.get(position).getUserName();
		}

		ListItemView listItemView = null;
		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.item_comment, null);
			listItemView = new ListItemView();
			listItemView.mAudioBtn =(Button)convertView.findViewById(R.id.play_comment);
			listItemView.mCommentView = (TextView) convertView.findViewById(R.id.text_content);
			listItemView.mUserView = (TextView) convertView.findViewById(R.id.text_user);
			listItemView.mTimeView = (TextView) convertView.findViewById(R.id.text_time);
			listItemView.mImgPhoto = (ImageView) convertView.findViewById(R.id.img_photo);
			listItemView.mImgReply = (ImageView) convertView.findViewById(R.id.img_bg_reply);
			listItemView.playBoard=convertView.findViewById(R.id.lay_comment_play);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Rebound on every call so a recycled row replies to its current user
		final String name = userName;
		listItemView.mImgReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("com.baidu.weipai.reply");
			intent.putExtra("userName", name);
			AppContext.getAppContext().sendBroadcast(intent);
			}
		});

		Comment c=data.get(position);
		// The options show the placeholder while the image loads, and the listener decides whether
		// this load fades in.
		imageLoader.displayImage(c.getUserPhoto(), listItemView.mImgPhoto,options,animateFirstListener);
		
		listItemView.mUserView.setText(userName);
		listItemView.mTimeView.setText(c.getTime());

		
		// Only null content switches to the audio button; an empty string still shows the text
		// view, left blank.
		if (data.get(position).getContent() != null) {
			listItemView.mCommentView.setVisibility(View.VISIBLE);
			listItemView.mAudioBtn.setVisibility(View.GONE);
			listItemView.mCommentView.setText(data.get(position).getContent());
		} else {
			listItemView.mCommentView.setVisibility(View.GONE);
			listItemView.mAudioBtn.setVisibility(View.VISIBLE);
		}

		// Hidden on every bind so a recycled row never carries a visible play panel over from
		// another comment.
		listItemView.playBoard.setVisibility(View.GONE);

		return convertView;
	}




	static class ListItemView {
		public TextView mUserView;
		public TextView mTimeView;
		public TextView mCommentView;
		public ImageView mImgReply;
		public ImageView mImgPhoto;
		public Button mAudioBtn;
		public View playBoard;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Shared by all adapters and never cleared, so it grows by one entry for each distinct
		 * URI; contains is a linear scan under the list's lock.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load with a null bitmap is not recorded, so that URI can still fade in
			// later. For example, the first time an avatar appears it fades in over 500 ms, but
			// scrolling back to it shows it at once.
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

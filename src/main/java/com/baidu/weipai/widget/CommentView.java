/*
 * Builds one row of the comment list by inflating the comment item layout into this LinearLayout
 * and filling it from a Comment. The constructor must inflate first so that initView can find the
 * child views, and initData needs those views to show the user line and the text.
 */
package com.baidu.weipai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.baidu.weipai.model.Comment;

/**
 * 评论列表中的view
 */
public class CommentView extends LinearLayout {
	private Context mContext;

	public Button mAudioBtn;
	public TextView mCommentView;
	public TextView mUserView;
	public TextView mTimeView;
	public ImageView mImgPhoto;
	private FrameLayout mPlayLay;

	public CommentView(Context context, Comment comment) {
		this(context, null, comment);
	}

	public CommentView(Context context, AttributeSet attrs, Comment comment) {
		super(context, attrs);
		this.mContext = context;

		// The layout is attached to this view (the third argument is true), so findViewById on
		// this finds its children.
		LayoutInflater.from(context).inflate(R.layout.item_comment, this, true);

		initView();

		initData(comment);

	}

	private void initView() {

		mAudioBtn = (Button) this.findViewById(R.id.play_comment);
		mCommentView = (TextView) this.findViewById(R.id.text_content);
		mUserView = (TextView) this.findViewById(R.id.text_user);
		mImgPhoto = (ImageView) this.findViewById(R.id.img_photo);
		mPlayLay = (FrameLayout) this.findViewById(R.id.lay_comment_play);

	}

	private void initData(Comment comment) {

		// Falls back to the guest string when the name is null or empty.
		String user = mContext.getString(R.string.guest);
		if ((comment.getUserName() != null) && (comment.getUserName().length() > 0)) {
			user = comment.getUserName();
		}

		AppContext.log(user + "  " + comment.getTime());

		// The name and the time share one text view, separated by two spaces, for example "guest
		// time".
		mUserView.setText(user + "  " + comment.getTime());

		// Only a non-null content switches to text mode, showing the text and hiding the play
		// area; otherwise both keep the visibility set in the layout.
		if (comment.getContent() != null) {
			AppContext.log(comment.getContent());
			mCommentView.setVisibility(VISIBLE);
			mPlayLay.setVisibility(GONE);
			mCommentView.setText(comment.getContent());
			return;
		}
	}
}

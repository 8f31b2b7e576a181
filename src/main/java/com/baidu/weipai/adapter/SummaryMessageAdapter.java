/*
 * Fills one inbox row from a SummaryMessage: the photo thumb, then one block each for comments,
 * likes and mentions, all bound by bindKind. A block shows only when its user list is non-empty.
 * Its text is the last user's name, a plural suffix when there are two or more users, and the
 * action phrase. Its count is the list's size. Rows are reused through convertView, so every view
 * is set again on each call.
 */
package com.baidu.weipai.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.api.SummaryMessage;
import com.baidu.weipai.utils.ImageUtils;
import com.baidu.weipai.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One inbox row per photo: its thumb, and for comments, likes and replies who did it, how many,
 * and the avatar of the last one. A kind nobody did is hidden.
 */
public class SummaryMessageAdapter extends ArrayListAdapter<SummaryMessage> {
    /**
     * Thumbs and avatars use different placeholder drawables, so they need separate option
     * objects.
     */
    private DisplayImageOptions thumbOptions = ImageUtils.placeholderOptions(R.drawable.def);
    private DisplayImageOptions avatarOptions = ImageUtils
            .placeholderOptions(R.drawable.male_nophoto);

    public SummaryMessageAdapter(List<SummaryMessage> messages, Activity context) {
        super(context);
        // The list is stored as given, not copied, so later changes to it appear on the next
        // refresh.
        mList = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_summary_message,
                    parent, false);
        }
        SummaryMessage m = mList.get(position);
        ImageLoader.getInstance().displayImage(m.getThumb(),
                (ImageView) convertView.findViewById(R.id.photo), thumbOptions);
        bindKind(convertView, R.id.commentLay, R.id.img_comment_user, R.id.txt_comment,
                R.id.txt_comment_cnt, m.getUserComment(), m.getCommentUserPhoto(), "评论了你的照片");
        bindKind(convertView, R.id.likeLay, R.id.img_like_user, R.id.txt_like,
                R.id.txt_like_cnt, m.getUserLike(), m.getLikeUserPhoto(), "赞了你的照片");
        bindKind(convertView, R.id.replyLay, R.id.img_reply_user, R.id.txt_reply,
                R.id.txt_reply_cnt, m.getUserReply(), m.getReplyUserPhoto(), "@了你");
        return convertView;
    }

    private void bindKind(View row, int layId, int avatarId, int textId, int countId,
            List<String> users, String avatar, String action) {
        // Visibility is set before the early return, so a reused row that showed this block for
        // another message is hidden again.
        row.findViewById(layId).setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        if (users.isEmpty()) {
            return;
        }
        // the avatar kept is the last one added, so the name shown is the last one too
        String name = users.get(users.size() - 1);
        // An empty name is shown as the guest string.
        if (StringUtils.isEmpty(name)) {
            name = mContext.getString(R.string.guest);
        }
        ((TextView) row.findViewById(textId)).setText(name
                + (users.size() > 1 ? "等人" : "") + action);
        ((TextView) row.findViewById(countId)).setText(String.valueOf(users.size()));
        ImageLoader.getInstance().displayImage(avatar,
                (ImageView) row.findViewById(avatarId), avatarOptions);
    }
}

/*
 * Binds a list of Message objects to rows of a list widget. getView inflates msg_item only for
 * fresh rows and caches the child views in a ViewHolder. It then fills in the name, the quoted
 * content, the time and an action text chosen by message type and duplicate count. Two images per
 * row, the thumbnail and the user photo, load through the shared Universal Image Loader singleton.
 * They use one options object built in the constructor and a listener that fades each URI in only
 * the first time it appears.
 */
package com.baidu.weipai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Message;
import com.baidu.weipai.utils.StringUtils;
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

public class MessageAdapter extends BaseAdapter{
	List<Message> messages = new ArrayList<Message>();
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	Context context;
	LayoutInflater inflater;
    boolean editable;
    
    DisplayImageOptions options;
    
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		// XOR is true only when the new value differs, so notifyDataSetChanged and the redraw it
		// triggers run only on a real change.
		if(this.editable ^ editable){
			this.editable = editable;
			notifyDataSetChanged();
		}
	}

	public MessageAdapter(List<Message> messages,Context context){
		this.messages = messages;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Loading, empty-URI and failed states all show R.drawable.def. Images are cached in
		// memory and on disk and drawn without animation, because any fade comes from the
		// listener.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.def)
		.showImageForEmptyUri(R.drawable.def)
		.showImageOnFail(R.drawable.def)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView index the list directly, so they rely
		// on positions staying below this count.
		return messages == null? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Children are looked up only for a freshly inflated row; a recycled row brings its
		// ViewHolder back through the tag set below.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.msg_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.photo);
			holder.nameView = (TextView)convertView.findViewById(R.id.name);
			holder.desView = (TextView)convertView.findViewById(R.id.type);
			holder.contentView = (TextView)convertView.findViewById(R.id.content);
			holder.dateView = (TextView)convertView.findViewById(R.id.date);
			holder.userImageView = (ImageView)convertView.findViewById(R.id.userImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Message m = messages.get(position);
		// An empty or missing user name falls back to a fixed visitor label.
		if(StringUtils.isEmpty(m.getUserName())){
			holder.nameView.setText("访客");
		}else{
			holder.nameView.setText(m.getUserName());
		}
		// Content is wrapped in curly quotes. Empty content clears the text so a recycled row
		// shows nothing from its previous message.
		if(!StringUtils.isEmpty(m.getContent())){
			holder.contentView.setText("“"+m.getContent()+"”");
		}else{
			holder.contentView.setText("");
		}
		
		holder.dateView.setText(m.getTime());
		// Type 1 picks the comment wording, 2 the like wording and 3 the mention wording. A
		// duplicate count above 1 switches to the "and others" form, so duplicate 3 with type 2
		// gives the second like text. Any other type leaves desView as the recycled row last had
		// it.
		if(m.getType() == 1){
			if(m.getDuplicate()<=1)
				holder.desView.setText("评论了你的照片");
			else
				holder.desView.setText("等人评论了你的照片");
		} else if(m.getType() == 2){
			if(m.getDuplicate()<=1)
				holder.desView.setText("赞了你的照片");
			else
				holder.desView.setText("等人赞了你的照片");
		} else if(m.getType() == 3){
			if(m.getDuplicate()<=1)
				holder.desView.setText("@了你");
			else
				holder.desView.setText("等人@了你");
		}
		
		// Both loads share the same options and listener, and the loader shows R.drawable.def
		// until each bitmap arrives.
		imageLoader.displayImage(m.getThumb(), holder.imageView, options, animateFirstListener);
		imageLoader.displayImage(m.getUserPhoto(), holder.userImageView, options, animateFirstListener);
		return convertView;
	}
	
	static class ViewHolder
	{
		ImageView imageView;
		TextView nameView;
		TextView desView;
		TextView contentView;
		TextView dateView;
		ImageView userImageView;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The list is static and synchronized, so every adapter instance and every loader callback
         * share one record of already-faded URIs. It keeps growing for the life of the process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        	// A null bitmap is ignored. Otherwise the view fades in over 500 ms only if its URI is
        	// not yet recorded, so the same image shown again on scroll appears at once.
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

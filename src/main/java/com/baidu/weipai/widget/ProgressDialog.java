/*
 * Loading dialog with a spinning image, a message and a close button. Only the (context, theme)
 * constructor inflates that layout; with the other constructors the view fields stay null, so
 * setMsg does nothing.
 */
package com.baidu.weipai.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.R;

public class ProgressDialog extends Dialog {

	private Context context = null;
	private ImageView imgCloseBtn;
	private ImageView imgSeparator;
	private TextView msgTextView;

	public ProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
		// The layout is inflated without a parent and then becomes the dialog's whole content.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        ImageView imgLoading = (ImageView)view.findViewById(R.id.img_loading);        
        imgCloseBtn = (ImageView)view.findViewById(R.id.img_close);
        imgSeparator = (ImageView)view.findViewById(R.id.img_sep);
        msgTextView = (TextView)view.findViewById(R.id.tv_msg);
        
        RotateAnimation rotateAnimation = (RotateAnimation)AnimationUtils.loadAnimation(
        		context, R.anim.rotate_refresh_drawable_default); 
                        
        // setAnimation attaches the rotation so that it plays when the image is drawn.
        imgLoading.setAnimation(rotateAnimation);
		        
        setContentView(view);
		imgCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide() keeps the dialog created instead of dismissing it, so it can be shown
				// again.
				ProgressDialog.this.hide();
			}
		});
	}

	public ProgressDialog(Context context, boolean cancelable,
                          DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	public void setMsg(String msg) {
		// The null check makes this a no-op when the themed layout was not inflated.
		if ( msgTextView != null ) {
			msgTextView.setText(msg);
		}
	}

	public void setMsg(int resId) {
		if ( msgTextView != null ) {
			// The resource id is resolved through the stored context.
			msgTextView.setText(context.getString(resId));
		}
	}
	
	/**
	 * Uses the views found by the themed constructor; GONE hides the close button and separator
	 * together, and they take no space.
	 */
	public void enableCloseButton(boolean isEnabled) {
		if ( isEnabled ) {
			imgCloseBtn.setVisibility(View.VISIBLE);
			imgSeparator.setVisibility(View.VISIBLE);
		} else {
			imgCloseBtn.setVisibility(View.GONE);
			imgSeparator.setVisibility(View.GONE);
		}
	}

}

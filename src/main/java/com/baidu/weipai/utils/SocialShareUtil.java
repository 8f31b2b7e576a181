/*
 * Builds share content from app images and passes it to the Baidu cloud SDK's SocialShare. Content
 * goes either straight to chosen platforms via share or through the SDK's share menu via show.
 * Each public method calls a private builder that inflates a layout, places the bitmaps in it,
 * renders the view to a bitmap with ImageUtils and scales it to picsize. The builder then attaches
 * fixed title, text and link. Exceptions while building or sending become a failure toast.
 * DefaultListener reports the outcome and calls SocialShare.clean in every callback. The menu and
 * WEIXIN paths cast the Context to Activity to reach the window's decor view.
 */
package com.baidu.weipai.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.model.PhotoShare;
import com.baidu.weipai.widget.WeipaiToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 微拍分享类
 */
public class SocialShareUtil {

	/** 调试 */
	private static final boolean debug = true;

	/**
	 * Log tag for the failure messages written by the share methods and the listener.
	 */
	private static final String TAG = SocialShareUtil.class.getSimpleName();

	/**
	 * Used for layout inflation, toasts and SocialShare.getInstance. Several methods cast it to
	 * Activity, so it must be one for those paths.
	 */
	private Context mContext;

	/** 分享的图片大小 */
	public static final int picsize = 600;

	/**
	 * 构造区域微拍分享类
	 * 
	 * @param mContext
	 *            上下文对象
	 */
	public SocialShareUtil(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 三方分享
	 * 
	 * @param draftEvent
	 *            分享的草稿
	 */
	public void share(DraftEvent draftEvent) {
		// A null draft returns at once, so the finally block's temp-file deletion is skipped too.
		if (draftEvent == null) {
			return;
		}
		try {
			List<String> types = new ArrayList<String>();
			// Targets come from the ConfigUtils switches. With both switches off nothing is sent,
			// but the finally block still deletes the draft's file.
			if (ConfigUtils.getInstance().isShareSinaweibo()) {
				types.add(MediaType.SINAWEIBO.toString());
			}
			if (ConfigUtils.getInstance().isShareQqweibo()) {
				types.add(MediaType.QQWEIBO.toString());
			}

			if (types.size() > 0) {
				// The draft's image file is read into a bitmap while building the content, so the
				// bitmap is already in memory when the finally block deletes the file.
				ShareContent mImageContent = getImageContentShare(draftEvent);
				SocialShare
						.getInstance(mContext)
						.share(mImageContent,
								types.toArray(new String[0]),
								new DefaultListener(), false);
			}
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			if (debug) {
				e.printStackTrace();
			}
		} finally {
			// Runs after success, after a caught failure, and when no target was enabled, so each
			// non-null call removes the file at getPath().
			FileUtils.deleteTempFile(draftEvent.getPath());
		}
	}

	/**
	 * 更多类型的分享
	 * 
	 * @param draftevent
	 *            草稿
	 */
	public void shareMore(DraftEvent draftevent) {
		// This path has no null check. A null draft throws inside the try and shows the failure
		// toast. The draft's file is not deleted here, unlike in share.
		try {
			ShareContent mImageContent = getImageContentShare(draftevent);
			// Opens the SDK's share menu over the Activity's decor view. A non-Activity context
			// throws ClassCastException, which is caught and reported as a share failure.
			SocialShare.getInstance(mContext).show(
					((Activity) mContext).getWindow().getDecorView(),
					mImageContent, SocialShare.Theme.DARK,
					new DefaultListener());
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}

	/**
	 * 更多类型的分享
	 * 
	 * @param photoShare
	 *            草稿
	 */
	public void shareMore(PhotoShare photoShare) {
		try {
			ShareContent mImageContent = getImageContentShare(photoShare);
			SocialShare.getInstance(mContext).show(
					((Activity) mContext).getWindow().getDecorView(),
					mImageContent, SocialShare.Theme.DARK,
					new DefaultListener());
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}

	/**
	 * 获取分享图片的内容。
	 * 
	 * @param photoShare
	 *            草稿
	 * @return 分享的图片
	 */
	private ShareContent getImageContentShare(PhotoShare photoShare) {
		ShareContent mImageContent = new ShareContent();
		// The layout is inflated without a parent, only to be drawn into a bitmap. It is never
		// attached to the screen.
		View popview = LayoutInflater.from(mContext).inflate(
				R.layout.window_share, null);
		ImageView image = (ImageView) popview.findViewById(R.id.image);
		image.setImageBitmap(photoShare.getPic());
		// 获取view。
		Bitmap popbitmap = ImageUtils.zoomImg(
				ImageUtils.getBitmapFromView(popview), picsize, picsize);
		mImageContent.setTitle("百度微拍");
		mImageContent.setContent("百度微拍，在地图上分享你的作品 #百度微拍# ");
		mImageContent.setLinkUrl("http://share.example/");
		mImageContent
				.setWXMediaObjectType(2);
		mImageContent.setImageData(popbitmap);
		// A Location with an empty provider name carries only the photo's latitude and longitude
		// to the SDK.
		Location x = new Location("");
		x.setLatitude(photoShare.getLat());
		x.setLongitude(photoShare.getLng());
		mImageContent.setLocation(x);
		return mImageContent;
	}

	/**
	 * 获取分享图片的内容。
	 * 
	 * @param draftevent
	 *            草稿
	 * @return 分享的图片
	 */
	private ShareContent getImageContentShare(DraftEvent draftevent) {
		ShareContent mImageContent = new ShareContent();
		View popview = LayoutInflater.from(mContext).inflate(
				R.layout.window_share, null);
		ImageView image = (ImageView) popview.findViewById(R.id.image);
		// The draft image is loaded from its file path with picsize (600) given for both bounds,
		// then framed by the window_share layout.
		image.setImageBitmap(ImageUtils.getBitmapFromFile(draftevent.getPath(),
				picsize, picsize));
		// 获取view。
		Bitmap popbitmap = ImageUtils.zoomImg(
				ImageUtils.getBitmapFromView(popview), picsize, picsize);
		mImageContent.setTitle("百度微拍");
		mImageContent.setContent("百度微拍，在地图上分享你的作品 #百度微拍# ");
		mImageContent.setLinkUrl("http://share.example");
		mImageContent
				.setWXMediaObjectType(2);
		mImageContent.setImageData(popbitmap);
		Location x = new Location("");
		x.setLatitude(draftevent.getLat());
		x.setLongitude(draftevent.getLng());
		mImageContent.setLocation(x);
		return mImageContent;
	}

	/**
	 * 获取分享图片的内容
	 * 
	 * @param bitMap
	 *            图片
	 * @return 分享的内容
	 */
	private ShareContent getImageContentSharePK(Bitmap bitMap) {
		// The bitmap is passed as-is, with no layout, scaling or location, together with the fixed
		// time-machine text.
		ShareContent mImageContent = new ShareContent();

		mImageContent.setTitle("百度微拍");
		mImageContent
				.setContent("想知道你所在位置50年前的样子吗？我在玩百度微拍，你也来试试 #百度微拍-时光机#");
		mImageContent.setLinkUrl("http://share.example");
		mImageContent
				.setWXMediaObjectType(2);
		mImageContent.setImageData(bitMap);

		return mImageContent;
	}

	/**
	 * 获取分享图片的内容
	 * 
	 * @param myBitMap
	 *            分享者图像
	 * @param oldBitMap
	 *            参照图像
	 * @param picType
	 *            参照图像的类型
	 * @param title
	 *            评语
	 * @return 分享的内容
	 */
	private ShareContent getImageContentSharePK(Bitmap myBitMap,
			Bitmap oldBitMap, String picType, String title) {
		// Each input bitmap first goes through window_pic to get a framed bitmap. The two framed
		// bitmaps then go into window_share_btm, with -10 passed to rotaingImageView for the
		// user's image and 10 for the reference. The whole view is rendered and scaled to picsize.
		ShareContent mImageContent = new ShareContent();
		// 做ab图
		View view1 = LayoutInflater.from(mContext).inflate(
				R.layout.window_pic, null);
		ImageView image1 = (ImageView) view1.findViewById(R.id.image);
		image1.setImageBitmap(myBitMap);
		Bitmap mydeal = ImageUtils.getBitmapFromView(view1);

		View view2 = LayoutInflater.from(mContext).inflate(
				R.layout.window_pic, null);
		ImageView image2 = (ImageView) view2.findViewById(R.id.image);
		image2.setImageBitmap(oldBitMap);
		Bitmap olddeal = ImageUtils.getBitmapFromView(view2);
		View popview = LayoutInflater.from(mContext).inflate(
				R.layout.window_share_btm, null);
		TextView titleView = (TextView) popview
				.findViewById(R.id.share_result_comment);
		TextView result_type = (TextView) popview
				.findViewById(R.id.share_result_type);
		ImageView image_my = (ImageView) popview
				.findViewById(R.id.share_image_my);
		ImageView image_old = (ImageView) popview
				.findViewById(R.id.share_image_old);
		// 设置view中的属性
		if(!StringUtils.isEmpty(picType)){
			// The type label and the comment are only set when non-empty. Otherwise the layout's
			// own text stays in the image.
			result_type.setText("50年前：" + picType);
		}
		if(!StringUtils.isEmpty(title)){
			titleView.setText(title);
		}
		image_my.setImageBitmap(ImageUtils.rotaingImageView(-10,
						mydeal));
		image_old.setImageBitmap(ImageUtils.rotaingImageView(10,
				olddeal));

		// 获取view。
		Bitmap popbitmap = ImageUtils.zoomImg(
				ImageUtils.getBitmapFromView(popview), picsize, picsize);
		mImageContent.setTitle("百度微拍");
		mImageContent
				.setContent("想知道你所在位置50年前的样子吗？我在玩百度微拍，你也来试试 #百度微拍-时光机#");
		mImageContent.setLinkUrl("http://share.example");
		mImageContent
				.setWXMediaObjectType(2);
		mImageContent.setImageData(popbitmap);
		return mImageContent;
	}

	/**
	 * 分享图片到对应社交媒体
	 * 
	 * @param type
	 *            社交媒体
	 * @param myBitMap
	 *            分享者图像
	 * @param oldBitMap
	 *            参照图像
	 * @param picType
	 *            参照图像的类型
	 * @param title
	 *            评语
	 */
	public void shareBTMPK(MediaType type, Bitmap myBitMap, Bitmap oldBitMap,
			String picType, String title) {
		try {
			ShareContent mImageContent = getImageContentSharePK(myBitMap,
					oldBitMap, picType, title);
			// Only for WEIXIN does the SDK get a parent view before sharing, and this step
			// requires an Activity context.
			if(type.equals(MediaType.WEIXIN)){
				SocialShare.getInstance(mContext).setParentView(((Activity)mContext).getWindow().getDecorView());
			}
			// Sends to the single platform named by type.toString(), reporting through a new
			// DefaultListener.
			SocialShare.getInstance(mContext).share(mImageContent,
					type.toString(), new DefaultListener(), true);
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}

	/**
	 * 获取图片占用的内存大小
	 * 
	 * @param bitmap
	 *            图片
	 * @return 字节数
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private long getBitmapsize(Bitmap bitmap) {
		// Bytes a bitmap occupies. From API 12 (HONEYCOMB_MR1) getByteCount is used; before that
		// it is row bytes times height. For example, a 600×600 ARGB_8888 bitmap gives 2400 × 600 =
		// 1,440,000.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap
				.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * 把时光机结果分享到对应社交媒体
	 * 
	 * @param type
	 *            社交媒体
	 * @param bitMap
	 *            图片
	 */
	public void shareBTMPK(MediaType type, Bitmap bitMap) {
		// Same flow as the composite shareBTMPK, but shares a ready-made bitmap without any layout
		// rendering.
		try {
			ShareContent mImageContent = getImageContentSharePK(bitMap);

			if(type.equals(MediaType.WEIXIN)){
				SocialShare.getInstance(mContext).setParentView(((Activity)mContext).getWindow().getDecorView());
			}
			SocialShare.getInstance(mContext).share(mImageContent,
					type.toString(), new DefaultListener(), true);
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}

	/**
	 * 把时光机结果更多分享
	 * @param myBitMap 分享者图像
	 * @param oldBitMap 参照图像
	 * @param picType 参照图像的类型
	 * @param title 评语
	 */
	public void shareMoreBTMPK(Bitmap myBitMap, Bitmap oldBitMap,
			String picType, String title) {
		// Menu variant of the composite share: the same image build as shareBTMPK, shown in the
		// SDK menu instead of sent to one platform.
		try {
			ShareContent mImageContent = getImageContentSharePK(myBitMap,
					oldBitMap, picType, title);

			SocialShare.getInstance(mContext).show(
					((Activity) mContext).getWindow().getDecorView(),
					mImageContent, SocialShare.Theme.DARK,
					new DefaultListener());
			
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}
	
	/**
	 * 把时光机结果更多分享
	 * @param bitMap 图片
	 */
	public void shareMoreBTMPK(Bitmap bitMap) {
		// Menu variant for a ready-made bitmap. It needs an Activity context for the decor view,
		// like the other show calls.
		try {
			ShareContent mImageContent = getImageContentSharePK(bitMap);

			SocialShare.getInstance(mContext).show(
					((Activity) mContext).getWindow().getDecorView(),
					mImageContent, SocialShare.Theme.DARK,
					new DefaultListener());
			
		} catch (Exception e) {
			WeipaiToast.showToast("分享失败");
			Log.d(TAG, "分享失败" + e.toString());
		}
	}

	/**
	 * 默认社交媒体监听
	 */
	private class DefaultListener implements IBaiduListener {

		/**
		 * Inner class so it can toast through the outer mContext. Every callback ends with
		 * SocialShare.clean(), whether the share succeeded, failed or was cancelled.
		 */
		@Override
		public void onComplete(JSONObject value) {
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			SocialShare.clean();
		}

		/**
		 * Called when the share yields several results. It shows the same success toast as a
		 * single result.
		 */
		@Override
		public void onComplete(JSONArray values) {
			// 分享多个结果标识
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			SocialShare.clean();
		}

		/**
		 * A cancel shows no toast and only cleans up.
		 */
		@Override
		public void onCancel() {
			// 授权取消标识
			SocialShare.clean();

		}

		/**
		 * Shows a failure toast and logs the SDK error under TAG.
		 */
		@Override
		public void onError(BaiduException error) {
			// 失败标识
			Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
			Log.d(TAG, "分享失败" + error.toString());
			SocialShare.clean();
		}

		/**
		 * Completion without result data shows the same success toast as the other onComplete
		 * forms.
		 */
		@Override
		public void onComplete() {

			Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			SocialShare.clean();

		}
	}
}

/*
 * Holds the photo selection as static lists shared across screens: the chosen paths, the
 * thumbnails built for them, and itemIndex, the count of leading paths already converted.
 */
package com.baidu.weipai.album;

import android.graphics.Bitmap;

import com.baidu.weipai.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectedItemData {
	
	public static final int MAX_ITEM_INDEX = 99;
	
	public static int itemIndex = 0;
	
	public static List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public static List<String> paths = new ArrayList<String>();
	
	public static Bitmap revitionImageSize(String path) {
		int degree = ImageUtils.readPictureDegree(path);
		Bitmap bitmap = ImageUtils.rotaingImageView(degree, ImageUtils.getBitmapFromFile(path, 2000, 2000));
		return bitmap;
	}
}

package com.baidu.weipai.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.view.View;
import android.view.View.MeasureSpec;

import com.baidu.weipai.model.PhotoGpsInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;

public final class ImageUtils {

    private ImageUtils() {
    }

    /** Shows the drawable while loading, for an empty URI and on failure; caches in memory and on disc. */
    public static DisplayImageOptions placeholderOptions(int drawable) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /** The clockwise rotation in degrees that the picture's EXIF orientation asks for. */
    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** Rotated copy of the bitmap; a null bitmap gives null. */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Where the EXIF data says the picture was taken; null when it does not say. */
    public static PhotoGpsInfo getPhotoGpsInfo(String path) {
        try {
            float[] latLong = new float[2];
            if (new ExifInterface(path).getLatLong(latLong)) {
                return new PhotoGpsInfo(String.valueOf(latLong[0]), String.valueOf(latLong[1]));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes the picture subsampled by a power of two to fit within maxWidth x maxHeight. */
    public static Bitmap getBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static String makeUploadPhotoFilePath(String fileName) {
        return FileUtils.WEIPAI_ROOT_PATH + "upload/" + fileName;
    }

    public static Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** Draws a view that is not on screen: it is measured and laid out at its own size first. */
    public static Bitmap getBitmapFromView(View view) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A copy of the icon with the photo count in a red circle at its top left corner. */
    public static Bitmap drawTextToBitmap(Bitmap icon, int count) {
        Bitmap.Config config = icon.getConfig() != null ? icon.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap badged = icon.copy(config, true);
        Canvas canvas = new Canvas(badged);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(10, 10, 10, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(count), 10, 15, paint);
        return badged;
    }
}

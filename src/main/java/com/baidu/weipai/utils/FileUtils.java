package com.baidu.weipai.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's folders on external storage and the pictures kept in them.
 */
public final class FileUtils {
    public static final String WEIPAI_ROOT_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/weipai/";
    /** Copies of the album pictures being published; emptied once they are sent. */
    public static final String WEIPAI_TEMP_PATH = WEIPAI_ROOT_PATH + "temp/";

    private FileUtils() {
    }

    /** A new empty file for the camera to write its picture into. */
    public static File createImageFile() throws IOException {
        File dir = new File(WEIPAI_ROOT_PATH);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
    }

    public static boolean fileExist(String path) {
        return new File(path).exists();
    }

    public static boolean fileIsNull(String path) {
        return new File(path).length() == 0;
    }

    public static void deleteTempFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void deleteTempPhotoDir() {
        File[] files = new File(WEIPAI_TEMP_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** Saves a JPEG under the app's folder; returns its path, or null on failure. */
    public static String saveBitmapToFile(Bitmap bitmap, String fileName, int quality) {
        return save(bitmap, WEIPAI_ROOT_PATH + fileName, quality);
    }

    /** Saves the compressed copy that is uploaded, at ImageUtils.makeUploadPhotoFilePath(fileName). */
    public static void compressAndSaveBitmapToSDCard(Bitmap bitmap, String fileName, int quality) {
        save(bitmap, ImageUtils.makeUploadPhotoFilePath(fileName), quality);
    }

    /** Saves WEIPAI_TEMP_PATH + baseName + ".JPEG" (album/PublishedActivity rebuilds that path). */
    public static String saveTempPhotoBitmap(Bitmap bitmap, String baseName, int quality) {
        return save(bitmap, WEIPAI_TEMP_PATH + baseName + ".JPEG", quality);
    }

    private static String save(Bitmap bitmap, String path, int quality) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return saved ? path : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Saves a 40×20 bitmap as a temporary JPEG and stamps a 90-degree EXIF orientation on it. It then
 * checks that ImageUtils reads 90 back and that rotaingImageView turns the decoded bitmap to
 * 20×40.
 */
package com.baidu.weipai.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A photo taken with the camera turned is shown upright: its EXIF orientation is applied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void exifRotationIsApplied() throws Exception {
        Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // the path album/PublishedActivity rebuilds from the picture's name
        String path = FileUtils.saveTempPhotoBitmap(shot, "IMG_01", 90);
        // The path is WEIPAI_TEMP_PATH plus the given name plus ".JPEG".
        assertEquals(FileUtils.WEIPAI_TEMP_PATH + "IMG_01.JPEG", path);
        assertTrue(new File(path).exists());
        ExifInterface exif = new ExifInterface(path);
        // The orientation is written after saving, so the degrees read back come only from this
        // tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        assertEquals(90, ImageUtils.readPictureDegree(path));
        Bitmap upright = ImageUtils.rotaingImageView(90, ImageUtils.getBitmapFromFile(path, 2000, 2000));
        // Rotating by 90 degrees swaps the sides, so 40×20 becomes 20×40.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
    }
}

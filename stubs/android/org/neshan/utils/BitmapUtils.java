// Stand-in for the Neshan map SDK's BitmapUtils: the stand-in map draws with Android bitmaps, so a copy is kept.
package org.neshan.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap createBitmapFromAndroidBitmap(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}

// Stand-in for the PhotoCrop library's ImageViewUtil (no published artifact): where a bitmap
// shown "center inside" (scaled to fit, aspect kept, centred) lies inside its view.
package com.albinmathew.photocrop.cropoverlay.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public final class ImageViewUtil {

    private ImageViewUtil() {
    }

    /** The rectangle, in view pixels, that the bitmap covers when fitted and centred in the view. */
    public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return new Rect(0, 0, 0, 0);
        }
        // Scaled down to fit, never up.
        double scale = Math.min(1.0, Math.min(viewWidth / (double) bitmapWidth, viewHeight / (double) bitmapHeight));
        int shownWidth = (int) Math.round(bitmapWidth * scale);
        int shownHeight = (int) Math.round(bitmapHeight * scale);
        int left = (viewWidth - shownWidth) / 2;
        int top = (viewHeight - shownHeight) / 2;
        return new Rect(left, top, left + shownWidth, top + shownHeight);
    }
}

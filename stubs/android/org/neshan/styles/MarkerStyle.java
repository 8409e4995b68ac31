// Stand-in for the Neshan map SDK's MarkerStyle: a marker's built look (size, anchor, bitmap, animation).
package org.neshan.styles;

import android.graphics.Bitmap;

public class MarkerStyle {

    private final float size;
    private final float anchorX;
    private final float anchorY;
    private final Bitmap bitmap;
    private final AnimationStyle animationStyle;

    MarkerStyle(float size, float anchorX, float anchorY, Bitmap bitmap, AnimationStyle animationStyle) {
        this.size = size;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.bitmap = bitmap;
        this.animationStyle = animationStyle;
    }
}

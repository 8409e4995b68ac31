// Stand-in for the Neshan map SDK's MarkerStyleCreator: collects the settings of a MarkerStyle.
package org.neshan.styles;

import android.graphics.Bitmap;

public class MarkerStyleCreator {

    private float size = 20f;
    private float anchorX = 0f;
    private float anchorY = -1f;
    private Bitmap bitmap;
    private AnimationStyle animationStyle;

    public void setSize(float size) {
        this.size = size;
    }

    public void setAnchorPoint(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
        this.animationStyle = animationStyle;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(size, anchorX, anchorY, bitmap, animationStyle);
    }
}

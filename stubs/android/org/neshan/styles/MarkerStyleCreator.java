// Stand-in for the Neshan map SDK's MarkerStyleCreator: takes the settings of a MarkerStyle.
package org.neshan.styles;

import android.graphics.Bitmap;

public class MarkerStyleCreator {

    public void setSize(float size) {
    }

    public void setAnchorPoint(float x, float y) {
    }

    public void setBitmap(Bitmap bitmap) {
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle();
    }
}

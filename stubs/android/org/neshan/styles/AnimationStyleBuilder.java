// Stand-in for the Neshan map SDK's AnimationStyleBuilder: takes the settings of an AnimationStyle.
package org.neshan.styles;

public class AnimationStyleBuilder {

    public void setFadeAnimationType(AnimationType type) {
    }

    public void setSizeAnimationType(AnimationType type) {
    }

    public void setPhaseInDuration(float seconds) {
    }

    public void setPhaseOutDuration(float seconds) {
    }

    public AnimationStyle buildStyle() {
        return new AnimationStyle();
    }
}

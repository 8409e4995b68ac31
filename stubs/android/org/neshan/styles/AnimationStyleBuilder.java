// Stand-in for the Neshan map SDK's AnimationStyleBuilder: collects the settings of an AnimationStyle.
package org.neshan.styles;

public class AnimationStyleBuilder {

    private AnimationType fadeType;
    private AnimationType sizeType;
    private float phaseInDuration;
    private float phaseOutDuration;

    public void setFadeAnimationType(AnimationType type) {
        fadeType = type;
    }

    public void setSizeAnimationType(AnimationType type) {
        sizeType = type;
    }

    public void setPhaseInDuration(float seconds) {
        phaseInDuration = seconds;
    }

    public void setPhaseOutDuration(float seconds) {
        phaseOutDuration = seconds;
    }

    public AnimationStyle buildStyle() {
        return new AnimationStyle(fadeType, sizeType, phaseInDuration, phaseOutDuration);
    }
}

// Stand-in for the Neshan map SDK's AnimationStyle: a marker's built appear/disappear animation.
package org.neshan.styles;

public class AnimationStyle {

    final AnimationType fadeType;
    final AnimationType sizeType;
    final float phaseInDuration;
    final float phaseOutDuration;

    AnimationStyle(AnimationType fadeType, AnimationType sizeType, float phaseInDuration, float phaseOutDuration) {
        this.fadeType = fadeType;
        this.sizeType = sizeType;
        this.phaseInDuration = phaseInDuration;
        this.phaseOutDuration = phaseOutDuration;
    }
}

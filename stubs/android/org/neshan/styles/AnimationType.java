// Stand-in for the Neshan map SDK's AnimationType: how a marker fades or grows in and out.
package org.neshan.styles;

public enum AnimationType {
    ANIMATION_TYPE_SMOOTHSTEP,
    ANIMATION_TYPE_SPRING
}

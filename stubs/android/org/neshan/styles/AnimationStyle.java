// Stand-in for the Neshan map SDK's AnimationStyle: a marker's built animation, which the plain map never plays.
package org.neshan.styles;

public class AnimationStyle {
}

// Stand-in for the Neshan map SDK's AnimationStyle: a marker's built appear/disappear animation.
package org.neshan.styles;

public class AnimationStyle {
}

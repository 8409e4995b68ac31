// Stand-in for the Neshan map SDK's MarkerStyle: a marker's built look, which the plain map draws nothing of.
package org.neshan.styles;

public class MarkerStyle {
}

// Stand-in for the Neshan map SDK's MarkerStyle: a marker's built look (size, anchor, bitmap, animation).
package org.neshan.styles;

public class MarkerStyle {
}

// Stand-in for the Neshan map SDK's map layer: the base type that a MapView's Layers hold.
package org.neshan.layers;

public class Layer {
}

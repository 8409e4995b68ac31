// Stand-in for the Neshan map SDK's layer list of a MapView: keeps the layers in the order added.
package org.neshan.layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Layers {

    private final List<Layer> layers = new ArrayList<>();

    public void add(Layer layer) {
        layers.add(layer);
    }

    public List<Layer> getAll() {
        return Collections.unmodifiableList(layers);
    }
}

// Stand-in for the Neshan map SDK's MapView: a plain view keeping focal point, zoom, pan bounds and layers.
package org.neshan.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import org.neshan.core.Bounds;
import org.neshan.core.LngLat;
import org.neshan.layers.Layers;

public class MapView extends View {

    /** The map's options; only the pan bounds are kept. */
    public static class Options {

        private Bounds panBounds;

        public void setPanBounds(Bounds bounds) {
            panBounds = bounds;
        }

        public Bounds getPanBounds() {
            return panBounds;
        }
    }

    private final Layers layers = new Layers();
    private final Options options = new Options();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LngLat focalPoint = new LngLat(0, 0);
    private float zoom;
    private MapEventListener mapEventListener;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    /**
     * Moves the focal point at once, kept inside the pan bounds. The listener (the one set by the
     * time the main looper runs, as when the map first settles) then hears onMapMoved and
     * onMapStable, as after a pan.
     */
    public void setFocalPointPosition(LngLat pos, float durationSeconds) {
        Bounds b = options.getPanBounds();
        if (b != null) {
            pos = new LngLat(Math.min(Math.max(pos.getX(), b.getMin().getX()), b.getMax().getX()),
                    Math.min(Math.max(pos.getY(), b.getMin().getY()), b.getMax().getY()));
        }
        focalPoint = pos;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapEventListener != null) {
                    mapEventListener.onMapMoved();
                    mapEventListener.onMapStable();
                }
            }
        });
    }

    public LngLat getFocalPointPosition() {
        return focalPoint;
    }

    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }
}

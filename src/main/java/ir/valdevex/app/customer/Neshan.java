package ir.valdevex.app.customer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.neshan.core.LngLat;
import org.neshan.services.NeshanMapStyle;
import org.neshan.services.NeshanServices;
import org.neshan.ui.MapView;

/**
 * Map screen using the Neshan SDK. It only adds a base map layer: no markers and no search
 * handling.
 */
public class Neshan extends AppCompatActivity {

    private MapView map;
    Handler handler;
    private EditText edtsearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neshan);

        map = findViewById(R.id.map);
        // Creating and setting initial focal position and initial camera zoom
        LngLat initialPosition = new LngLat(51.338, 35.69997);
        map.setFocalPointPosition(initialPosition, 0);
        map.setZoom(14f, 1);

        // Creating a Neshan Map Type to identify the style, then setting it as MapView layer
        NeshanMapStyle standard_day = NeshanMapStyle.STANDARD_DAY;
        // Creating a base map layer on the desired type and add it as MapView layer
        map.getLayers().add(NeshanServices.createBaseMap(standard_day));

    }



}

/*
 * Shows a trip's origin and destination as two pins on a Google map. onCreate inflates the layout,
 * asks the map fragment for its map asynchronously and makes the back button close the screen.
 * onMapReady runs once the map exists and reads four coordinate strings from the launching
 * intent's extras lat1, lng1, lat2 and lng2. The camera centres on the origin at zoom 14, so the
 * destination pin may lie off screen.
 */
package ir.valdevex.app.customer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set only inside onMapReady, so it is null until the fragment delivers the map.
     */
    private GoogleMap mMap;
    AppCompatActivity me;
    LinearLayout btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        btn_back = findViewById(R.id.btn_back);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Registers this activity as the callback. onMapReady runs later, after onCreate has
        // returned, so no map work can happen here.
        mapFragment.getMapAsync(this);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Bitmap markerPinstart2 = BitmapFactory.decodeResource(getResources(), R.drawable.pinstart2);
        // Both pins are forced to 100 by 100 pixels whatever the source size or screen density.
        // Passing false skips filtering while scaling.
        markerPinstart2 = Bitmap.createScaledBitmap(markerPinstart2, 100, 100, false);
        Bitmap markerPinend2 = BitmapFactory.decodeResource(getResources(), R.drawable.pinend2);
        markerPinend2 = Bitmap.createScaledBitmap(markerPinend2, 100, 100, false);
        mMap = googleMap;
        Double lat1 = null;
        Double lng1 = null;
        Double lat2 = null;
        Double lng2 = null;

        // A missing or invalid coordinate leaves the map without pins, with a notice.
        try {
            // getStringExtra yields null for an absent extra. parseDouble throws on null as well
            // as on text such as "" or "abc", so the catch below covers both cases before any
            // marker is added.
            lat1 = Double.parseDouble(getIntent().getStringExtra("lat1"));
            lat2 = Double.parseDouble(getIntent().getStringExtra("lat2"));
            lng1 = Double.parseDouble(getIntent().getStringExtra("lng1"));
            lng2 = Double.parseDouble(getIntent().getStringExtra("lng2"));
        } catch (Exception nfe) {
            Toast.makeText(getApplicationContext(), "موقعیت مشخص نیست!", Toast.LENGTH_SHORT).show();
            return;
        }

        LatLng origin = new LatLng(lat1, lng1);
        MarkerOptions originMark = new MarkerOptions().position(origin).title("مبدا").icon(BitmapDescriptorFactory.fromBitmap(markerPinstart2));
        mMap.addMarker(originMark);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 14));
        LatLng destination = new LatLng(lat2, lng2);
        MarkerOptions destinationMark = new MarkerOptions().position(destination).title("مقصد").icon(BitmapDescriptorFactory.fromBitmap(markerPinend2));
        mMap.addMarker(destinationMark);
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(originMark.getPosition());
        builder.include(destinationMark.getPosition());
        builder.build();
    }
}

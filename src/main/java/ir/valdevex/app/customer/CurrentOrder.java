/*
 * Tracks one order on a map. onCreate reads request_id from the intent and asks for the map, and
 * onMapReady stores it and calls getRequestInfo. That call fills the header texts, stores origin
 * and destination, and starts polling. handlerstart is called from onResume and again after the
 * info loads. It posts the runnable with a 10-second delay, and each run calls getdriverloc and
 * posts itself again while started is true. Each successful poll updates status and price and
 * redraws three pins, for the driver, origin and destination. The camera is fitted to them once.
 * The screen finishes on status 9 from the info call, or on 5 or 8 from a poll.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pnikosis.materialishprogress.ProgressWheel;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentOrder extends AppCompatActivity implements OnMapReadyCallback {
    LinearLayout btncall;
    LinearLayout btn_menu;
    TextView txtrequestid;
    TextView txtprice;
    TextView txtDriverName;
    TextView txtstatus;
    TextView txtpelak1;
    TextView txtpelak2;
    TextView txtfullname;
    TextView txtphone;
    LinearLayout progressLay;
    LinearLayout page;
    ProgressWheel progress;
    String vehicleTypeId;
    /**
     * Holds the most recently created instance. It is assigned in onCreate and never cleared here.
     */
    public static AppCompatActivity me;
    String requestId;
    /**
     * False until the first successful poll has fitted the camera. Later polls redraw the pins but
     * leave the camera unmoved.
     */
    boolean cameraMove;

    /**
     * Set from lat1/lng1 and lat2/lng2 in getRequestInfo and read by every poll to place the start
     * and end pins.
     */
    LatLng originLoc;
    LatLng destinationLoc;

    /**
     * Only handlerstop clears this flag, and the runnable reposts itself only while it is true.
     */
    private boolean started = false;
    private Handler handler = new Handler();


    // Polls the driver location and reschedules itself while polling is active
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            getdriverloc();

            // The next run is posted from inside run, 10 seconds after this one. getdriverloc is
            // asynchronous, so a slow reply can still be pending when the next request goes out.
            if (started)
                handlerstart();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_order);
        G.currentActivity = this;
        me = this;
        G.context = this.getApplicationContext();

        // getMapAsync returns at once. The map arrives later in onMapReady, which is where the
        // first server call is made.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        txtrequestid = findViewById(R.id.txtrequestid);
        txtprice = findViewById(R.id.txtprice);
        txtDriverName = findViewById(R.id.txt_driver_name);
        txtstatus = findViewById(R.id.txtstatus);
        txtpelak1 = findViewById(R.id.txtpelak1);
        txtpelak2 = findViewById(R.id.txtpelak2);
        txtfullname = findViewById(R.id.txtfullname);
        txtphone = findViewById(R.id.txtphone);
        btncall = findViewById(R.id.btncall);
        btn_menu = findViewById(R.id.btn_menu);
        progressLay = findViewById(R.id.progress);
        page = findViewById(R.id.page);

        // The loader shows and the page stays hidden until getRequestInfo's callback swaps them.
        progressLay.setVisibility(View.VISIBLE);
        page.setVisibility(View.GONE);
        // Appending "" turns a missing extra into the text "null" instead of a null reference, and
        // that text is what gets sent and passed to the receipt screen.
        requestId = getIntent().getStringExtra("request_id") + "";

        findViewById(R.id.btn_receipt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receipt button opens ReportDetail for the same request id.
                Intent intent = new Intent(CurrentOrder.this, ReportDetail.class);
                intent.putExtra("request_id", requestId);
                startActivity(intent);
            }
        });

        cameraMove = false;

    }


    // ******************************************* MAP *******************************************

    private GoogleMap mMap;

    /**
     * Stores the map and only then loads the order info.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        getRequestInfo(requestId);
    }

    /**
     * removeCallbacks drops every pending post of the runnable, so one call stops all chains even
     * if handlerstart ran more than once.
     */
    public void handlerstop() {
        started = false;
        handler.removeCallbacks(runnable);
    }

    /**
     * Does not cancel an earlier post, so each call adds one more pending run 10,000 ms out.
     */
    public void handlerstart() {
        started = true;
        handler.postDelayed(runnable, 10000);
    }

    /**
     * Posts api and request_id to the request info endpoint. The reply fills the texts, stores the
     * route ends and starts polling.
     */
    public void getRequestInfo(String rid) {

        Ion.with(G.context)
                .load(G.url + "/web/request/info")
                .setBodyParameter("api", G.getApi(this))
                .setBodyParameter("request_id", rid)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The loader is swapped for the page before parsing, so the page shows
                        // even when the reply is null or malformed.
                        progressLay.setVisibility(View.GONE);
                        page.setVisibility(View.VISIBLE);
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            // For er_status -1, G forces a logout. For 1, 2 and 3, the server's
                            // description is shown and the screen closes. Any other code leaves
                            // the screen open with no message.
                            if (jsonObject.getBoolean("error")) {
                                int status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                if (status == -1) {
                                    G.forceLogout();
                                }
                                if (status == 1)
                                {
                                    Toast.makeText(G.context, description , Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                if (status == 2)
                                {
                                    Toast.makeText(G.context, description , Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                if (status == 3)
                                {
                                    Toast.makeText(G.context, description , Toast.LENGTH_LONG).show();
                                    finish();
                                }

                            } else {
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                txtrequestid.setText("رهگیری سفارش شماره " + dataObject.getString("code"));

                                // The integer price goes through G.exRialToman and then
                                // G.txtComma, and the user's currency label is appended after a
                                // space.
                                txtprice.setText(G.txtComma("" + G.exRialToman(dataObject.getInt("price"), CurrentOrder.this)) + " " + User.getCurrency(CurrentOrder.this));
                                txtDriverName.setText(dataObject.getString("first_name") + " " + dataObject.getString("last_name"));
                                txtstatus.setText(G.findorderstatus("" + dataObject.getInt("status")));

                                // finish only schedules the close, so the rest of this block still
                                // runs and starts polling.
                                if (dataObject.getInt("status") == 9) {
                                    finish();
                                }

                                // The plaque text is split on "-": part 1 goes to txtpelak1 and
                                // part 0 to txtpelak2, so "12-345" shows "345" then "12". With no
                                // "-" the whole plaque goes to txtpelak2.
                                String[] splited = dataObject.getString("plaque").split("-");


                                String s1 = splited.length > 1 ? splited[1] : "";
                                String s2 = splited[0];

                                txtpelak1.setText(s1);
                                txtpelak2.setText(s2);
                                vehicleTypeId = dataObject.getString("vehicle_type_id");

                                // The number is read from dataObject only when the button is
                                // tapped. If that read throws, the stack trace is printed and the
                                // dialer opens with no number set.
                                btncall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        try {
                                            intent.setData(Uri.parse("tel:" + dataObject.getString("mobile")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(intent);
                                    }
                                });

                                // Coordinates arrive as strings and are parsed to doubles. A
                                // non-numeric value throws into the catch below, after the texts
                                // above were already filled and before polling starts.
                                originLoc = new LatLng(Double.parseDouble(dataObject.getString("lat1")) , Double.parseDouble(dataObject.getString("lng1")));
                                destinationLoc = new LatLng(Double.parseDouble(dataObject.getString("lat2")) , Double.parseDouble(dataObject.getString("lng2")));

                                // Schedules the delayed polling and also polls once right away, so
                                // the pins appear without a 10-second wait.
                                handlerstart();
                                getdriverloc();

                            }
                        } catch (Exception e2) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    }


    /**
     * Posts api and the raw request_id extra (not requestId) to the location endpoint. On success
     * it updates status, price and the pins.
     */
    public void getdriverloc() {
        Ion.with(CurrentOrder.this)
                .load(G.url + "/web/user/get/location")
                .setBodyParameter("api", G.getApi(this))
                .setBodyParameter("request_id", getIntent().getStringExtra("request_id"))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Any failure here is swallowed by the empty catch at the end, and the
                        // next scheduled run simply tries again. That includes a null result, bad
                        // JSON, a missing field, or a null mMap when a run fires before
                        // onMapReady.
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            // Error codes only show a message or force a logout. Unlike the info
                            // call, the screen stays open and polling continues.
                            if (jsonObject.getBoolean("error")) {
                                int status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                if (status == -1) {
                                    G.forceLogout();
                                }
                                if (status == 1)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                if (status == 2)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                if (status == 3)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                            } else {
                                JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                                // G.status keeps the last polled status as a string, shared
                                // through G. The values 5 and 8 close the screen.
                                G.status = jsonObject2.getString("status");
                                txtstatus.setText(G.findorderstatus(G.status));
                                txtprice.setText(G.txtComma(""+G.exRialToman(jsonObject2.getInt("final_price"), CurrentOrder.this)) + " " + User.getCurrency(CurrentOrder.this));
                                if (G.status.equals("8") || G.status.equals("5")) {
                                    finish();
                                }


                                LatLng newDriversLoc = new LatLng(Double.parseDouble(jsonObject2.getString("lat")),
                                        Double.parseDouble(jsonObject2.getString("lng")));


                                // Each of the three pin images is decoded and scaled to 100 by 100
                                // pixels on every poll.
                                Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.publicpin);

                                // clear removes every marker, so each poll draws exactly three
                                // fresh pins instead of adding to the old ones.
                                mMap.clear();

                                int width = 100;
                                int height = 100;


                                Bitmap bitmappin = Bitmap.createScaledBitmap(pin, width, height, false);


                                MarkerOptions marker = new MarkerOptions();
                                marker.position(newDriversLoc);
                                marker.icon(BitmapDescriptorFactory.fromBitmap(bitmappin));
                                mMap.addMarker(marker);



                                Bitmap pinstart = BitmapFactory.decodeResource(getResources(), R.drawable.pinstart2);
                                Bitmap bitmappinstart = Bitmap.createScaledBitmap(pinstart, width, height, false);

                                MarkerOptions markerStart = new MarkerOptions();
                                markerStart.position(originLoc);
                                markerStart.icon(BitmapDescriptorFactory.fromBitmap(bitmappinstart));
                                mMap.addMarker(markerStart);



                                Bitmap pinend = BitmapFactory.decodeResource(getResources(), R.drawable.pinend2);
                                Bitmap bitmappinend = Bitmap.createScaledBitmap(pinend, width, height, false);


                                MarkerOptions markerEnd = new MarkerOptions();
                                markerEnd.position(destinationLoc);
                                markerEnd.icon(BitmapDescriptorFactory.fromBitmap(bitmappinend));
                                mMap.addMarker(markerEnd);



                                // The bounds span the origin, the destination and the driver, so
                                // all three pins fit in the view.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(markerStart.getPosition());
                                builder.include(markerEnd.getPosition());
                                builder.include(marker.getPosition());
                                LatLngBounds bounds = builder.build();


                                // The padding is 35% of the screen width on each side. On a
                                // 1080-pixel-wide screen that is 378 px, leaving 324 px across for
                                // the points. The full screen size stands in for the map size.
                                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.35);
                                int widthMap = getResources().getDisplayMetrics().widthPixels;
                                int heightMap = getResources().getDisplayMetrics().heightPixels;
                                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, widthMap, heightMap, padding);
                                // The camera moves only on the first successful poll.
                                if (!cameraMove){
                                    mMap.moveCamera(cu);
                                    cameraMove = true;
                                }



                            }
                        } catch (Exception ex) {
                        }
                    }
                });

    }

    /**
     * Stops polling so the runnable is not posted again after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handlerstop();
    }

    /**
     * Only onDestroy and onBackPressed clear started, so this mainly starts polling on the first
     * resume, before onMapReady or the order info may have arrived.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!started) {
            handlerstart();
        }
    }

    /**
     * Polling is stopped before finishing.
     */
    @Override
    public void onBackPressed() {
        handlerstop();
        finish();
    }
}

/*
 * Runs the customer's main map screen, where the user picks a pickup point and then a drop-off
 * point by panning the map under a fixed centre pin. The static startloc is the step flag. While
 * it is null, the pin button opens originDialog. That dialog drops an origin marker and sets
 * startloc, and the next confirmation runs destinationDialog, which stores both points on G and
 * opens VehicleType. The back button and the system back key undo the origin step. Each time the
 * map settles, a reverse-geocode request fills the origin or destination text. Fused-location
 * updates keep myLoc and a separate user marker current. onResume resets the request options and
 * refreshes the address cache, the request badge and the wallet balance.
 */
package ir.valdevex.app.customer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import ir.valdevex.app.customer.model.RMGetAddressFromLoc;
import ir.valdevex.app.customer.model.User;
import ir.valdevex.app.customer.util.NotificationUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neshan.core.Bounds;
import org.neshan.core.LngLat;
import org.neshan.layers.VectorElementLayer;
import org.neshan.services.NeshanMapStyle;
import org.neshan.services.NeshanServices;
import org.neshan.styles.AnimationStyle;
import org.neshan.styles.AnimationStyleBuilder;
import org.neshan.styles.AnimationType;
import org.neshan.styles.MarkerStyle;
import org.neshan.styles.MarkerStyleCreator;
import org.neshan.ui.MapEventListener;
import org.neshan.ui.MapView;
import org.neshan.utils.BitmapUtils;
import org.neshan.vectorelements.Marker;

/**
 * Implements the location listener and both GoogleApiClient callback interfaces, so this activity
 * itself receives connection events and location updates once buildGoogleApiClient registers it.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    /**
     * Set to the newest instance in onCreate; being public static, it can be reached from other
     * classes without passing a reference.
     */
    public static AppCompatActivity me;
    private MapView map;
    FloatingActionButton btn_fav, btn_my_loc;
    DrawerLayout mDrawerLayout;
    TextView txtfullname, txtbtnsetpin, txtsearchorigin, txtphone, txtBadge, txtBadge2, txt_balance, txtsearchdestination;
    LinearLayout btnsetpin, btn_back, btn_menu, btnsearchdestination, btnsearchorigin, btn_addfav1, btn_addfav2;
    ImageView pin;
    LatLng latLng;
    /**
     * myLoc is the last known device position and stays null until a fix arrives. startloc holds
     * the confirmed origin and is null while the user is still choosing it, and most click
     * handlers branch on that. endloc is set only when the destination is confirmed.
     */
    public static LatLng myLoc, endloc, startloc;
    ArrayList<LatLng> markerPoints;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private MapEventListener mapEventListener;

    /**
     * Mirror of the address column of the local addresses table, rebuilt by loadAddresses and used
     * by addAddress to skip duplicates.
     */
    public static ArrayList<String> addresses = new ArrayList<>();
    /**
     * The map point under the centre pin, refreshed on every map move and stable event;
     * favourites, the origin marker and both confirmed points are taken from it.
     */
    LatLng CurrentLocation;
    Dialog dialog;
    /**
     * Two layers so the origin marker and the device-position marker can each be cleared without
     * touching the other.
     */
    VectorElementLayer markerLayer, userMarkerLayer;
    Location userLocation;

    private static final String TAG = Splash.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stores this activity, and below it the application context, in static fields on G before
        // any view or callback runs.
        G.currentActivity = this;
        me=this;
        G.context = getApplicationContext();

        mDrawerLayout = findViewById(R.id.drawer_layout);
        txtbtnsetpin = findViewById(R.id.txtbtnsetpin);
        txtsearchorigin = findViewById(R.id.txtsearchorigin);
        txtsearchdestination = findViewById(R.id.txtsearchdestination);
        txtfullname = findViewById(R.id.txtfullname);
        txtphone = findViewById(R.id.txtphone);
        txtBadge = findViewById(R.id.txt_badge);
        txtBadge2 = findViewById(R.id.txt_badge2);
        txt_balance = findViewById(R.id.txt_balance);
        pin = findViewById(R.id.pin);
        btnsetpin = findViewById(R.id.btnsetpin);
        btn_back = findViewById(R.id.btn_back);
        btn_my_loc = findViewById(R.id.btn_my_loc);
        btn_fav = findViewById(R.id.btn_fav);
        btn_menu = findViewById(R.id.btn_menu);
        btnsearchdestination = findViewById(R.id.btnsearchdestination);
        btnsearchorigin = findViewById(R.id.btnsearchorigin);
        btn_addfav1 = findViewById(R.id.btn_addfav1);
        btn_addfav2 = findViewById(R.id.btn_addfav2);

        // The destination search row stays hidden during the origin step; confirming the origin in
        // originDialog makes it visible.
        btnsearchdestination.setVisibility(View.GONE);

        txtfullname.setText(G.getFirstName(this) + " " + G.getLastName(this));
        txtphone.setText(G.getUsername(this));

        btnsearchorigin.setClickable(true);

        map = findViewById(R.id.map);

        // Must run after map is assigned, because it adds the layers and sets CurrentLocation,
        // which the favourite and pin buttons read.
        initMap();

        // These points are static and outlive an earlier instance of this screen, so they are
        // cleared here to start each visit at the origin step.
        G.origin = null;
        G.destination=null;
        startloc = null;


        markerPoints = new ArrayList<LatLng>();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acts only in the destination step. It recentres on the saved origin, drops both
                // points, removes the origin marker and restores the origin-step pin, label and
                // buttons.
                if (startloc != null) {

                    moveMap(map, startloc.latitude, startloc.longitude);

                    startloc = null;
                    endloc = null;

                    markerLayer.clear();
                    txtbtnsetpin.setText("تایید مبدا");
                    btn_back.setVisibility(View.INVISIBLE);
                    btnsearchdestination.setVisibility(View.INVISIBLE);
                    pin.setBackgroundDrawable(getResources().getDrawable(R.drawable.pinstart));
                    btnsearchorigin.setClickable(true);
                    btn_addfav1.setVisibility(View.VISIBLE);
                    btn_addfav2.setVisibility(View.VISIBLE);

                }
            }
        });
        findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        btn_my_loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The GPS provider must be enabled; otherwise a dialog offers to open location
                // settings instead of moving the map.
                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    try {

                        // myLoc is null until the first fix, so the resulting exception is caught
                        // and gives the same notice as a latitude of exactly 0.0.
                        if (myLoc.latitude != 0.0) {
                            moveMap(map, myLoc.latitude, myLoc.longitude);
                        } else {
                            Toast.makeText(MainActivity.this, "موقعیت مشخص نیست!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "موقعیت مشخص نیست!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    showGPSDisabledAlertToUser();
                }
            }
        });
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FavAddress.class);
                startActivity(intent);
            }
        });


        btnsearchdestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records which text view the chosen search result should fill; onResume writes
                // into it when the search screen returns a place.
                G.maptextviewloc = txtsearchdestination;
                search();
            }
        });
        btnsearchorigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.maptextviewloc = txtsearchorigin;
                search();
            }
        });
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
        findViewById(R.id.btnhelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Help.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnsetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Setting.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Wallet.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnreport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Reports2.class);
                startActivity(intent);
            }
        });

        initFirebase();

        btn_addfav1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves the point under the pin (CurrentLocation), not the device position.
                favAddressDialog(CurrentLocation);

            }
        });
        btn_addfav2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                favAddressDialog(CurrentLocation);
            }
        });

        btnsetpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startloc decides the step: null means the origin is being confirmed, otherwise
                // the destination.
                if (startloc == null) {

                    originDialog();

                } else {
                    destinationDialog();
                }


            }
        });

        // Without either location permission the client is never built, so mGoogleApiClient stays
        // null and myLoc keeps whatever static value it already had.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        buildGoogleApiClient();
        mGoogleApiClient.connect();


    }

    /**
     * Shows a non-cancelable form whose submit sends title, address and the given point to the
     * server. The dialog is kept in the shared dialog field.
     */
    public void favAddressDialog(LatLng latlng ) {

        dialog = new Dialog(MainActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_favaddress);

        final EditText edttitle = dialog.findViewById(R.id.edttitle);
        final EditText edtaddress = dialog.findViewById(R.id.edtaddress);
        LinearLayout btnsubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btncancel = dialog.findViewById(R.id.btncancel);

        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields must be non-empty; the check is an exact comparison with the empty
                // string, so text made only of spaces passes.
                if (!edttitle.getText().toString().equals("") && !edtaddress.getText().toString().equals("")) {

                    addFavAddress(edttitle.getText().toString(), edtaddress.getText().toString(), latlng  );
                    dialog.dismiss();
                } else {
                    Toast.makeText(G.context, "لطفا مقادیر را به درستی وارد کنید.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the favourite as form fields, with coordinates turned to text by string concatenation
     * (35.7 becomes "35.7"). A modal progress dialog stays up until the callback runs.
     */
    public void addFavAddress(String title, final String address, final LatLng location) {

        final ProgressDialog progress = ProgressDialog.show(this, "", "لطفا صبر کنید...", true);

        Ion.with(G.context)
                .load(G.url + "/web/user/save/address")
                .setBodyParameter("api", G.getApi(this))
                .setBodyParameter("title", title)
                .setBodyParameter("address", address)
                .setBodyParameter("lat", "" + location.latitude)
                .setBodyParameter("lng", "" + location.longitude)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String data) {
                        try {
                            // Dismissed before parsing, so the progress dialog closes even when
                            // the response is null or malformed; such failures get a notice.
                            progress.dismiss();

                            // The reply must be a JSON object with a boolean error; when it is
                            // true, its description is shown to the user.
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("error")) {
                                String description = jsonObject.getString("description");
                                Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                            } else {
                                SnackBar.showSuccess(mDrawerLayout, "آدرس شما با موفقیت ثبت شد!", MainActivity.this);
                            }
                        } catch (Exception e2) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reverse-geocodes through the Google geocoding JSON endpoint in Persian and writes the first
     * result's formatted address into the given view. G.searchlist is cleared first whatever the
     * outcome.
     */
    public void getaddress(LatLng latlng, final TextView txtsearch) {

        Ion.with(G.context)
                .load("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latlng.latitude + "," + latlng.longitude + "&language=fa")
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String data) {

                        try {
                            G.searchlist.clear();
                            JSONObject jsonObject = new JSONObject(data);
                            // optJSONArray gives null when results is missing; the length call
                            // then throws and the outer catch leaves the text unchanged.
                            JSONArray array = jsonObject.optJSONArray("results");
                            if (array.length() > 0) {
                                JSONObject object = array.getJSONObject(0);
                                // Strips three fixed text fragments from the address and then
                                // turns the remaining Persian commas into spaces before display.
                                String formatted_address = object.optString("formatted_address").replace("استان تهران،", "").replace("تهران،", "").replace(" ایران", "").replace("،", " ");
                                txtsearch.setText(formatted_address);
                            }

                        } catch (Exception e2) {

                        }
                    }
                });


    }

    private void showGPSDisabledAlertToUser() {
        // Not cancelable: the user must either open the location-source settings screen or dismiss
        // with the negative button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("جی پی اس دستگاه شما غیرفعال است!")
                .setCancelable(false)
                .setPositiveButton("فعال سازی",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("بیخیال",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Each fused-location update replaces myLoc and redraws the user marker. Note the argument
     * order: LatLng takes latitude first, while LngLat takes longitude first.
     */
    @Override
    public void onLocationChanged(Location location) {

        userLocation = location;

        myLoc = new LatLng(userLocation.getLatitude(),
                userLocation.getLongitude());

        addUserMarker(new LngLat(userLocation.getLongitude(), userLocation.getLatitude()));
    }

    /**
     * Registers this activity for both connection callbacks and the location services API;
     * connect() is called separately in onCreate.
     */
    protected synchronized void buildGoogleApiClient() {


        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The permission check is repeated here because requestLocationUpdates needs it at the
        // call site; without permission no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // The last location can be null, for example before any fix; myLoc then waits for the
        // first onLocationChanged.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        if (mLastLocation != null) {

            latLng = new LatLng(mLastLocation.getLatitude(),
                    mLastLocation.getLongitude());

            myLoc = latLng;
        }

        // Asks for an update every 5000 ms, accepting them as often as every 3000 ms, at balanced
        // power accuracy; this activity is the listener removed in onDestroy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * The search screen reports its choice back through G.mapshowloc, G.mapaddressloc and
     * G.maptextviewloc, which onResume reads.
     */
    public void search() {
        startActivity(new Intent(MainActivity.this, Search.class));

    }

    public void initFirebase() {
        // Only creates the receiver; it is registered in onResume and unregistered in onPause, so
        // broadcasts are handled only while this screen is in the foreground.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration finished, subscribe to the `global` topic for app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    // A registration-complete broadcast subscribes the device to the global
                    // messaging topic.
                    displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received

                    String message = intent.getStringExtra("message");

                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();

                }
            }
        };

        displayFirebaseRegId();
    }

    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);

        pref.getString("regId", null);
    }

    /**
     * The location updates asked for in onConnected end with the screen.
     */
    @Override
    protected void onDestroy() {
        // The client exists only when permission was held in onCreate, so both null and connection
        // state are checked before updates are removed.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Balances the two registerReceiver calls in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen resets the request options on G to their start values, so a
        // new request never inherits choices from the previous one.
        G.request_id = 0;
        G.dateToSend = "";
        G.isReserve = "0";
        G.paymentBy = "1";

        /*  for advance setting */
        G.description = "0";
        G.expdeliver = "0";
        G.needlabur = "0";
        G.labur_count = "0";
        G.packing = "0";
        G.insurance_cost = "0";
        G.insurance_weight = "0";
        G.insurance = "0";
        G.cartype_id = null;
        G.typecar = null;
        G.valuableItemList = "";
        G.packingTypeId = "";
        G.loadTypeId = "";

        G.dateToSend = "";
        G.isReserve = "0";
        G.paymentBy = "1";

        // Shows the balance cached by User at once; getWalletStatus later replaces it with the
        // server value. G.exRialToman and G.txtComma are applied before the currency is appended.
        txt_balance.setText(G.txtComma("" + G.exRialToman(User.getBalance(this), this)) + User.getCurrency(this));

        loadAddresses();

        // A non-null G.mapshowloc means a place was picked on the search screen. Its text goes
        // into the view recorded before the search, and the map centres on it.
        if (G.mapshowloc != null) {

            try {
                // maptextviewloc can be null here, so the write is guarded and a failure is
                // ignored.
                G.maptextviewloc.setText(G.mapaddressloc);
            } catch (Exception e) {

            }
            try {
                moveMap(map, G.mapshowloc.latitude, G.mapshowloc.longitude);
            } catch (Exception e) {
            }

            // Cleared so the same result is applied only once and not on later resumes.
            G.mapshowloc = null;
            G.mapaddressloc = null;
            G.maptextviewloc = null;
        }

        // The same receiver is registered twice, each time with a filter holding one action, so it
        // gets both action strings.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
        // Refreshes the in-progress request badge and the wallet balance from the server on each
        // resume.
        getRequestCount();

        // get and show wallet info
        getWalletStatus();
    }


    @Override
    public void onBackPressed() {

        // In the destination step, back undoes the origin exactly as btn_back does, except that
        // the destination row becomes GONE rather than INVISIBLE. In the origin step it closes
        // this screen and also Splash.
        if (startloc != null) {
            btnsearchorigin.setClickable(true);

            moveMap(map, startloc.latitude, startloc.longitude);
            startloc = null;
            endloc = null;

            markerLayer.clear();
            txtbtnsetpin.setText("تایید مبدا");
            btn_back.setVisibility(View.INVISIBLE);
            btnsearchdestination.setVisibility(View.GONE);
            pin.setBackgroundDrawable(getResources().getDrawable(R.drawable.pinstart));
            btn_addfav1.setVisibility(View.VISIBLE);
            btn_addfav2.setVisibility(View.VISIBLE);

        } else {
            try {
                // Splash.me may be null or already finished; any exception is swallowed so this
                // screen still finishes.
                Splash.me.finish();
            } catch (Exception e) {

            }
            finish();
        }

    }

    /**
     * Clears the cached list and refills it from every row of the addresses table. On any error,
     * such as a null database, the list is left as far as it was filled.
     */
    public void loadAddresses() {
        try {
            addresses.clear();
            Cursor cursor = Splash.database.rawQuery("SELECT * FROM addresses ", null);

            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                addresses.add(address);
            }
            cursor.close();
        } catch (Exception e) {

        }
    }

    /**
     * Inserts the address with its type unless an equal string is already cached. For example,
     * with cached "A" and "B", adding "B" finds a match and inserts nothing. The cache is reloaded
     * in both cases, and an empty string is stored like any other.
     */
    public void addAddress(String address, String type) {

        try {
            int newAddress = 0;

            for (int i = 0; i < addresses.size(); i++) {
                if (address.equals(addresses.get(i))) {
                    newAddress = 1;
                }
            }
            if (newAddress == 0) {
                Splash.database.execSQL("INSERT INTO addresses (address,type) VALUES (?,?)", new Object[]{address, type});
            }
            loadAddresses();
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server for the user's request counts and shows their sum on both badge views.
     */
    public void getRequestCount() {

        Ion.with(G.context)
                .load(G.url + "/web/user/check/request")
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("error")) {
                                // er_status -1 calls G.forceLogout; 1, 2 and 3 show the server
                                // description; any other status is silently ignored.
                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");

                                if (er_status == -1) {
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                JSONObject object = jsonObject.getJSONObject("data").getJSONObject("req_count");
                                // The badge total is onroad_count plus reserve_count: 2 and 1 give
                                // "3" on both badges, while 0 hides them.
                                int count = object.getInt("onroad_count") + object.getInt("reserve_count");

                                if (count > 0) {
                                    txtBadge.setVisibility(View.VISIBLE);
                                    txtBadge2.setVisibility(View.VISIBLE);
                                    txtBadge.setText(count + "");
                                    txtBadge2.setText(count + "");
                                } else {
                                    txtBadge.setVisibility(View.GONE);
                                    txtBadge2.setVisibility(View.GONE);

                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                });
    }

    /**
     * Fetches the wallet balance from the server, stores it through User.setBalance and then
     * redraws it in the same format onResume uses. Errors follow the same er_status scheme as
     * getRequestCount.
     */
    public void getWalletStatus() {

        Ion.with(G.context)
                .load(G.url + "/web/wallet/status")
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onCompleted(Exception e, String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.getBoolean("error")) {
                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");

                                if (er_status == -1) {
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                JSONObject object = jsonObject.getJSONObject("data");
                                int balance = object.getInt("balance");
                                User.setBalance(balance, MainActivity.this);
                                txt_balance.setText(G.txtComma("" + G.exRialToman(User.getBalance(MainActivity.this), MainActivity.this)) + User.getCurrency(MainActivity.this));
                            }
                        } catch (Exception e2) {
                        }
                    }
                });
    }

    /**
     * Centres the given map on the point and zooms to level 17, both animated over 0.25 seconds.
     * LngLat takes longitude first.
     */
    public void moveMap(MapView map, double lat, double lon) {

        LngLat pos = new LngLat(lon, lat);

        float zoom = 17;
        float duration = 0.25f;

        map.setFocalPointPosition(pos, duration);
        map.setZoom(zoom, duration);
    }

    /**
     * Reverse-geocodes through the Neshan API. It prefers the first formatted address and falls
     * back to the route name when the list is empty. The request goes on the app's one queue.
     */
    public void findAddress(LngLat lngLat, final TextView txtsearch) {

        // The query takes latitude from getY and longitude from getX of the LngLat argument.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://api.neshan.org/v2/reverse?lat=" + lngLat.getY() + "&lng=" + lngLat.getX(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // The raw reply is logged. Parse failures are logged and network
                            // errors printed; in both cases the text view keeps its previous
                            // value.
                            Log.i("aaaa search result", response);
                            RMGetAddressFromLoc getAddressFromLoc = new Gson().fromJson(response, RMGetAddressFromLoc.class);

                            if (getAddressFromLoc.getAddresses().size() > 0) {
                                txtsearch.setText(getAddressFromLoc.getAddresses().get(0).getFormatted());
                            } else {
                                txtsearch.setText(getAddressFromLoc.getRouteName());
                            }

                        } catch (Exception e) {
                            Log.i("aaaacatch ", e + "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("Something went wrong!");
                error.printStackTrace();

            }
        }) {
            // Volley calls getHeaders when sending, so every request carries the Api-Key header.
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                params.put("Api-Key", "YOUR_NESHAN_API_KEY");

                return params;
            }

        };

        // Added to the queue on G, so the request runs asynchronously and the response arrives on
        // the listener above.
        G.requestQueue.add(stringRequest);
    }


    /**
     * Collects floor, unit, free-text address and walking distance for the origin, then moves the
     * screen into the destination step.
     */
    public void originDialog() {

        // A one-element array so the anonymous seek-bar listener can write to it; captured locals
        // must be effectively final. It stays 0 if the bar is never moved.
        final int[] distanceWalk = {0};
        final Dialog dialog = new Dialog(MainActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_origin_detail);
        final EditText edtFloor = dialog.findViewById(R.id.edtFloor);
        final EditText edtUnit = dialog.findViewById(R.id.edtUnit);
        final EditText edtOriginAddress = dialog.findViewById(R.id.edtOriginAddress);
        LinearLayout btnsubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btncancel = dialog.findViewById(R.id.btncancel);
        SeekBar distanceSeekbar = dialog.findViewById(R.id.distanceSeekbar);
        TextView txtDistance = dialog.findViewById(R.id.txtDistance);


        edtFloor.requestFocus();

        // Progress 0 to 90 maps to 10 to 100 metres: progress 25 shows "35" metres and stores 35.
        distanceSeekbar.setMax(90);
        /////////////----SEEK BAR
        distanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txtDistance.setText((10 + i) + " متر ");
                distanceWalk[0] = (10 + i);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {



            }
        });
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btn_addfav1.setVisibility(View.GONE);

                G.sourceFloor = edtFloor.getText().toString();
                // Builds G.sourceAddress from the typed address, or a fixed placeholder when it is
                // blank, then the floor label and floor. The unit part is added only when the
                // address is not blank. For example, "Main St", floor "3", unit "5" gives "Main
                // St" plus the floor label, "3", the unit label and "5".
                if (edtOriginAddress.getText().toString().trim().equals("")) {
                    G.sourceAddress = "ثبت نشده - ";
                } else {
                    G.sourceAddress = edtOriginAddress.getText().toString();
                }

                G.sourceAddress = G.sourceAddress + " طبقه " + edtFloor.getText().toString();

                if (!edtOriginAddress.getText().toString().trim().equals("")) {
                    G.sourceAddress = G.sourceAddress + " واحد " + edtUnit.getText().toString();
                }
                G.sourceWalkDistance = distanceWalk[0] + "";

                // The raw typed text is cached locally as type "1", even when blank.
                addAddress(edtOriginAddress.getText().toString(), "1");

                // The origin search is locked while a destination is chosen; the back actions
                // unlock it.
                btnsearchorigin.setClickable(false);

                try {
                    // Draws the origin marker at the pin point. If that throws, for example
                    // because CurrentLocation is null, a notice is shown and this screen is
                    // finished and started again with the same intent.
                    addMarker(new LngLat(CurrentLocation.longitude, CurrentLocation.latitude), R.drawable.pinstart2);
                } catch (Exception e) {
                    Toast.makeText(G.context, "با عرض پوزش،  مجددا امتحان کنید...", Toast.LENGTH_LONG).show();
                    MainActivity.this.finish();
                    startActivity(MainActivity.this.getIntent());
                }

                pin.setBackgroundDrawable(getResources().getDrawable(R.drawable.pinend));
                txtbtnsetpin.setText("تایید مقصد");


                // Setting startloc switches the screen to the destination step, and onMapStable
                // then writes addresses into the destination text.
                startloc = CurrentLocation;

                // Moves the view 0.005 degrees of latitude north of the origin, about 555 metres,
                // so the pin no longer sits on the origin marker.
                LatLng loc = new LatLng(startloc.latitude + 0.005, startloc.longitude);
                moveMap(map, loc.latitude, loc.longitude);

                btn_back.setVisibility(View.VISIBLE);
                btnsearchdestination.setVisibility(View.VISIBLE);


                dialog.dismiss();

            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Collects the destination details the same way as originDialog, but without caching the
     * address or drawing a marker. It then hands both points over and opens the vehicle-type
     * screen.
     */
    public void destinationDialog() {

        final int[] distanceWalk = {0};
        final Dialog dialog = new Dialog(MainActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_destination_detail);
        final EditText edtFloor = dialog.findViewById(R.id.edtFloor);
        final EditText edtUnit = dialog.findViewById(R.id.edtUnit);
        final EditText edtDestinationAddress = dialog.findViewById(R.id.edtDestinationAddress);
        LinearLayout btnsubmit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout btncancel = dialog.findViewById(R.id.btncancel);
        SeekBar distanceSeekbar = dialog.findViewById(R.id.distanceSeekbar);
        TextView txtDistance = dialog.findViewById(R.id.txtDistance);


        edtFloor.requestFocus();

        distanceSeekbar.setMax(90);
        /////////////----SEEK BAR
        distanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txtDistance.setText((10 + i) + " متر ");
                distanceWalk[0] = (10 + i);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {



            }
        });
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btn_addfav2.setVisibility(View.GONE);


                G.destinationFloor = edtFloor.getText().toString();
                // Same composition rule as the origin: a placeholder when blank, then the floor,
                // with the unit added only for a non-blank address.
                if (edtDestinationAddress.getText().toString().trim().equals("")) {
                    G.destinationAddress = "ثبت نشده - ";
                } else {
                    G.destinationAddress = edtDestinationAddress.getText().toString();
                }

                G.destinationAddress = G.destinationAddress + " طبقه " + edtFloor.getText().toString();

                if (!edtDestinationAddress.getText().toString().trim().equals("")) {
                    G.destinationAddress = G.destinationAddress + " واحد " + edtUnit.getText().toString();
                }
                G.destinationWalkDistance = distanceWalk[0] + "";

                // Both confirmed points are copied to G.origin and G.destination just before
                // VehicleType starts.
                endloc = CurrentLocation;
                G.origin = startloc;
                G.destination = endloc;



                Intent intent = new Intent(MainActivity.this, VehicleType.class);
                startActivity(intent);

                dialog.dismiss();

            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

/*-----------NESHAN MAP FUNCTIONS START ---------------------------------------------*/


    private void initMap() {

        // Creates the user and origin marker layers before the base map is added, and keeps them
        // in fields for later clearing.
        this.userMarkerLayer = NeshanServices.createVectorElementLayer();
        this.markerLayer = NeshanServices.createVectorElementLayer();

        map.getLayers().add(userMarkerLayer);
        map.getLayers().add(markerLayer);

        // Starts at a fixed longitude/latitude with no animation, then zooms to level 14 over one
        // second.
        LngLat loc = new LngLat(51.375382, 35.744649);
        map.setFocalPointPosition(loc, 0);

        float zoom = 14f;
        float duration = 1f;
        map.setZoom(zoom, duration);

        map.getLayers().add(NeshanServices.createBaseMap(NeshanMapStyle.STANDARD_DAY));

        // Panning is limited to the rectangle between these lower-left and upper-right
        // longitude/latitude corners.
        map.getOptions().setPanBounds(new Bounds(new LngLat(43.505859, 24.647017), new LngLat(63.984375, 40.178873)));

        // Sets the pin point before any map event arrives: getY gives latitude and getX gives
        // longitude, matching the latitude-first LatLng.
        CurrentLocation = new LatLng(map.getFocalPointPosition().getY(), map.getFocalPointPosition().getX());

        // set map event listener
        map.setMapEventListener(new MapEventListener() {

            @Override
            public void onMapMoved() {

                // Keeps the pin point current during every move, so a button press mid-pan uses
                // the latest centre.
                CurrentLocation = new LatLng(map.getFocalPointPosition().getY(), map.getFocalPointPosition().getX());

            }


            @Override
            public void onMapStable() {

                // When movement stops, the centre is reverse-geocoded once. The text goes to the
                // destination view if an origin is set, otherwise to the origin view.
                CurrentLocation = new LatLng(map.getFocalPointPosition().getY(), map.getFocalPointPosition().getX());


                if (startloc != null) {
                    findAddress(new LngLat(map.getFocalPointPosition().getX(), map.getFocalPointPosition().getY()), txtsearchdestination);
                } else {
                    findAddress(new LngLat(map.getFocalPointPosition().getX(), map.getFocalPointPosition().getY()), txtsearchorigin);
                }

            }
        });

    }

    /**
     * Clears the layer first, so it always holds at most one marker. The marker is 50 units in
     * size, fades in and out with a smoothstep curve and resizes with a spring curve, each phase
     * taking 0.5 seconds.
     */
    private void addMarker(LngLat loc, int resId) {

        markerLayer.clear();

        AnimationStyleBuilder animStBl = new AnimationStyleBuilder();
        animStBl.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animStBl.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        animStBl.setPhaseInDuration(0.5f);
        animStBl.setPhaseOutDuration(0.5f);
        AnimationStyle animSt = animStBl.buildStyle();

        // Creating marker style
        MarkerStyleCreator markStCr = new MarkerStyleCreator();
        markStCr.setSize(50f);

        // The drawable is decoded afresh on every call.
        markStCr.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), resId)));
        markStCr.setAnimationStyle(animSt);
        MarkerStyle markSt = markStCr.buildStyle();

        // Creating marker
        Marker marker = new Marker(loc, markSt);

        // Add created points to the vector element layers.
        markerLayer.add(marker);
    }

    /**
     * Redrawn on each location update, replacing the previous dot. It uses a smaller size of 17
     * with the anchor at 0.1, 0.1 of the bitmap, and the same animation settings as addMarker.
     */
    private void addUserMarker(LngLat loc) {
        userMarkerLayer.clear();

        AnimationStyleBuilder animStBl = new AnimationStyleBuilder();
        animStBl.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
        animStBl.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
        animStBl.setPhaseInDuration(0.5f);
        animStBl.setPhaseOutDuration(0.5f);
        AnimationStyle animSt = animStBl.buildStyle();

        // Creating marker style
        MarkerStyleCreator markStCr = new MarkerStyleCreator();
        markStCr.setSize(17f);
        markStCr.setAnchorPoint(0.1f, 0.1f);
        markStCr.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loc)));
        markStCr.setAnimationStyle(animSt);
        MarkerStyle markSt = markStCr.buildStyle();

        // Creating marker
        Marker marker = new Marker(loc, markSt);

        userMarkerLayer.add(marker);
    }

/*-----------NESHAN MAP FUNCTIONS END ---------------------------------------------*/


}

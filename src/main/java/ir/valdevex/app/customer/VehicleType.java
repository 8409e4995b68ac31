/*
 * Loads the vehicle types from the server and shows them as a two-column grid, with an optional
 * banner above it. onCreate shows the progress panel and calls getVehicleTypes only when
 * G.isNetworkOnline() returns true; otherwise it shows a toast and closes. getVehicleTypes clears
 * G.vehicleTypeList and posts the API key. Its callback either closes on a server error or fills
 * that list from the data.vehicle_type array, while Gson reads the banner image and link from the
 * same body. Choosing a vehicle is handled in VehicleTypeAdapter, which gets this screen as its
 * click listener.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import ir.valdevex.app.customer.model.RMVehicleTypes;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleType extends AppCompatActivity implements VehicleTypeAdapter.ItemClickListener
{
    LinearLayout page;
    LinearLayout progress;
    LinearLayout btn_back;

    /**
     * Lets SubmitOrder close this screen once an order is sent; it is set in onCreate and never
     * cleared in this class.
     */
    public static AppCompatActivity me;

    /**
     * Replaced on every pass of the loop in the callback, so it ends up as an adapter over the
     * full G.vehicleTypeList.
     */
    VehicleTypeAdapter adapter;
    ImageView imgBoard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_type);
        VehicleType.me = this;
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        btn_back = findViewById(R.id.btn_back);
        // Banner view, sized and filled only when the reply carries a banner image.
        imgBoard = findViewById(R.id.imgBoard);
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        btn_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing returns to whichever screen opened this one.
                VehicleType.this.finish();
            }
        });
        
        if (G.isNetworkOnline() == true)
        {
            getVehicleTypes();
        }
        else
        {
            Toast.makeText(getApplicationContext() , "دسترسی به اینترنت موجود نیست",Toast.LENGTH_LONG).show();
            VehicleType.this.finish();
        }

    }

    /**
     * Left empty, because the adapter's image listener opens RequestDetail itself. This method
     * only runs for taps that reach the cell rather than the image.
     */
    @Override
    public void onItemClick(View view, int position)
    {

    }

    public void getVehicleTypes()
    {
        // Clearing first keeps a repeated call from adding every vehicle a second time.
        G.vehicleTypeList.clear();
        String phpAddress = "/web/initialize/vehicle" ;
        String url = G.url + phpAddress;
        Ion.with(VehicleType.this)
                .load(url)
                .setBodyParameter("api", G.getApi(VehicleType.this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        try
                        {
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);
                            // A null or malformed body throws here and ends in the catch, which
                            // logs the exception, shows a toast and closes.
                            JSONObject jObj = new JSONObject(result);
                            boolean error = jObj.getBoolean("error");

                            if (error == true)
                            {
                                int er_status = jObj.getInt("er_status");
                                String description = jObj.getString("description");
                                // Every server error closes the screen. Only codes 1 to 3 show the
                                // server's description first, and -1 also forces a logout before
                                // closing.
                                if (er_status == -1)
                                {
                                    G.forceLogout();
                                }
                                if(er_status==1 || er_status ==2 || er_status==3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                                VehicleType.this.finish();
                            }
                            else
                            {
                                // A false fill is a successful reply with nothing to show: the
                                // screen stays open with an empty grid and a toast.
                                boolean fill = jObj.getBoolean("fill");

                                if (fill == true)
                                {
                                    JSONObject data = jObj.getJSONObject("data");
                                    // optJSONArray returns null when the key is missing or is not
                                    // an array, and the loop's length call then throws into the
                                    // catch.
                                    JSONArray vehicle_categories = data.optJSONArray("vehicle_type");
                                    // Gson parses the whole reply a second time into
                                    // RMVehicleTypes, which is used only for the banner image and
                                    // link.
                                    RMVehicleTypes rmVehicleTypes = new Gson().fromJson(result, RMVehicleTypes.class);
                                    // final because the banner's click listener captures it.
                                    final String bannerURL;
                                    String bannerImage = rmVehicleTypes.getData().getBannerImage();
                                    bannerURL = rmVehicleTypes.getData().getBannerLink();

                                    // An empty image string hides the banner entirely, and the
                                    // link is only wired up when an image is shown.
                                    if(bannerImage.length() > 0)
                                    {
                                        int screenWidth = getResources().getDisplayMetrics().widthPixels;

                                        // The height is 9/21 of the screen width in integer math,
                                        // with the multiplication done first. A 1080-pixel-wide
                                        // screen gives 9 * 1080 = 9720, and 9720 / 21 = 462 pixels
                                        // after truncation.
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 9 * screenWidth / 21);
                                        imgBoard.setLayoutParams(layoutParams);
                                        imgBoard.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        Picasso.with(VehicleType.this)
                                                .load(bannerImage)
                                                .into(imgBoard);

                                        // An empty link leaves the banner visible but not
                                        // clickable.
                                        if(bannerURL.length() > 0)
                                        {
                                            imgBoard.setOnClickListener(new View.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(View v)
                                                {
                                                    // ACTION_VIEW hands the link to whatever app handles
                                                    // its scheme; if no app does, startActivity throws
                                                    // ActivityNotFoundException.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(bannerURL));
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                    }
                                    else
                                    {
                                        imgBoard.setVisibility(View.GONE);
                                    }

                                    for (int i = 0; i < vehicle_categories.length(); i++)
                                    {
                                        StructVehicleType vt = new StructVehicleType();
                                        JSONObject jOBJ = vehicle_categories.getJSONObject(i);
                                        // optInt gives 0 for a missing or non-numeric id, and the
                                        // id is kept as text because the adapter copies it into
                                        // G.typecar.
                                        vt.vehicle_id = jOBJ.optInt("vehicle_id") + "";
                                        vt.vehicle_name = jOBJ.optString("vehicle_name");
                                        vt.vehicle_pic = jOBJ.optString("vehicle_pic");
                                        // enabled stays a string: the adapter treats exactly "0"
                                        // as disabled and any other value, including one from a
                                        // missing key, as enabled.
                                        vt.enabled = jOBJ.optString("enabled");
                                        G.vehicleTypeList.add(vt);

                                        // The grid and adapter are set up on every pass, so after
                                        // the last row the RecyclerView shows the full list; an
                                        // empty array attaches no adapter at all.
                                        RecyclerView recyclerView = findViewById(R.id.recycle);
                                        // Two columns, and the adapter sizes each cell as a
                                        // square.
                                        recyclerView.setLayoutManager(new GridLayoutManager(VehicleType.this, 2));
                                        adapter = new VehicleTypeAdapter(VehicleType.this, G.vehicleTypeList);
                                        adapter.setClickListener(VehicleType.this);
                                        recyclerView.setAdapter(adapter);

                                    }
                                }
                                else
                                {
                                    Toast.makeText(VehicleType.this.getApplicationContext(), "اطلاعاتی موجود نیست", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (Exception exception)
                        {
                            // The exception text goes to the log before the user-facing toast.
                            Log.e("dddd",""+ exception);
                            Toast.makeText(VehicleType.this.getApplicationContext(), "مجددا تلاش کنید...", Toast.LENGTH_LONG).show();
                            VehicleType.this.finish();
                        }
                    }
                });
    }


}

/*
 * Sends the order built up on earlier screens to the server and shows the result on one screen.
 * onCreate sets up the views and shows the progress panel. It calls submitorder only when
 * G.isNetworkOnline() returns true; otherwise it shows a toast and closes. submitorder posts the
 * route, reserve flag, send date and payment choice read from G. Its callback either reports a
 * server error and usually closes, or records an Adjust event, shows the returned order code,
 * finishes the earlier order screens through their static me fields and resets the order values in
 * G. The reports button and the back key both close this screen before opening the next one.
 */
package ir.valdevex.app.customer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class SubmitOrder extends AppCompatActivity
{
    /**
     * Set in onCreate and never reset in this class, so it may still refer to a screen that has
     * already finished.
     */
    public static AppCompatActivity me;
    TextView txtTitle;
    ImageView imgTick;
    LinearLayout page, btnReports;
    LinearLayout progress;
    /**
     * Order code from a successful reply; it stays null until that reply arrives.
     */
    String code;
    TextView txtrequestid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order);
        // G.context is set before submitorder runs, because the request and its toasts use it.
        G.currentActivity = this;
        SubmitOrder.me = this;
        G.context = getApplicationContext();
        txtrequestid = findViewById(R.id.txtrequestid);
        txtTitle = findViewById(R.id.txtTitle);
        imgTick = findViewById(R.id.imgTick);
        page = findViewById(R.id.page);
        btnReports = findViewById(R.id.btn_reports);
        progress = findViewById(R.id.progress);
        // The result page stays hidden behind the progress panel until the reply arrives, and the
        // callback swaps the two.
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        if (G.isNetworkOnline() == true)
        {
            submitorder();
        }
        else
        {
            Toast.makeText(getApplicationContext() , "دسترسی به اینترنت موجود نیست",Toast.LENGTH_LONG).show();
            // finish only marks the activity for closing, so the rest of onCreate below still
            // runs.
            SubmitOrder.this.finish();
        }

        btnReports.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SubmitOrder.this, Reports2.class);
                // Finishing before starting Reports2 takes this screen off the back stack, so
                // pressing back from the reports does not return here.
                SubmitOrder.this.finish();
                SubmitOrder.this.startActivity(intent);
            }
        });

        // A screen that this process never opened, or has since destroyed, has no reference left.
        if (MainActivity.me != null) MainActivity.me.finish();
        // These calls run as soon as the request is queued, before any reply, so the earlier
        // screens close even if the order then fails.
        if (VehicleType.me != null) VehicleType.me.finish();
        if (RequestDetail.me != null) RequestDetail.me.finish();
        if (Factor.me != null) Factor.me.finish();
    }

    /**
     * Every order value is read from G when the request is built, so those fields must already be
     * filled when onCreate reaches here.
     */
    public void submitorder()
    {

        progress.setVisibility(View.VISIBLE);
        Ion.with(G.context)
                .load(G.url + "/web/user/send/request")
                .setBodyParameter("api", G.getApi(SubmitOrder.this))
                .setBodyParameter("request_id", G.request_id + "")
                .setBodyParameter("origin", G.sourceAddress)
                .setBodyParameter("destination", G.destinationAddress)
                .setBodyParameter("is_reserve", G.isReserve)
                .setBodyParameter("date_to_send", G.dateToSend)
                .setBodyParameter("payment_by", G.paymentBy)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>()
                {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void onCompleted(Exception e, String result)
                    {
                        try
                        {
                            // The panels are swapped before parsing, so the error paths also leave
                            // the result page visible.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);
                            // A missing or malformed body makes this throw, which ends in the
                            // catch at the bottom: a retry toast, and the screen closes.
                            JSONObject jObj = new JSONObject(result);
                            boolean error = jObj.getBoolean("error");


                            if (error == true)
                            {
                                int er_status = jObj.getInt("er_status");
                                String description = jObj.getString("description");
                                // er_status -1 forces a logout. Codes 1 to 3 show the server's own
                                // description and close the screen; any other code shows the
                                // login message.
                                if (er_status == -1)
                                {
                                    G.forceLogout();
                                }
                                if(er_status==1 || er_status ==2 || er_status==3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    SubmitOrder.this.finish();
                                }
                                else Toast.makeText(SubmitOrder.this.getApplicationContext(), "اطلاعات ورود صحیح نمیباشند", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // isReserve is compared with the string "1"; any other value,
                                // including the "0" set at the end of this branch, is tracked as a
                                // plain order.
                                if(G.isReserve.equals("1")){
                                    AdjustEvent adjustEvent = new AdjustEvent("RESERVE_EVENT_TOKEN");
                                    Adjust.trackEvent(adjustEvent);
                                }
                                else{
                                    AdjustEvent adjustEvent = new AdjustEvent("ORDER_EVENT_TOKEN");
                                    Adjust.trackEvent(adjustEvent);
                                }
                                // The order code is read from data.code; a reply without it throws
                                // into the catch, which closes the screen even though the error
                                // flag was already false.
                                JSONObject dat = jObj.getJSONObject("data");
                                code = dat.getString("code");
                                txtrequestid.setText("کد سفارش شما " + code + " می‌باشد. از طریق بخش گزارش درخواست ها وضعیت سفارش را بررسی کنید." );
                                // This class never resets the flag, so it stays true after a
                                // success.
                                G.submited_order = true;
                                txtTitle.setText("درخواست شما با موفقیت ثبت شد");
                                Drawable icon = SubmitOrder.this.getResources().getDrawable(R.drawable.ordertick);
                                imgTick.setBackgroundDrawable(icon);
                                // Each finish has its own try, so a null me on one screen, which
                                // throws, does not stop the other screens from closing. This list
                                // closes SelectCarType, where onCreate closed VehicleType.
                                try {
                                    MainActivity.me.finish();
                                } catch ( Exception e2) {

                                }
                                try {
                                    SelectCarType.me.finish();
                                } catch (Exception e2) {

                                }
                                try {
                                    RequestDetail.me.finish();

                                } catch (Exception e2) {

                                }
                                try {
                                    Factor.me.finish();

                                } catch (Exception e2) {

                                }

                                // reset the order variables
                                G.request_id = 0;
                                G.dateToSend = "";
                                G.isReserve = "0";
                                // The origin and destination addresses are not reset, so the next
                                // order starts with the last route still in G.
                                G.paymentBy = "1";


                            }
                        }
                        catch (Exception excep)
                        {
                            // Reached for any exception in the callback, including a failed
                            // request or a missing JSON key.
                            Toast.makeText(SubmitOrder.this.getApplicationContext(), "مجددا تلاش کنید...", Toast.LENGTH_LONG).show();
                            SubmitOrder.this.finish();
                        }
                    }
                });

    }

    /**
     * Back does not return into the order flow. It closes the earlier screens, then starts a new
     * MainActivity and closes this one.
     */
    @Override
    public void onBackPressed()
    {
        try {
            MainActivity.me.finish();
        } catch ( Exception e) {

        }
        try {
            SelectCarType.me.finish();
        } catch (Exception e) {

        }
        try {
            RequestDetail.me.finish();

        } catch (Exception e) {

        }
        try {
            Factor.me.finish();

        } catch (Exception e) {

        }
        Intent intent = new Intent(SubmitOrder.this, MainActivity.class);
        SubmitOrder.this.finish();
        startActivity(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }



}

/*
 * Loads the user's past orders from the server and lists them. onCreate hides the page behind a
 * progress view and calls getReport. getReport empties G.reportlist and posts the api token to the
 * invoice endpoint. Its callback switches the views back and parses the reply. Each element of
 * data.result becomes one StructReport whose fields are preformatted strings for ReportAdapter. An
 * error reply may log the user out or show the server's description, and always closes the screen.
 */
package ir.valdevex.app.customer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reports extends AppCompatActivity {
    ListView list;
    LinearLayout btn_back, page, progress;
    static ReportAdapter adapter;
    public static AppCompatActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        G.currentActivity = this;
        G.context = getApplicationContext();
        list = findViewById(R.id.list);
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        btn_back = findViewById(R.id.btn_back);

        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        getReport();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    public void getReport() {
        // The shared list is emptied before the request so that a reload starts with no rows. The
        // adapter is built over this same list object.
        G.reportlist.clear();
        final Builders.Any.U loading = Ion.with(G.context)
                .load(G.url + "/web/user/invoice").
                        setBodyParameter("api", G.getApi(this));

        loading
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // Visibility is switched before parsing, so the spinner goes away even
                            // when parsing fails. Any exception below shows the failure notice.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);
                            JSONObject object = new JSONObject(result);
                            // When error is true, er_status and description must both be present,
                            // or getInt or getString throws into the catch. Status -1 calls
                            // G.forceLogout, statuses 1 to 3 show the description, and every error
                            // case then finishes the screen.
                            if (object.getBoolean("error")) {
                                int erstatus = object.getInt("er_status");
                                String description = object.getString("description");
                                if (erstatus == -1) {
                                    G.forceLogout();
                                }
                                if (erstatus == 1 || erstatus == 2 || erstatus == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                                finish();
                            } else {
                                // fill false means there are no rows. Only then is the no-reports
                                // notice shown, and the list stays empty.
                                boolean fill = object.getBoolean("fill");
                                if (fill == true) {
                                    JSONObject data = object.getJSONObject("data");
                                    // optJSONArray returns null when result is absent or is not an
                                    // array. arr.length() then throws, and the failure notice is
                                    // shown.
                                    JSONArray arr = data.optJSONArray("result");
                                    for (int i = 0; i < arr.length(); i++) {
                                        StructReport mStruct = new StructReport();
                                        JSONObject obj = arr.getJSONObject(i);
                                        // optInt yields 0 and optString yields "" for missing
                                        // keys. A row missing request_id therefore gets "0", and
                                        // one missing both names gets a single space.
                                        mStruct.requestid = obj.optInt("request_id") + "";
                                        mStruct.trackingcode = obj.optString("tracking_code");
                                        mStruct.name = obj.optString("first_name") + " " + obj.optString("last_name");
                                        mStruct.status = obj.optString("status");
                                        // The raw integer price passes through G.exRialToman and
                                        // G.txtComma and gets the currency label from
                                        // User.getCurrency, so ReportAdapter shows the result as
                                        // is.
                                        mStruct.price = G.txtComma(G.exRialToman(obj.optInt("price"), Reports.this) + "") + " " + User.getCurrency(Reports.this);
                                        mStruct.typecar = obj.optInt("vehicle_type_id") + "";
                                        mStruct.requirement = obj.optString("requirements");
                                        mStruct.datestart = obj.optString("reg_date") + " " + obj.optString("reg_time");
                                        mStruct.dateend = obj.optString("deliver_date") + " " + obj.optString("deliver_time");
                                        mStruct.origin = obj.optString("origin");
                                        mStruct.destination = obj.optString("destination");
                                        // Coordinates stay as strings, and MapsActivity parses
                                        // them when the row's map button is pressed.
                                        mStruct.lat1 = obj.optString("lat1");
                                        mStruct.lng1 = obj.optString("lng1");
                                        mStruct.lat2 = obj.optString("lat2");
                                        mStruct.lng2 = obj.optString("lng2");
                                        mStruct.description = obj.optString("description");
                                        G.reportlist.add(mStruct);
                                        adapter = new ReportAdapter(G.reportlist);
                                        list.setAdapter(adapter);
                                    }

                                } else {
                                    Toast.makeText(getApplicationContext(), "گزارشی موجود نیست!", Toast.LENGTH_LONG).show();
                                }

                            }
                        } catch (Exception exp) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}

/*
 * Fetches a price quote for the order held in the shared G fields. It also lets the user pick how
 * to pay and whether to reserve a send date. onCreate wires the views, preselects the payment
 * radio from G.paymentBy, and starts getFactor only when the network is online; otherwise it shows
 * a toast and closes. getFactor posts every order field to /web/user/request/factor, and its
 * callback either handles an error code or fills the price rows and the total. The submit button
 * writes G.paymentBy, G.isReserve and G.dateToSend before opening SubmitOrder, so those fields are
 * already set when that screen starts.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quote and confirm step of the order flow. It posts the order that RequestDetail and the map left
 * in G, shows the returned price rows and total, and keeps the returned request id in
 * G.request_id. The payment way and an optional reserve date go into G before SubmitOrder opens.
 */
public class Factor extends AppCompatActivity {
    /**
     * Each onCreate overwrites this with the newest Factor, so it refers to the latest instance
     * created.
     */
    public static AppCompatActivity me;
    LinearLayout btn_back, btn_submit, page, progress, pricesContainer;
    TextView txtTotal;
    RadioButton rbCash, rbWallet;
    CheckBox chkReserve;
    EditText edtDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factor);
        G.currentActivity = this;
        me = this;
        // getFactor and every toast in this class read G.context, so it is set before any of them
        // can run.
        G.context = getApplicationContext();

        btn_back = findViewById(R.id.btn_back);
        btn_submit = findViewById(R.id.btn_submit);
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        pricesContainer = findViewById(R.id.prices_container);
        txtTotal = findViewById(R.id.txt_total);
        rbCash = findViewById(R.id.rb_cash);
        rbWallet = findViewById(R.id.rb_wallet);
        chkReserve = findViewById(R.id.chk_reserve);
        edtDate = findViewById(R.id.edt_date);

        // The page stays hidden behind the progress view until the quote arrives.
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // "2" checks the wallet option; any other value, including "1", checks cash, so one of the
        // two always starts checked.
        if (G.paymentBy.equals("2")) rbWallet.setChecked(true);
        else rbCash.setChecked(true);

        // The send date starts as today's Jalali date and can be edited only for a reserved order.
        edtDate.setText(new JalaliCalendar().getJalaliDate(Calendar.getInstance().getTime()));
        // Ticking chkReserve enables the field and unticking disables it again. The typed text
        // stays either way.
        edtDate.setEnabled(false);
        chkReserve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edtDate.setEnabled(isChecked);
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment is written to G before the date check, so it is kept even when that
                // check returns early. For example, picking wallet and ticking reserve with a
                // blank date leaves G.paymentBy as "2" and does not navigate.
                if (rbWallet.isChecked()) G.paymentBy = "2";
                else G.paymentBy = "1";

                // A reserved order needs a non-blank date, and G.dateToSend receives the trimmed
                // text.
                if (chkReserve.isChecked()) {
                    if (edtDate.getText().toString().trim().equals("")) {
                        Toast.makeText(G.context, "لطفا تاریخ ارسال را وارد کنید!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    G.isReserve = "1";
                    G.dateToSend = edtDate.getText().toString().trim();
                } else {
                    // Without a reservation the date is cleared to "", whatever edtDate shows.
                    G.isReserve = "0";
                    G.dateToSend = "";
                }
                // finish is not called here, so Factor stays on the back stack under SubmitOrder.
                Intent intent = new Intent(Factor.this, SubmitOrder.class);
                startActivity(intent);
            }
        });

        // An offline start closes the screen at once, so getFactor runs only after this connection
        // check.
        if (G.isNetworkOnline()) {
            getFactor();
        } else {
            Toast.makeText(getApplicationContext(), "دسترسی به اینترنت موجود نیست", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Reads G.origin and G.destination directly, so both must be non-null before this runs.
     * Coordinates are sent as strings made by concatenation, e.g. 35.7 becomes "35.7". The reply
     * body is decoded as UTF-8.
     */
    public void getFactor() {
        Ion.with(G.context)
                .load(G.url + "/web/user/request/factor")
                .setBodyParameter("api", G.getApi(Factor.this))
                .setBodyParameter("vehicle_id", G.typecar)
                .setBodyParameter("lat1", G.origin.latitude + "")
                .setBodyParameter("lng1", G.origin.longitude + "")
                .setBodyParameter("lat2", G.destination.latitude + "")
                .setBodyParameter("lng2", G.destination.longitude + "")
                .setBodyParameter("source_floor", G.sourceFloor)
                .setBodyParameter("source_walk_distance", G.sourceWalkDistance)
                .setBodyParameter("destination_floor", G.destinationFloor)
                .setBodyParameter("destination_walk_distance", G.destinationWalkDistance)
                .setBodyParameter("insurance", G.insurance)
                .setBodyParameter("insurance_cost", G.insurance_cost)
                .setBodyParameter("insurance_weight", G.insurance_weight)
                .setBodyParameter("packing", G.packing)
                .setBodyParameter("packing_type", G.packingTypeId)
                .setBodyParameter("need_labur", G.needlabur)
                .setBodyParameter("labur_count", G.labur_count)
                .setBodyParameter("load_type", G.loadTypeId)
                .setBodyParameter("valuable_items", G.valuableItemList)
                .setBodyParameter("description", G.description)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // The progress view is swapped for the page before parsing, so the
                            // error paths that finish also hide the spinner first.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);

                            // A null or non-JSON result throws here and lands in the catch, which
                            // shows a toast and closes.
                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            if (error) {
                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                // Code -1 forces a logout without finishing, and 1, 2 and 3 toast
                                // the server's description and close. Any other code leaves the
                                // page shown without filling the prices or the total.
                                if (er_status == -1) {
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // The data block must hold request_id and total_price as ints; if
                                // either is missing, the catch closes the screen.
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Stored before the rows are built, so a failure later in parsing
                                // still leaves G.request_id updated.
                                G.request_id = data.getInt("request_id");

                                // Price rows are built like ReportDetail's: the value at its
                                // natural width, then the name taking the rest of the row, with a
                                // line between rows.
                                pricesContainer.removeAllViews();
                                // optJSONArray returns null when "prices" is absent; the length
                                // call then throws into the catch.
                                JSONArray pricesJSONArr = data.optJSONArray("prices");
                                for (int i = 0; i < pricesJSONArr.length(); i++) {
                                    JSONObject rowJsonObj = pricesJSONArr.getJSONObject(i);

                                    LinearLayout row = new LinearLayout(Factor.this);
                                    row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtVal = new MyTextView(Factor.this);
                                    txtVal.setText(rowJsonObj.optString("value"));
                                    txtVal.setTextColor(getResources().getColor(R.color.DarkGray));
                                    // The size is given in pixels because getDimensionPixelSize
                                    // has already resolved the dimension.
                                    txtVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    txtVal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtKey = new MyTextView(Factor.this);
                                    txtKey.setText(rowJsonObj.optString("name"));
                                    txtKey.setTextColor(getResources().getColor(R.color.DarkGray));
                                    txtKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    txtParam.weight = 1;
                                    txtKey.setLayoutParams(txtParam);

                                    row.addView(txtVal);
                                    row.addView(txtKey);
                                    pricesContainer.addView(row);

                                    // Separators go only between rows: three price rows give two
                                    // lines, and one row gives none.
                                    if (i != pricesJSONArr.length() - 1) {
                                        LinearLayout line = new LinearLayout(Factor.this);
                                        line.setBackgroundColor(getResources().getColor(R.color.grey_300));
                                        // The separator is 1dp high with 5dp above and below, each
                                        // converted to pixels for this screen.
                                        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, G.convertDpToPixel(1, Factor.this));
                                        lparam.topMargin = G.convertDpToPixel(5, Factor.this);
                                        lparam.bottomMargin = G.convertDpToPixel(5, Factor.this);
                                        line.setLayoutParams(lparam);
                                        pricesContainer.addView(line);
                                    }
                                }

                                // total_price is read as an int, passed through G.exRialToman and
                                // then G.txtComma, and followed by a space and the currency saved
                                // by User.setCurrency. That currency is "" if none was saved.
                                txtTotal.setText(G.txtComma(G.exRialToman(data.getInt("total_price"), Factor.this) + "") + " " + User.getCurrency(Factor.this));
                            }
                        } catch (Exception e1) {
                            // Any exception in the callback, parse errors included, ends here with
                            // a short toast and finish.
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }
}

/*
 * Fetches the user's invoices from the server and lays them out in three tabs. Each resume hides
 * the page behind a progress view. If the network is up it calls getReports, whose Ion callback
 * parses the reply into G.dataReserveList, G.dataOnroadList and G.dataCompleteList. The callback
 * then stores the two pin urls in G, builds tab titles with counts and attaches a new
 * ViewPagerAdapter to the pager and tab strip. A server error reply or no network closes the
 * screen; a reply that cannot be parsed leaves it open with an error toast.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reports2 extends AppCompatActivity {

    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static AppCompatActivity me;
    /**
     * page holds the content and progress the loading view; both are looked up again on every
     * resume and swapped when the reply arrives.
     */
    LinearLayout page, progress;

    SlidingTabLayout tabs;

    /**
     * Tab count handed to the adapter; it matches the three titles built in getReports.
     */
    int Numboftabs = 3;

    ViewPagerAdapter adapter;
    ViewPager pager;

    String strRunningTitile, strEndedTitile, strReserveTitile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports2);
        G.currentActivity = this;
        me = this;
    }

    /**
     * Clears the three shared lists and posts the stored api value to /web/user/invoice; all
     * further work happens in the callback. Until a reply is parsed, and after a failed one, the
     * lists stay empty.
     */
    public void getReports() {

        G.dataReserveList.clear();
        G.dataOnroadList.clear();
        G.dataCompleteList.clear();

        String url = G.url + "/web/user/invoice";

        Ion.with(this)
                .load(url)
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        // One catch covers the whole reply. A failed request gives a null result,
                        // so building the JSONObject throws, and a missing required key such as
                        // error, data, pins or req_count also lands in the catch toast.
                        try {
                            // The views are swapped before parsing, so the page is shown even when
                            // parsing then fails.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);

                            JSONObject object = new JSONObject(result);

                            boolean err = object.getBoolean("error");
                            // An er_status of -1 forces logout, 1, 2 and 3 show the server
                            // description, and any other value shows nothing; every error reply
                            // then closes the screen.
                            if (err) {
                                int erStatus = object.getInt("er_status");
                                String description = object.getString("description");
                                if (erStatus == -1) {
                                    G.forceLogout();
                                }

                                if (erStatus == 1 || erStatus == 2 || erStatus == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                                finish();

                            } else {
                                // With fill false only a notice is shown and no adapter is
                                // attached, so the pager stays empty while the screen stays open.
                                if (!object.getBoolean("fill")) {
                                    Toast.makeText(getApplicationContext(), "اطلاعاتی موجود نیست" ,Toast.LENGTH_LONG).show();
                                } else {

                                    JSONObject data = object.getJSONObject("data");
                                    // A second reply, of a request sent on a second resume, fills
                                    // the lists afresh rather than adding to the first.
                                    G.dataReserveList.clear();
                                    G.dataOnroadList.clear();
                                    G.dataCompleteList.clear();

                                    // optJSONArray gives null when the key is absent, and length()
                                    // then throws into the catch; an empty array just adds
                                    // nothing. The same holds for the other two arrays.
                                    JSONArray jsonArrayReserve = data.optJSONArray("data_reserve");

                                    // Each entry becomes one StructReport2; the opt getters give 0
                                    // or an empty string for missing fields instead of failing.
                                    for (int i = 0; i < jsonArrayReserve.length(); i++) {
                                        StructReport2 reportStruct1 = new StructReport2();

                                        JSONObject jsonObject = jsonArrayReserve.getJSONObject(i);

                                        reportStruct1.requestId = jsonObject.optInt("request_id");
                                        reportStruct1.price = jsonObject.optString("final_price");
                                        reportStruct1.code = jsonObject.optString("code");
                                        reportStruct1.status = jsonObject.optInt("status");

                                        reportStruct1.regDate = jsonObject.optString("reg_date");
                                        reportStruct1.regTime = jsonObject.optString("reg_time");
                                        reportStruct1.lat1 = jsonObject.optString("lat1");
                                        reportStruct1.lng1 = jsonObject.optString("lng1");
                                        reportStruct1.lat2 = jsonObject.optString("lat2");
                                        reportStruct1.lng2 = jsonObject.optString("lng2");

                                        G.dataReserveList.add(reportStruct1);
                                    }


                                    // Same field mapping as the reserve loop, into the onroad
                                    // list.
                                    JSONArray jsonArrayOnRoad = data.optJSONArray("data_onroad");
                                    for (int i = 0; i < jsonArrayOnRoad.length(); i++) {
                                        StructReport2 reportStruct2 = new StructReport2();

                                        JSONObject jsonObject = jsonArrayOnRoad.getJSONObject(i);

                                        reportStruct2.requestId = jsonObject.optInt("request_id");
                                        reportStruct2.price = jsonObject.optString("final_price");
                                        reportStruct2.code = jsonObject.optString("code");
                                        reportStruct2.status = jsonObject.optInt("status");

                                        reportStruct2.regDate = jsonObject.optString("reg_date");
                                        reportStruct2.regTime = jsonObject.optString("reg_time");
                                        reportStruct2.lat1 = jsonObject.optString("lat1");
                                        reportStruct2.lng1 = jsonObject.optString("lng1");
                                        reportStruct2.lat2 = jsonObject.optString("lat2");
                                        reportStruct2.lng2 = jsonObject.optString("lng2");

                                        G.dataOnroadList.add(reportStruct2);
                                    }

                                    JSONArray jsonArrayComplete = data.optJSONArray("data_complete");
                                    for (int i = 0; i < jsonArrayComplete.length(); i++) {
                                        StructReport2 reportStruct3 = new StructReport2();

                                        JSONObject jsonObject = jsonArrayComplete.getJSONObject(i);

                                        reportStruct3.requestId = jsonObject.optInt("request_id");
                                        reportStruct3.price = jsonObject.optString("final_price");
                                        reportStruct3.code = jsonObject.optString("code");
                                        reportStruct3.status = jsonObject.optInt("status");

                                        reportStruct3.regDate = jsonObject.optString("reg_date");
                                        reportStruct3.regTime = jsonObject.optString("reg_time");
                                        reportStruct3.lat1 = jsonObject.optString("lat1");
                                        reportStruct3.lng1 = jsonObject.optString("lng1");
                                        reportStruct3.lat2 = jsonObject.optString("lat2");
                                        reportStruct3.lng2 = jsonObject.optString("lng2");

                                        G.dataCompleteList.add(reportStruct3);
                                    }

                                    // Unlike the arrays, pins and its two urls use the throwing
                                    // getters. A reply without them fails after the lists are
                                    // already filled.
                                    JSONObject pins = data.getJSONObject("pins");
                                    G.sourcePinUrl = pins.getString("source");
                                    G.destinationPinUrl = pins.getString("destination");



                                    JSONObject reqCount = data.getJSONObject("req_count");


                                    // Fixed labels are reassigned on each reply, so a count is
                                    // never appended twice across reloads.
                                    strReserveTitile = "رزرو شده";
                                    strRunningTitile = "جدید";
                                    strEndedTitile = "تکمیل شده";

                                    // Counts arrive as strings. A non-zero count is appended in
                                    // brackets: reserve_count "4" turns the reserve label into
                                    // label + " (4)", while "0" leaves it bare. The ended title
                                    // never gets a count.
                                    if (!reqCount.getString("reserve_count").equals("0")) {
                                        strReserveTitile += " (" + reqCount.getString("reserve_count") + ")";
                                    }
                                    if (!reqCount.getString("onroad_count").equals("0")) {
                                        strRunningTitile += " (" + reqCount.getString("onroad_count") + ")";
                                    }

                                    // Array order fixes tab positions: index 0 uses
                                    // strEndedTitile, 1 strReserveTitile, 2 strRunningTitile.
                                    CharSequence Titles[] = new CharSequence[]{strEndedTitile, strReserveTitile, strRunningTitile};

                                    // A new adapter on each reply replaces the one built on an
                                    // earlier resume.
                                    adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);

                                    pager = findViewById(R.id.pager);
                                    pager.setAdapter(adapter);
                                    tabs = findViewById(R.id.tabs);
                                    // Tabs share the strip width equally, and the indicator uses
                                    // the same colour at every position.
                                    tabs.setDistributeEvenly(true);
                                    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                                        @Override
                                        public int getIndicatorColor(int position) {
                                            return getResources().getColor(R.color.tabsScrollColor);
                                        }
                                    });


                                    tabs.setViewPager(pager);

                                    // Opens on index 2, the tab titled from strRunningTitile with
                                    // the onroad count.
                                    pager.setCurrentItem(2);
                                }
                            }
                        } catch (Exception exp) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }


                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are found and reset here rather than in onCreate, because every resume shows the
        // loading state and fetches afresh. Coming back from another screen therefore reloads the
        // lists.
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // Without a connection the screen closes at once instead of waiting on a request.
        if (G.isNetworkOnline()) {
            getReports();
        } else {
            Toast.makeText(getApplicationContext(), "دسترسی به اینترنت موجود نیست", Toast.LENGTH_LONG).show();
            finish();
        }



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The default back handling finishes this screen; MainActivity is then started, so back
        // always lands there rather than on the screen beneath.
        Intent i = new Intent(this, MainActivity.class);
        finish();
        startActivity(i);

    }


}

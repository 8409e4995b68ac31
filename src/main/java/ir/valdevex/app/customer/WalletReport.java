/*
 * Lists the user's wallet transactions fetched from the server. onCreate shows a loading view and
 * calls getWalletReport once. The callback swaps the loading view for the page. On success it
 * fills the shared G.walletReportsList with one StructWalletReport per returned row and hands that
 * list to a WalletReportAdapter on the list view. An empty array shows lay_no_report, a false fill
 * flag shows a notice, and any server error closes the screen.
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

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletReport extends AppCompatActivity {

    LinearLayout page, progress;
    LinearLayout btn_back;
    ListView list;
    LinearLayout layNoReport;
    /**
     * Static field holding the adapter built by the latest successful load.
     */
    static WalletReportAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_report);

        // The request and the toasts below use G.context, the application's context.
        G.context = getApplicationContext();

        page = findViewById(R.id.page);
        layNoReport = findViewById(R.id.lay_no_report);
        progress = findViewById(R.id.progress);
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        list = findViewById(R.id.list);

        getWalletReport();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void getWalletReport() {

        // The shared list is cleared before the request, so rows from an earlier visit do not
        // reappear or repeat.
        G.walletReportsList.clear();

        Ion.with(G.context)
                .load(G.url + "/web/wallet/transaction/list")
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8")).setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {

                    progress.setVisibility(View.GONE);
                    page.setVisibility(View.VISIBLE);

                    JSONObject jsonObject = new JSONObject(result);
                    boolean error = jsonObject.getBoolean("error");
                    Integer er_status;
                    String description;
                    // Every error status finishes the screen: after G.forceLogout for -1, after
                    // showing the description for 1 to 3, and silently for others.
                    if (error) {
                        er_status = jsonObject.getInt("er_status");
                        description = jsonObject.getString("description");

                        if (er_status == -1) {
                            G.forceLogout();
                        }
                        if (er_status == 1 || er_status == 2 || er_status == 3) {
                            Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                        }finish();
                    } else {

                        // false means there is nothing to list. The page stays visible with only a
                        // notice, and lay_no_report is not shown.
                        boolean fill = jsonObject.getBoolean("fill");
                        if (!fill) {
                            Toast.makeText(getApplicationContext(), "گزارشی موجود نیست!", Toast.LENGTH_LONG).show();
                        } else {
                            // A missing "result" array gives null, so data.length() throws and the
                            // catch shows the failure notice.
                            JSONArray data = jsonObject.getJSONObject("data").optJSONArray("result");

                            for (int i = 0; i < data.length(); i++) {

                                StructWalletReport str = new StructWalletReport();

                                JSONObject cols = data.getJSONObject(i);
                                // The opt getters fall back to 0, false or an empty string for
                                // missing keys, so a partial row still appears. For example, a row
                                // without amount shows "0".
                                str.transactioId = cols.optInt("transaction_id") + "";
                                str.amount = cols.optInt("amount") + "";
                                str.confirm = cols.optBoolean("confirm");
                                // Date and time are joined as "trans_date - trans_time".
                                str.date = cols.optString("trans_date") + " - " + cols.optString("trans_time");
                                str.behalf = cols.optString("behalf");
                                str.transactionType = cols.optInt("transaction_type") + "";

                                G.walletReportsList.add(str);
                            }

                            // Size 0 happens when fill is true but result is an empty array.
                            if(G.walletReportsList.size() == 0){
                                layNoReport.setVisibility(View.VISIBLE);
                            }else{
                                adapter = new WalletReportAdapter(G.walletReportsList, WalletReport.this);
                                list.setAdapter(adapter);
                            }
                        }
                    }
                } catch (Exception e2) {
                    Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}

/*
 * Lists the user's saved addresses and deletes them on request. onCreate shows the loader and
 * calls getFavAddress. That method empties the shared G.favaddresslist, fetches the addresses,
 * fills the list with StructFavAddress entries and binds a FavAddressAdapter to it. Deletion goes
 * through static methods: deleteDialog asks for confirmation and deleteFavAddress posts the
 * address id. The entry at the given index is then removed from G.favaddresslist and the adapter
 * is refreshed, so the index must still match the list position. The static views, adapter and
 * context those methods use are set by the most recent onCreate.
 */
package ir.valdevex.app.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class FavAddress extends AppCompatActivity {

    public static AppCompatActivity me;
    /**
     * Set only when a non-empty list loads. deleteFavAddress calls notifyDataSetChanged on it
     * after a removal.
     */
    static FavAddressAdapter adapter;
    /**
     * This activity, used by deleteFavAddress to read the api value.
     */
    public static Context context;
    public static LinearLayout page;
    public static LinearLayout progress;
    public static ListView list;
    public static LinearLayout btn_back;
    /**
     * Empty-state view, shown only when the server reports data but the result array is empty.
     */
    public static LinearLayout layNoReport;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_address_list);

        me = this;
        G.currentActivity = this;
        context = this;

        list = findViewById(R.id.list);
        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);
        btn_back = findViewById(R.id.btn_back);
        layNoReport = findViewById(R.id.lay_no_report);

        // The page stays hidden behind the loader until the reply arrives.
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        getFavAddress();

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    public void getFavAddress() {

        // Clearing first means a reload does not append duplicates to the entries from an earlier
        // load.
        G.favaddresslist.clear();

        Ion.with(G.context)
                .load(G.url + "/web/user/get/address")
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        try {
                            // The loader is swapped for the page before parsing, so it closes even
                            // when the reply is null.
                            progress.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);

                            JSONObject jsonObject = new JSONObject(result);
                            // er_status -1 forces a logout, and 1, 2 and 3 show the description.
                            // After any error code, listed or not, G.currentActivity is finished;
                            // onCreate set it to this screen.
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

                                G.currentActivity.finish();

                            } else if (!jsonObject.getBoolean("fill")) {
                                Toast.makeText(G.currentActivity, "اطلاعاتی موجود نیست!", Toast.LENGTH_LONG).show();
                            } else {
                                // optJSONArray gives null when "result" is missing. The loop then
                                // throws, and the catch shows the failure notice.
                                JSONArray items = jsonObject.getJSONObject("data").optJSONArray("result");
                                for (int i = 0; i < items.length(); i++) {


                                    StructFavAddress structFavAddress = new StructFavAddress();

                                    JSONObject item = items.getJSONObject(i);

                                    structFavAddress.id = item.optString("id");
                                    structFavAddress.title = item.optString("title");
                                    structFavAddress.address = item.optString("address");
                                    // optString gives "" for a missing value, which parseDouble
                                    // rejects. The loop stops there, and the catch shows the
                                    // failure notice.
                                    structFavAddress.lat = Double.parseDouble(item.optString("lat"));
                                    structFavAddress.lng = Double.parseDouble(item.optString("lng"));

                                    G.favaddresslist.add(structFavAddress);


                                }
                                // An empty array shows the empty-state view and creates no
                                // adapter, so adapter keeps any earlier instance or stays null.
                                if (G.favaddresslist.size() == 0)
                                    layNoReport.setVisibility(View.VISIBLE);
                                else {
                                    adapter = new FavAddressAdapter(G.favaddresslist);
                                    list.setAdapter(adapter);
                                }

                            }

                        } catch (Exception ex) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Builds the dialog on G.currentActivity because a static method has no activity of its own.
     * Only the positive button starts the delete, while the negative button or a back press (the
     * dialog is cancelable) just dismisses it.
     */
    public static void deleteDialog(final String address_id, final int index) {

            AlertDialog.Builder builder = new AlertDialog.Builder(G.currentActivity);
            builder.setMessage("آیا مایلید آدرس را حذف کنید؟");
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "بله",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteFavAddress(address_id, index);

                        }
                    });

            builder.setNegativeButton(
                    "خیر",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();

    }

    /**
     * Shows an indeterminate progress dialog, then posts api and address_id to the trash endpoint.
     */
    public static void deleteFavAddress(final String address_id, final int index) {

        final ProgressDialog progress = ProgressDialog.show(G.currentActivity, "",
                "لطفا صبر کنید...", true);

        Ion.with(G.context)
                .load(G.url + "/web/user/trash/address")
                .setBodyParameter("api", G.getApi(context))
                .setBodyParameter("address_id", address_id)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        try {
                            // The dialog is dismissed before parsing, so it closes even when the
                            // reply is null or malformed and the catch shows the failure notice.
                            progress.dismiss();

                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getBoolean("error")) {
                                int status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                // For -1 the server's description is shown before G forces the
                                // logout.
                                if (status == -1) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    G.forceLogout();
                                }
                                if (status == 1)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                if (status == 2)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                if (status == 3)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();

                            } else{
                                // The entry is removed only after the server confirms. An
                                // out-of-range index throws here, and the catch then shows the
                                // failure notice after the success bar was already shown.
                                SnackBar.showSuccess(page,"آدرس با موفقیت حذف شد!" , G.currentActivity);
                                G.favaddresslist.remove(index);
                                adapter.notifyDataSetChanged();
                            }


                        } catch (Exception ex) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

}

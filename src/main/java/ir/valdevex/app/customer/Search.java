/*
 * Searches places by free text and lists the matches for the user to pick. Typing is debounced by
 * a Handler so a request fires one second after the last change. getlatlng then queues a GET on
 * G.requestQueue with the encoded term, a fixed lat and lng and an Api-Key header. The reply is
 * parsed with Gson into RMSearchNeshan, copied into the shared G.searchlist and shown through a
 * new SearchAdapter, whose rows finish this screen on tap.
 */
package ir.valdevex.app.customer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;

import ir.valdevex.app.customer.model.RMSearchNeshan;

import java.util.HashMap;
import java.util.Map;

public class Search extends AppCompatActivity {

    public static AppCompatActivity me;
    /**
     * Static and replaced on every result, so it wraps the latest contents of G.searchlist.
     */
    static SearchAdapter adapter;

    ListView list;
    EditText edtsearch;
    /**
     * Created on the first keystroke and kept; it carries the single pending debounced search.
     */
    Handler handler;

    ProgressWheel progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        G.currentActivity = this;
        G.context = getApplicationContext();
        me = this;
        list = findViewById(R.id.list);
        edtsearch = findViewById(R.id.edtsearch);
        progress = findViewById(R.id.progress);

        edtsearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // debounce: only the last change within one second triggers a search
                if (handler == null) {
                    handler = new Handler();
                }
                // Dropping all pending posts cancels the search queued by the previous keystroke:
                // typing three letters within half a second sends one request, one second after
                // the third.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getlatlng is called even for an empty field and then does nothing;
                        // hiding the list makes the old results disappear.
                        getlatlng(edtsearch.getText().toString());
                        if (edtsearch.getText().toString().equals("")) {
                            list.setVisibility(View.GONE);
                        } else {
                            list.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1000);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    public void getlatlng(String addres) {
        // The check reads the field rather than addres; both come from the field at run time, so
        // an empty field sends no request and leaves the spinner hidden.
        if (!edtsearch.getText().toString().equals("")) {
            progress.setVisibility(View.VISIBLE);


            // Uri.encode escapes spaces and non-ASCII letters in the term; the lat and lng are
            // fixed and sent with every query.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://api.neshan.org/v1/search?term=" + Uri.encode(addres) + "&lat=35.7068328&lng=51.3385834",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                Log.i("aaaa search result",response);
                                progress.setVisibility(View.GONE);
                                // Every reply clears and refills the shared list, so when replies
                                // overlap the one arriving last is what shows.
                                G.searchlist.clear();

                                RMSearchNeshan searchNeshan = new Gson().fromJson(response, RMSearchNeshan.class);

                                // Each item's location y becomes lat and x becomes lng; a null
                                // items list throws into the catch below.
                                if (searchNeshan.getItems().size()>0) {

                                    for (int i = 0; i < searchNeshan.getItems().size(); i++) {
                                        StructSearch searchitem = new StructSearch();
                                        searchitem.lat = searchNeshan.getItems().get(i).getLocation().getY();
                                        searchitem.lng = searchNeshan.getItems().get(i).getLocation().getX();
                                        searchitem.name = searchNeshan.getItems().get(i).getTitle();
                                        searchitem.address = searchNeshan.getItems().get(i).getAddress();
                                        G.searchlist.add(searchitem);


                                    }

                                }
                                adapter = new SearchAdapter(G.searchlist);
                                list.setAdapter(adapter);
                            } catch (Exception e) {
                                Log.i("aaaacatch ",""+e);
                                // The shared list may be emptied already, so the list shows it.
                                adapter = new SearchAdapter(G.searchlist);
                                list.setAdapter(adapter);
                                Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // On a transport error the list keeps its previous results; only the
                        // spinner is hidden and a toast shown.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.out.println("Something went wrong!");
                            error.printStackTrace();
                            progress.setVisibility(View.GONE);
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                // The key travels as a request header, not in the query string.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Api-Key", "YOUR_NESHAN_API_KEY");

                    return params;
                }
            };


            // Every search goes on the app's one request queue.
            G.requestQueue.add(stringRequest);


        }
    }
}

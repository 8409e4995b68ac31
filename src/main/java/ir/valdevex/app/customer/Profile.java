/*
 * Lets the user edit their first name, last name and email and sends them to the server. onCreate
 * prefills the three fields from G.getFirstName, G.getLastName and G.getEmail. On submit it calls
 * setProfile only when G.isNetworkOnline returns true. setProfile posts the trimmed fields with
 * the api token. On success it writes them to the "tbcpref" preferences, passes them to the G
 * setters, then closes this screen and opens MainActivity. A server error whose er_status is -1
 * calls G.forceLogout.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    EditText edtfname, edtlname, edtemail;
    /**
     * Static handle to the most recently created Profile, assigned in onCreate.
     */
    public static AppCompatActivity me;
    LinearLayout btnsubmit;
    ProgressWheel progress_wheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // G.currentActivity and G.context are reassigned each time this screen is created, and the
        // request in setProfile is built from G.context.
        G.currentActivity = this;
        me = this;
        G.context = getApplicationContext();

        edtfname = findViewById(R.id.edtfname);
        edtlname = findViewById(R.id.edtlname);
        progress_wheel = findViewById(R.id.progress_wheel);
        btnsubmit = findViewById(R.id.btnsubmit);
        edtemail = findViewById(R.id.edtemail);

        edtfname.setText(G.getFirstName(this));
        edtlname.setText(G.getLastName(this));
        edtemail.setText(G.getEmail(this));

        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.isNetworkOnline()) {
                    setProfile();
                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی به اینترنت موجود نیست", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    public void setProfile() {
        // First and last name must be non-empty, while email may be empty. The check uses the
        // trimmed text, as it is sent.
        if (!edtfname.getText().toString().trim().equals("") && !edtlname.getText().toString().trim().equals("")) {
            progress_wheel.setVisibility(View.VISIBLE);

            // Fields are sent as form body parameters under the api token from G.getApi. Email is
            // included even when it is empty.
            final Builders.Any.U loading = Ion.with(G.context)
                    .load(G.url + "/web/user/set/profile")
                    .setBodyParameter("api", G.getApi(this))
                    .setBodyParameter("first_name", edtfname.getText().toString().trim())
                    .setBodyParameter("last_name", edtlname.getText().toString().trim())
                    .setBodyParameter("email", edtemail.getText().toString().trim());

            // The response body is decoded as UTF-8 and passed to onCompleted as result.
            loading
                    .asString(Charset.forName("UTF8"))
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                // The wheel is hidden before parsing so it goes away even when
                                // parsing fails. Any exception below leaves the form open with
                                // the failure notice.
                                progress_wheel.setVisibility(View.INVISIBLE);

                                JSONObject object = new JSONObject(result);
                                // The reply must be a JSON object with a boolean error. er_status
                                // is read only when error is true. A missing key makes getBoolean
                                // or getInt throw into the catch below.
                                if (object.getBoolean("error")) {
                                    if (object.getInt("er_status") == -1) {
                                        G.forceLogout();
                                    }
                                    Toast.makeText(getApplicationContext(), "اطلاعات ورود صحیح نمیباشند", Toast.LENGTH_LONG).show();
                                } else {
                                    // Stores the trimmed field text, as the server received it.
                                    SharedPreferences.Editor editor = getSharedPreferences("tbcpref", MODE_PRIVATE).edit();
                                    editor.putString("firstname", edtfname.getText().toString().trim());
                                    editor.putString("lastname", edtlname.getText().toString().trim());
                                    editor.putString("email", edtemail.getText().toString().trim());
                                    // commit writes synchronously, so the values read back just
                                    // below are the ones just stored.
                                    editor.commit();
                                    SharedPreferences pref = getSharedPreferences("tbcpref", MODE_PRIVATE);
                                    G.setFirstName(pref.getString("firstname", null), Profile.this);
                                    G.setLastName(pref.getString("lastname", null), Profile.this);
                                    G.setEmail(pref.getString("email", null), Profile.this);


                                    Intent mainintent = new Intent(Profile.this, MainActivity.class);
                                    // finish only marks this screen to close, so startActivity on
                                    // the next line still launches MainActivity from it.
                                    finish();
                                    startActivity(mainintent);
                                }
                            } catch (Exception exp) {
                                Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            // Reached when either name is blank after trimming, such as "  ". No request is sent
            // and the wheel stays hidden.
            Toast.makeText(getApplicationContext(), "لطفا مقادیر را به درستی پر کنید", Toast.LENGTH_LONG).show();
        }
    }

}

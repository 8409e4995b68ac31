/*
 * Lets the user edit their first name, last name and email. onCreate fills the three fields from
 * the values G holds, and the submit button calls setProfile only when G.isNetworkOnline returns
 * true. setProfile posts the trimmed values with the api value to the profile endpoint and handles
 * the reply in a callback. On success the values are written to the tbcpref preferences and copied
 * from there into G. Then this screen and the Setting screen are both finished and a new Setting
 * is started. An er_status of -1 makes G force a logout.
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
import com.pnikosis.materialishprogress.ProgressWheel;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class ChangeProfile extends AppCompatActivity {
    /**
     * Holds the most recently created instance. It is assigned in onCreate and never cleared here.
     */
    public static AppCompatActivity me;
    EditText edtfname;
    EditText edtlname;
    ProgressWheel progress_wheel;
    LinearLayout btnsubmit;
    EditText edtemail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile);
        // Registers this screen as G.currentActivity and the application context as G.context,
        // which the request in setProfile is built on.
        G.currentActivity = this;
        me = this;
        G.context = this.getApplicationContext();

        edtfname = findViewById(R.id.edtfname);
        edtlname = findViewById(R.id.edtlname);
        progress_wheel = findViewById(R.id.progress_wheel);
        btnsubmit = findViewById(R.id.btnsubmit);
        edtemail = findViewById(R.id.edtemail);


        // Prefills the form from G. After a successful save these are the same trimmed strings
        // that were written to tbcpref.
        edtfname.setText(G.getFirstName(ChangeProfile.this));
        edtlname.setText(G.getLastName(ChangeProfile.this));
        edtemail.setText(G.getEmail(ChangeProfile.this));

        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The online check only gates the request. The form itself is validated later, in
                // setProfile.
                if (G.isNetworkOnline()) {
                    setProfile();
                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی به اینترنت موجود نیست", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    public void setProfile() {
        // Only the two names are required, so email may be empty. The check uses the trimmed
        // text.
        if (edtfname.getText().toString().trim().equals("") || edtlname.getText().toString().trim().equals("")) {
            Toast.makeText(getApplicationContext(), "لطفا مقادیر را به درستی پر کنید", Toast.LENGTH_LONG).show();
        } else {
            // The wheel is hidden again as the first step of the callback, before the reply is
            // parsed, so it disappears on success and failure alike.
            progress_wheel.setVisibility(View.VISIBLE);
            Ion.with(G.context)
                    .load(G.url + "/web/user/set/profile")
                    .setBodyParameter("api", G.getApi(this))
                    .setBodyParameter("first_name", edtfname.getText().toString().trim())
                    .setBodyParameter("last_name", edtlname.getText().toString().trim())
                    .setBodyParameter("email", edtemail.getText().toString().trim())
                    .asString(Charset.forName("UTF8"))
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // When the request fails, result is null and parsing throws. The catch
                            // below then leaves the form open with the wheel hidden and a notice.
                            try {
                                progress_wheel.setVisibility(View.INVISIBLE);
                                JSONObject jsonObject = new JSONObject(result);
                                // A true error flag means the update was refused. Every er_status
                                // shows the same notice, and -1 also forces a logout first.
                                if (jsonObject.getBoolean("error")) {

                                    if (jsonObject.getInt("er_status") == -1) {
                                        G.forceLogout();
                                    }
                                    Toast.makeText(getApplicationContext(), "اطلاعات ورود صحیح نمیباشند", Toast.LENGTH_LONG).show();

                                } else {
                                    // Success path: the trimmed field values are saved under the
                                    // keys firstname, lastname and email in the private tbcpref
                                    // preferences.
                                    SharedPreferences.Editor prefEditor = getSharedPreferences("tbcpref", MODE_PRIVATE).edit();
                                    prefEditor.putString("firstname", edtfname.getText().toString().trim());
                                    prefEditor.putString("lastname", edtlname.getText().toString().trim());
                                    prefEditor.putString("email", edtemail.getText().toString().trim());
                                    // commit writes synchronously, so the read-back just below
                                    // sees the new values. The stored text is trimmed, as the
                                    // server got it.
                                    prefEditor.commit();


                                    // G is updated from what tbcpref now holds, not straight from
                                    // the fields.
                                    SharedPreferences sharedPreferences = getSharedPreferences("tbcpref", MODE_PRIVATE);
                                    G.setFirstName(sharedPreferences.getString("firstname", null) , ChangeProfile.this);
                                    G.setLastName(sharedPreferences.getString("lastname", null) , ChangeProfile.this);
                                    G.setEmail(sharedPreferences.getString("email", null) , ChangeProfile.this);

                                    // Setting.me is finished through its static handle. If it is
                                    // null, this call throws and the catch below shows the failure
                                    // notice, after the preferences were already saved.
                                    Intent intent = new Intent(ChangeProfile.this, Setting.class);
                                    Setting.me.finish();
                                    finish();
                                    startActivity(intent);

                                }
                            } catch (Exception ex) {
                                Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

    }

    /**
     * Back does more than pop this screen. As after a successful save, it finishes the Setting
     * screen and this one and starts a new Setting screen.
     */
    @Override
    public void onBackPressed() {
        Intent mainPage = new Intent(this, Setting.class);
        Setting.me.finish();
        finish();
        startActivity(mainPage);
    }
}

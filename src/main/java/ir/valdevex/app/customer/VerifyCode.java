/*
 * Takes the code sent to a mobile number and checks it with the server. On success it stores the
 * session and profile values and moves on to the next screen. The number comes from the "mobile"
 * intent extra. The code button calls verify, the resend label calls login again, and the change
 * label closes the screen. A successful verify saves the returned api value through G. getInit
 * then sends that value to fetch account settings into User, and opens Profile for a new
 * registration or MainActivity otherwise. Each request sends form parameters with Ion and parses
 * the UTF-8 string reply as JSON that carries an "error" flag.
 */
package ir.valdevex.app.customer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pnikosis.materialishprogress.ProgressWheel;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class VerifyCode extends AppCompatActivity {

    /**
     * Static reference to the latest created instance, assigned in onCreate.
     */
    public static AppCompatActivity me;
    EditText edtcode;
    ProgressWheel progresssetmobile;
    ProgressWheel progresssetcode;
    TextView txtmsg;
    TextView txtchange;
    LinearLayout btnsetcode;
    String api;
    /**
     * Number read from the "mobile" extra. It appears in the message and is sent by both the
     * verify and resend requests.
     */
    String mobile;
    TextView txtresend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);

        me = this;

        btnsetcode = findViewById(R.id.btnsetcode);
        progresssetcode = findViewById(R.id.progresssetcode);
        edtcode = findViewById(R.id.edtcode);

        txtmsg = findViewById(R.id.txtmsg);
        txtchange = findViewById(R.id.txtchange);
        txtresend = findViewById(R.id.txtresend);

        // Read once here. The click handlers below use this field each time they fire.
        mobile = getIntent().getStringExtra("mobile");

        btnsetcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code is read when the button is clicked, not when the listener is set.
                verify(mobile, edtcode.getText().toString());
            }
        });
        txtchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen. No stored session value is touched.
                finish();
            }
        });
        txtresend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the tap does nothing and shows no message.
                if (G.isNetworkOnline()) {
                    login(mobile);
                }
            }
        });

        txtmsg.setText("کد تاییدیه به شماره " + mobile + " ارسال شد.\n" +
                "لطفا آنرا وارد کنید.");
    }

    /**
     * Sends the number, the code, a fixed os_type of "1" and the device's ANDROID_ID as u_id. An
     * empty number or code is rejected locally with a notice, and no request is sent. A server
     * error shows its description. On success it tracks an Adjust event, finishes Splash, saves
     * the api value, names, email and the number as username through G, and then calls getInit
     * with the server's register flag.
     */
    public void verify(String mobile, String code) {
        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only empty strings are rejected here. A code of any length or content is left for the
        // server to judge.
        if (mobile.equals("") || code.equals("")) {
            Toast.makeText(getApplicationContext(), "لطفا مقادیر را به درستی پر کنید", Toast.LENGTH_LONG).show();
        } else {
            progresssetcode.setVisibility(View.VISIBLE);
            Ion.with(this)
                    .load(G.url + "/web/user/verify")
                    .setBodyParameter("mobile", mobile)
                    .setBodyParameter("code", code)
                    .setBodyParameter("os_type", "1")
                    .setBodyParameter("u_id", uid)

                    .asString(Charset.forName("UTF8"))
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The Exception e from Ion is not inspected. When the request fails,
                            // result is null, parsing throws, and control lands in the catch
                            // below, as it does for any missing JSON key.
                            try {
                                // The wheel is hidden before parsing, so it clears even when the
                                // response cannot be parsed and the catch shows the failure notice.
                                progresssetcode.setVisibility(View.INVISIBLE);

                                JSONObject jsonObject = new JSONObject(result);
                                boolean error = jsonObject.getBoolean("error");
                                String description;

                                // The description is read only on the error branch; success
                                // replies need no description.
                                if (error) {
                                    description = jsonObject.getString("description");
                                    Toast.makeText(VerifyCode.this, description, Toast.LENGTH_LONG).show();
                                } else {

                                    // The event token goes to Adjust as is. It is tracked before
                                    // any field of data is read, so the event is recorded even if
                                    // a later read fails.
                                    AdjustEvent event = new AdjustEvent("603s7h");
                                    Adjust.trackEvent(event);
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // Splash is finished here, before init runs, so it is already
                                    // closed even if getInit later fails. getInit finishes it
                                    // again when navigating.
                                    Splash.me.finish();
                                    // getInit reads this value back through G.getApi for its
                                    // request, so it must be saved before getInit is called below.
                                    G.setApi(data.getString("api"), VerifyCode.this);
                                    G.setFirstName(data.getString("first_name"), VerifyCode.this);
                                    G.setLastName(data.getString("last_name"), VerifyCode.this);
                                    // The stored username is the number that was sent, not a field
                                    // from the reply.
                                    G.setUsername(mobile, VerifyCode.this);
                                    G.setEmail(data.getString("email"), VerifyCode.this);
                                    // register picks the next screen in getInit: true opens
                                    // Profile, false opens MainActivity.
                                    boolean register = data.getBoolean("register");
                                    getInit(register);
                                }
                            } catch (Exception t) {
                                // Uses G.context rather than this activity, unlike the error toast
                                // above.
                                Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Asks the server to send a new code for the number. A modal, indeterminate progress dialog
     * covers the screen until the reply arrives. On error, er_status -1 shows the description and
     * calls G.forceLogout, 1, 2 or 3 only show it, and any other status stays silent. Success
     * shows a short sent confirmation.
     */
    public void login(String mobile) {

        final ProgressDialog progress = ProgressDialog.show(this, "", "لطفا صبر کنید...", true);
        Ion.with(this)
                .load(G.url + "/web/user/login")
                .setBodyParameter("mobile", mobile)

                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // Dismissed before parsing, so the dialog closes even when parsing
                            // throws and the catch shows the failure notice.
                            progress.dismiss();

                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            Integer er_status;
                            String description;

                            if (error) {
                                er_status = jsonObject.getInt("er_status");
                                description = jsonObject.getString("description");

                                if (er_status == -1) {
                                    Toast.makeText(VerifyCode.this, description, Toast.LENGTH_LONG).show();
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(VerifyCode.this, description, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(VerifyCode.this, "کد تاییدیه ارسال شد.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception t) {
                            Toast.makeText(VerifyCode.this, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fetches account settings using the api value saved by verify. On success it stores the
     * profile image, currency, currency type, balance, both pins and support number in User. It
     * then finishes this screen and Splash and starts the screen chosen by register. Error -1
     * calls G.forceLogout with no message, and 1 to 3 show the description.
     */
    public void getInit(final boolean register) {

        // Uses G.context, not this activity, as the request's context.
        Ion.with(G.context)
                .load(G.url + "/web/user/init")
                .setBodyParameter("api", G.getApi(this))

                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            Integer er_status;
                            String description;

                            if (error) {
                                er_status = jsonObject.getInt("er_status");
                                description = jsonObject.getString("description");

                                if (er_status == -1) {
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                JSONObject data = jsonObject.getJSONObject("data");

                                User.setProfileImage(data.getString("profile_image"), VerifyCode.this);
                                User.setCurrency(data.getString("currency"), VerifyCode.this);
                                User.setCurrencyType(data.getInt("currency_type"), VerifyCode.this);
                                User.setBalance(data.getInt("balance"), VerifyCode.this);
                                User.setSourcePin(data.getString("source_pin"), VerifyCode.this);
                                User.setDestinationPin(data.getString("destination_pin"), VerifyCode.this);
                                User.setSupportNumber(data.getString("support_number"), VerifyCode.this);
                                // Example: a reply with register true sends a new account to
                                // Profile, while false sends an existing account to MainActivity.
                                if (register) {
                                    Intent iProfile = new Intent(VerifyCode.this, Profile.class);
                                    // finish() before startActivity still launches the next
                                    // screen. Both this screen and Splash leave the back stack, so
                                    // Back does not return to code entry.
                                    finish();
                                    Splash.me.finish();
                                    startActivity(iProfile);
                                } else {
                                    Intent iMain = new Intent(VerifyCode.this, MainActivity.class);
                                    finish();
                                    Splash.me.finish();
                                    startActivity(iMain);
                                }
                            }
                        } catch (Exception t) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}

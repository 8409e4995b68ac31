/*
 * Runs the app's start screen: it resets shared order state in G and MainActivity, opens the local
 * address database, asks for permissions, then posts the app version to the first of four server
 * check URLs, moving through them in turn until one gives a usable JSON reply. That reply sets
 * G.url, which login, getInit and Download all build their requests on, so checkServer must
 * succeed before any of them is called; it then picks one path: a forced-update dialog, an
 * optional-update dialog, a Play Services error dialog, or continueLogin. continueLogin either
 * fetches the profile with the stored api key and opens MainActivity, or swaps the waiting box for
 * the mobile-number box, whose button calls login and opens VerifyCode. The Play Services path
 * builds a device code from SDK level, Play Services version and screen density and asks the
 * server for a matching download link.
 */
package ir.valdevex.app.customer;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.fabric.sdk.android.Fabric;

import ir.valdevex.app.customer.model.User;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Start activity; its network callbacks and dialog buttons use G.context and G.currentActivity,
 * which onCreate points at this activity before any request is sent.
 */
public class Splash extends AppCompatActivity {
    String api;
    LinearLayout boxchecklogin, boxgetmobile, btnsetmobile;
    EditText edtmobile;
    Animation fadeoutAnimation, fadeinAnimation;

    SharedPreferences prefs;
    ProgressWheel progresssetmobile;
    TextView txtlaw;

    private FirebaseAnalytics mFirebaseAnalytics;
    public static AppCompatActivity me;

    public static SQLiteDatabase database;
    /**
     * Path under the external storage root ending in a slash, so a file name can be appended
     * directly, as copyDataBase does.
     */
    public static String DIR_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baarco/";

    /**
     * Check-server hosts tried in order url1 to url4 by checkServer's fallback; url1 is used with
     * the path ending in index.php and the other three with the bare path, and the fallback
     * matches on those exact strings.
     */
    String url1 = "https://panel.server-one.example";
    String url2 = "https://panel.server-two.example";
    String url3 = "https://panel.server-three.example";
    String url4 = "https://panel.server-four.example";

    int status = 0;

    /**
     * Requested together in onCreate under request code PERMISSION_ALL, and only when
     * hasPermissions finds at least one of them not granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    int PERMISSION_ALL = 1;
    String checkingServerURL = url1;
    private String DB_NAME = "Baarco.sqlite";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up first so failures later in onCreate are reported, and logUser
        // then tags those reports.
        Fabric.with(this, new Crashlytics());
        logUser();
        // Today's date from JalaliCalendar is only logged, not kept.
        JalaliCalendar jalaliCalendar = new JalaliCalendar();
        Log.e("dddd Today" , jalaliCalendar.getJalaliDate(Calendar.getInstance().getTime()));
        setContentView(R.layout.activity_splash);
        // Every network callback and dialog button here reads G.currentActivity or G.context, so
        // both must be set before checkServer runs below.
        G.currentActivity = this;
        G.context = getApplicationContext();
        me = this;
        // The local address memory that MainActivity and Setting use, in the app's own storage.
        database = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
        // Creates the two-column table on first run only; later launches keep the existing rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS addresses (address TEXT, type TEXT)");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Resets the shared order fields in G to their start values each time this screen is
        // created; the text options go back to "0", not null.
        G.origin = null;
        G.destination = null;
        G.submited_order = false;
        G.typecar = null;
        G.request_id = 0;
        G.status = null;
        G.cartype_id = null;
        G.description = "0";
        G.expdeliver = "0";
        G.needlabur = "0";
        G.packing = "0";
        G.insurance = "0";
        G.mapshowloc = null;

        // The start, end and current locations held statically by MainActivity are cleared as
        // well.
        MainActivity.startloc = null;
        MainActivity.endloc = null;
        MainActivity.myLoc = null;

        boxchecklogin = findViewById(R.id.boxchecklogin);
        boxgetmobile = findViewById(R.id.boxgetmobile);
        btnsetmobile = findViewById(R.id.btnsetmobile);
        edtmobile = findViewById(R.id.edtmobile);
        progresssetmobile = findViewById(R.id.progresssetmobile);
        txtlaw = findViewById(R.id.txtlaw);




        // Coarse location is requested on its own with request code 11, then the full list;
        // neither request is awaited, so the server check below starts while a system prompt may
        // still be showing.
        if (ContextCompat.checkSelfPermission(Splash.this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            ActivityCompat.requestPermissions(Splash.this,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    11);

            // app-defined int constant. The callback method gets the
            // result of the request.


        }
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }


        txtlaw.setTextColor(getResources().getColor(R.color.white));
        SpannableStringBuilder str = new SpannableStringBuilder(txtlaw.getText().toString());

        // Colors characters 42 to 57 of the layout's law text; that text must have at least 57
        // characters, or setSpan throws.
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.barcoDark)), 42, 57, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        txtlaw.setText(str);

        fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        fadeinAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);


        // Only the first host is tried here; checkServer itself moves on to url2, url3 and url4
        // when a reply can't be used. With no network, a dialog whose only button closes the
        // screen is shown instead.
        if (G.isNetworkOnline())
            checkServer(url1 + "/web/check/server/index.php");
        else internetDialog();



        btnsetmobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number goes to login exactly as typed; when offline, only a toast is shown.
                if (G.isNetworkOnline()) login(edtmobile.getText().toString());
                else
                    Toast.makeText(getApplicationContext(), "دسترسی به اینترنت موجود نیست", Toast.LENGTH_LONG).show();
            }
        });


        txtlaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Splash.this, Law.class);
                startActivity(intent);
            }
        });


    }

    /**
     * Posts os, platform and "v" plus the installed version name to the given URL and acts on the
     * JSON reply. A reply with error true is handled in place and ends the chain; only an
     * exception while reading or acting on the reply moves to the next host.
     */
    public void checkServer(final String checkingServerURL) {

        PackageInfo pInfo = null;
        try {
            pInfo = G.context.getPackageManager().getPackageInfo(G.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String version = pInfo.versionName;


        Log.e("dddddd", "apiUrl " + checkingServerURL);
        Ion.with(G.context)
                .load(checkingServerURL)
                .setBodyParameter("os", "android")
                .setBodyParameter("platform", "user")
                .setBodyParameter("version", "v" + version)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // An empty or non-JSON reply makes this throw, which sends control to
                            // the fallback below.
                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            if (error) {

                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                // Status -1 forces a logout and 1 to 3 show the server's
                                // description; any other error status does nothing and leaves the
                                // screen as it is.
                                if (er_status == -1)
                                    G.forceLogout();
                                if (er_status == 1 || er_status == 2 || er_status == 3)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                            } else {
                                JSONObject data = jsonObject.getJSONObject("data");
                                boolean forcedUpdate = data.getBoolean("force_update");
                                boolean lastVersion = data.getBoolean("last_version");
                                // G.url is the base for every later request here (login, getInit,
                                // Download), so it is stored before any dialog or continueLogin
                                // can use it.
                                G.url = data.getString("url");
                                final String bazaar_link = data.getString("bazaar_link");
                                final String web_link = data.getString("web_link");


                                // force_update wins over last_version; only when neither asks for
                                // an update is Play Services checked before continueLogin. For
                                // example, force_update false, last_version true and Play Services
                                // current lead to continueLogin.
                                if (forcedUpdate) {
                                    forceUpdate(bazaar_link, web_link);


                                } else {
                                    if (!lastVersion) {
                                        newUpdate(bazaar_link, web_link);
                                    } else {

                                        if (gmsIsUptodate()) {
                                            continueLogin();
                                        } else {
                                            gmsErrorDialog();
                                        }

                                    }
                                }
                            }
                        } catch (Exception e1) {
                            // Fall back to the next server when this one gives no usable answer
                            Log.i("dddd result", "check server  " + e1);
                            // Each failed host hands over to the next by exact URL match: url1
                            // with index.php, then url2, url3 and url4; after url4 fails, the
                            // server-down dialog closes the screen. A URL outside these four does
                            // nothing on failure.
                            if (checkingServerURL.equals(url1 + "/web/check/server/index.php")) {
                                checkServer(url2 + "/web/check/server");
                                Log.e("dddddd", checkingServerURL + " fails");
                            } else if (checkingServerURL.equals(url2 + "/web/check/server")) {
                                checkServer(url3 + "/web/check/server");
                                Log.e("dddddd", checkingServerURL + " fails");
                            } else if (checkingServerURL.equals(url3 + "/web/check/server")) {
                                checkServer(url4 + "/web/check/server");
                                Log.e("dddddd", checkingServerURL + " fails");
                            } else if (checkingServerURL.equals(url4 + "/web/check/server")) {
                                serverIsDownDialog();
                                Log.e("dddddd", checkingServerURL + " fails");
                            }

                        }
                    }
                });
    }

    /**
     * Sends the mobile number to the login endpoint on G.url, so checkServer must have set G.url
     * first. On success it records an Adjust event, clears the field and opens VerifyCode with the
     * number under the "mobile" extra.
     */
    public void login(final String phone) {

        progresssetmobile.setVisibility(View.VISIBLE);

        Ion.with(G.context)
                .load(G.url + "/web/user/login")
                .setBodyParameter("mobile", phone)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // The spinner is hidden first so it goes away for every reply, even
                            // one that then fails to parse.
                            progresssetmobile.setVisibility(View.INVISIBLE);

                            JSONObject rootjsonobj = new JSONObject(result);
                            boolean erorr = rootjsonobj.getBoolean("error");
                            if (erorr) {
                                int er_status = rootjsonobj.getInt("er_status");
                                String description = rootjsonobj.getString("description");
                                // Status -1 shows the message and logs out; 1 to 3 only show it;
                                // other statuses are silent and no screen opens.
                                if (er_status == -1) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    G.forceLogout();
                                }

                                if (er_status == 1 || er_status == 2 || er_status == 3)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();

                            } else {
                                AdjustEvent adjustEvent = new AdjustEvent("EVENT_TOKEN");
                                Adjust.trackEvent(adjustEvent);
                                Intent intent = new Intent(Splash.this, VerifyCode.class);
                                intent.putExtra("mobile", phone);
                                edtmobile.setText("");
                                startActivity(intent);
                            }


                        } catch (Exception e1) {
                            // Any parse or handling error ends here with a generic toast.
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Returns true below API 23, or when the context or the list is null, without checking
     * anything; otherwise it returns false at the first permission not granted. For example, on
     * API 26 with only READ_SMS denied, the loop returns false when it reaches READ_SMS.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tags crash reports with a fixed identifier, email and name; the values are the same on every
     * install.
     */
    private void logUser() {
        Crashlytics.setUserIdentifier("12345");
        Crashlytics.setUserEmail("developer@mail.example");
        Crashlytics.setUserName("Reports2 User");
    }

    /**
     * Not cancelable, so the only way out is the button, which finishes G.currentActivity, the
     * screen onCreate registered.
     */
    public void internetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("دسترسی به اینترنت موجود نیست");
        builder.setNegativeButton("بستن", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                G.currentActivity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Shown after the fourth host fails; like internetDialog, its only button closes the screen.
     */
    public void serverIsDownDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("متاسفانه درحال حاضر ارتباط با سرور قطع می باشد.");
        builder.setNegativeButton("بستن", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                G.currentActivity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Offers exit or a direct Play Services download; the download button first shows
     * downloadAlertDialog, and Download runs only from that dialog's continue button.
     */
    public void gmsErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("متاسفانه نسخه نرم افزار Google Play Service شما بروز نیست لطفا آن را بروزرسانی کنبد.");
        builder.setNegativeButton("خروج", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                G.currentActivity.finish();
            }
        });
        builder.setPositiveButton("دانلود مستقیم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                downloadAlertDialog();
            }
        });
        builder.create().show();
    }

    /**
     * Logged-in state depends only on whether G.getApi returns a non-null key for this activity.
     */
    public boolean userIsLogin() {

        prefs = getSharedPreferences("tbcpref", MODE_PRIVATE);

        if (G.getApi(Splash.this) == null) {
            return false;
        } else return true;
    }

    /**
     * Logged-in users go straight to getInit; others see the waiting box fade out and the mobile
     * box fade in.
     */
    public void continueLogin() {
        if (userIsLogin()) getInit();
        else {
            boxchecklogin.startAnimation(fadeoutAnimation);
            // Both runnables are posted with the same 150 ms delay and run in posting order: the
            // first hides the waiting box and starts the fade-in, and the second makes the mobile
            // box visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boxchecklogin.setVisibility(View.GONE);
                    boxgetmobile.startAnimation(fadeinAnimation);
                }
            }, 150);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    boxgetmobile.setVisibility(View.VISIBLE);
                }
            }, 150);
        }
    }

    /**
     * Sends the stored api key to the init endpoint on G.url. On success it copies profile image,
     * currency, currency type, balance, source and destination pins and support number into User,
     * then opens MainActivity.
     */
    public void getInit() {
        Ion.with(G.context)
                .load(G.url + "/web/user/init")
                .setBodyParameter("api", G.getApi(this))
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            Log.i("result", result);
                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            if (error) {

                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                // Status -1 logs out and 1 to 3 toast the description; anything
                                // else is silent, and no screen opens on any error reply.
                                if (er_status == -1) {
                                    G.forceLogout();
                                }
                                if (er_status == 1 || er_status == 2 || er_status == 3)
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();

                            } else {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String profile_image = data.getString("profile_image");
                                // Each User setter takes this activity as its context. A missing
                                // key, or a currency_type or balance that is not an int, throws
                                // and stops before MainActivity opens, ending in the error toast.
                                User.setProfileImage(profile_image, Splash.this);
                                User.setCurrency(data.getString("currency"), Splash.this);
                                User.setCurrencyType(data.getInt("currency_type"), Splash.this);
                                User.setBalance(data.getInt("balance"), Splash.this);
                                User.setSourcePin(data.getString("source_pin"), Splash.this);
                                User.setDestinationPin(data.getString("destination_pin"), Splash.this);
                                User.setSupportNumber(data.getString("support_number"), Splash.this);


                                Intent intent = new Intent(Splash.this, MainActivity.class);
                                startActivity(intent);

                            }
                        } catch (Exception e1) {
                            Log.i("dddddresult", "check chatch" + e1);

                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Not cancelable and never dismissed: the two link buttons open an external viewer and leave
     * the dialog up, and cancel finishes the screen, so this screen never reaches continueLogin.
     */
    public void forceUpdate(final String bazaar_link, final String web_link) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // The transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_forceupdate);

        LinearLayout btn_bazaar = dialog.findViewById(R.id.btn_bazaar);
        LinearLayout btn_web = dialog.findViewById(R.id.btn_web);
        LinearLayout btncancel = dialog.findViewById(R.id.btncancel);

        btn_bazaar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(bazaar_link));
                startActivity(intent);
            }
        });

        btn_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(web_link));
                startActivity(intent);
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();

    }

    /**
     * Same layout wiring as forceUpdate, but cancel dismisses the dialog and goes on to
     * continueLogin.
     */
    public void newUpdate(final String bazaar_link, final String web_link) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_newupdate);

        LinearLayout btn_bazaar = dialog.findViewById(R.id.btn_bazaar);
        LinearLayout btn_web = dialog.findViewById(R.id.btn_web);
        LinearLayout btncancel = dialog.findViewById(R.id.btncancel);

        btn_bazaar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(bazaar_link));
                startActivity(intent);
            }
        });

        btn_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(web_link));
                startActivity(intent);
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                continueLogin();
            }
        });

        dialog.show();

    }

    /**
     * Copies the asset named DB_NAME into DIR_SDCARD under the same name, 1024 bytes at a time,
     * until read returns no more. An IOException, including one from a missing target folder, is
     * only printed.
     */
    private void copyDataBase(String DB_NAME) {
        byte[] b = new byte[1024];
        try {
            InputStream myInput = this.getAssets().open(DB_NAME);
            // Connect the output stream to the output file
            OutputStream myOutput = new FileOutputStream(DIR_SDCARD + DB_NAME);
            int length;
            // Transfer bytes from the input file to the output file
            while ((length = myInput.read(b)) > 0) {
                myOutput.write(b, 0, length);
            }
            // Close and clear the streams
            myOutput.close();
            myOutput.flush();
            myInput.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when Play Services report SUCCESS; any other status, including an update being
     * required, or any exception gives false.
     */
    public boolean gmsIsUptodate() {

        boolean result;

        try {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            result = status == ConnectionResult.SUCCESS;
            if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                result = false; // update needed.
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    // Device code sent to the server to pick a matching Play Services build
    public String getGmsVersion() {

        // Concatenates three one-character parts: SDK group, a digit from the Play Services
        // version, and density group. For example, API 22, Play Services version "9 (x-123)" and
        // density 3.0 give "2" + "2" + "8" = "228"; with no Play Services the middle part is
        // empty, so the code has two characters.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int sdkVersion = Build.VERSION.SDK_INT;
        String arch = System.getProperty("os.arch");
        // Density times 160 is cast down to an int, so a non-standard density such as 2.625 (420)
        // falls into the "0" bucket in densityPart.
        int densityDpi = (int) (displayMetrics.density * 160f);

        return sdkPart(sdkVersion) +
                gmsVersionPart(arch) +
                densityPart(densityDpi);
    }

    private String sdkPart(int sdkVersion) {
        String sdkPart;
        // API 21 and 22 give "2", anything else below 23 gives "4", and 23 and up give "0".
        if (sdkVersion == Build.VERSION_CODES.LOLLIPOP || sdkVersion == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // L
            sdkPart = "2";
        } else if (sdkVersion < Build.VERSION_CODES.M) {
            // KitKat
            sdkPart = "4";
        } else {
            // M
            sdkPart = "0";
        }
        return sdkPart;
    }

    /**
     * Reads the installed Play Services version name and takes the three characters next to its
     * dash: after it when a ')' sits four places on, or before it when a '(' sits four places
     * back.
     */
    private String gmsVersionPart(String arch) {
        String gmsCode = "";


        String gmsVersion = null;
        try {
            gmsVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        try {

            // Only the first dash, '(' and ')' in the string are compared. With Play Services
            // absent, gmsVersion stays null and indexOf throws, landing in the dialog below with
            // gmsCode still empty.
            int idx = gmsVersion.indexOf("-");
            if (gmsVersion.indexOf("-") != -1) {
                // For example, in "9 (x-123)" the dash is at 4 and ')' is at 8 = 4 + 4, so
                // characters 5 to 7 give "123".
                if (gmsVersion.indexOf(")") == idx + 4)
                    gmsCode = gmsVersion.substring(idx + 1, idx + 4);
                else if (gmsVersion.indexOf("(") == idx - 4)
                    gmsCode = gmsVersion.substring(idx - 3, idx);
            }
        } catch (Exception e) {
            // This dialog can appear while Download is still building its request, because
            // getGmsVersion is called there for the code parameter.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("نسخه گوگل پلی سرویس شما یافت نشد. لطفا از طریق پلی استور بروزرسانی کنید.");
            builder.setNegativeButton("خروج", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    G.currentActivity.finish();
                }
            });

            builder.setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en"));
                    G.currentActivity.finish();
                    startActivity(intent);
                    downloadAlertDialog();
                }
            });

            builder.create().show();


        }

        // Only the middle character of the three-character code is sent, or nothing when neither
        // pattern above matched or Play Services are missing. Example: "1.0
        // (040-x)" gives "040", so "4" is returned.
        return gmsCode.length() > 1 ? gmsCode.substring(1, 2) : "";
    }

    /**
     * Exact matches only: 480 gives "8", 320 gives "6", 240 gives "4" and 160 gives "2"; anything
     * else, such as 120 or 640, gives "0".
     */
    private String densityPart(int densityDpi) {
        String densityPart;
        if (densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            densityPart = "8";
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            densityPart = "6";
        } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            densityPart = "4";
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            densityPart = "2";
        } else {
            densityPart = "0";
        }
        return densityPart;
    }


    /**
     * Shows an indeterminate progress dialog and posts os, platform, download type and the device
     * code to the download endpoint on G.url. It then opens the returned URL in an external viewer
     * and finishes this screen.
     */
    public void Download(final String os, final String platform,final String download_type) {

        final ProgressDialog progress = ProgressDialog.show(this, "" ,
                "لطفا صبر کنید...", true);

        Ion.with(G.context)
                .load(G.url + "/web/download/code")
                .setBodyParameter("os", os)
                .setBodyParameter("platform", platform)
                .setBodyParameter("download_type", download_type)
                .setBodyParameter("code", getGmsVersion())
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            progress.dismiss();

                            JSONObject jsonObject = new JSONObject(result);
                            boolean error = jsonObject.getBoolean("error");
                            // Any error reply, whatever its status, ends with a not-found toast
                            // and the Play Store page for Play Services; status -1 first also
                            // shows the server message and logs out.
                            if (error) {

                                int er_status = jsonObject.getInt("er_status");
                                String description = jsonObject.getString("description");
                                if (er_status == -1) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    G.forceLogout();
                                }
                                Toast.makeText(G.context, "نسخه مورد نظر پیدا نشد!", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en"));
                                G.currentActivity.finish();
                                startActivity(intent);
                            } else {
                                JSONObject data = jsonObject.getJSONObject("data");
                                String url = data.getString("url");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception e1) {

                            // Exceptions show a generic toast followed by the exception text
                            // itself.
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                            Toast.makeText(G.context, e1+"", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }


    /**
     * Tells the user that the download goes through the browser and lands in the device's
     * downloads folder. The only button is continue, which calls Download with android, user and
     * gms; closing the dialog any other way downloads nothing.
     */
    public void downloadAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("توجه");
        builder.setMessage("دانلود نرم افزار با استفاده از مرورگر شما انجام خواهد شد. پس از اتمام دانلود میتوانید از طریق پوشه 'دانلودها' یا 'Downloads' موجود در حافظه دستگاه خود، جهت نصب به نرم افزار دسترسی داشته باشید.");
        builder.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Download("android","user","gms");
            }
        });
        builder.create().show();
    }


}

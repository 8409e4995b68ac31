/*
 * Application class that keeps the app's shared state in static fields and offers static helpers.
 * onCreate fills context, inflater and the Volley requestQueue, and most helpers read context, so
 * they depend on it having run. Order screens write the order fields and lists, and map screens
 * pass a picked location through mapshowloc and mapaddressloc. Login data sits in the private
 * "tbcpref" preferences file behind the get/set pairs. forceLogout clears that file, closes the
 * activities it knows through their static me fields, and restarts the app at Splash.
 */
package ir.valdevex.app.customer;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import ir.valdevex.app.customer.model.User;
import ir.valdevex.app.customer.utils.Parameters;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class G extends Application {
    public static String status;
    public static HashMap<String, String> apiresult_checkrequest = new HashMap<>();
    public static String apiresult_checkserver;


    public static int request_id;


    // base order properties
    public static String paymentBy = "1";
    /**
     * Numeric order values are held as strings. Insurance, packing and labour values start at "0",
     * packingTypeId starts empty and cartype_id stays null until a screen sets it.
     */
    public static String insurance = "0";
    public static String insurance_weight = "0";
    public static String insurance_cost = "0";
    public static String packing = "0";
    public static String packingTypeId = "";
    public static String cartype_id;
    public static String labur_count = "0";
    public static AppCompatActivity currentActivity;
    public static ArrayList<StructSearch> searchlist = new ArrayList<>();
    public static ArrayList<StructReport> reportlist = new ArrayList<>();
    public static ArrayList<StructFavAddress> favaddresslist = new ArrayList<>();


    // search in map variables
    public static TextView maptextviewloc;
    /**
     * FavAddressAdapter writes both fields just before it closes the favourites screen, so they
     * carry the chosen point and its address text to whichever screen reads them next.
     */
    public static LatLng mapshowloc;
    public static String mapaddressloc;


    public static LatLng origin;
    public static LatLng destination;

    // set type car
    public static String typecar;


    public static ArrayList<StructVehicleType> vehicleTypeList = new ArrayList<>();
    public static ArrayList<StructPackingType> packingTypesList = new ArrayList<>();
    public static ArrayList<StructLoadType> loadTypesList = new ArrayList<>();
    public static ArrayList<StructValuableItems> valuableItemsList = new ArrayList<>();

    public static ArrayList<StructReport2> dataCompleteList = new ArrayList<>();
    public static ArrayList<StructReport2> dataOnroadList = new ArrayList<>();
    public static ArrayList<StructReport2> dataReserveList = new ArrayList<>();

    public static ArrayList<StructWalletReport> walletReportsList = new ArrayList<>();

    // source location detail
    public static String sourceAddress = "";
    public static String sourceFloor = "";
    /**
     * Walk distance starts at "15" for both the source and the destination until a screen
     * overwrites it.
     */
    public static String sourceWalkDistance = "15";
    public static String sourcePinUrl;

    // destination location detail
    public static String destinationAddress = "";
    public static String destinationFloor = "";
    public static String destinationWalkDistance = "15";
    public static String destinationPinUrl;

    // other params
    public static String description = "0";
    public static String loadTypeId = "";
    public static String valuableItemList = "";
    public static String needlabur = "0";
    public static String dateToSend = "";
    public static String isReserve = "0";
    public static String expdeliver = "0";
    public static Boolean submited_order = false;

    public static LayoutInflater inflater;

    public static Context context;
    // One Volley queue, with its worker threads, for the whole process.
    public static RequestQueue requestQueue;
    public static String url;
    /**
     * Shared by every getter below, and each getter reassigns it before reading.
     */
    static SharedPreferences prefs;

    /**
     * Multiplies by 10 only when the user's currency type is rial, so 500 becomes 5000; any other
     * currency passes the amount through. Amounts above Integer.MAX_VALUE / 10 wrap around in int
     * arithmetic.
     */
    public static int exRialToman(int amount, Context context) {
        if (User.getCurrencyType(context) == Parameters.CURRENCY_RIAL_TYPE) {
            amount = amount * 10;
        }
        return amount;
    }

    /**
     * Reverses exRialToman for rial users. Integer division drops the remainder, so 5005 becomes
     * 500.
     */
    public static int exRialTomanFoPay(int amount, Context context) {
        if (User.getCurrencyType(context) == Parameters.CURRENCY_RIAL_TYPE) {
            amount = amount / 10;
        }
        return amount;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context rather than an activity, so the static reference stays
        // valid for the whole process.
        context = this.getApplicationContext();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Only the mobile and Wi-Fi networks count. Any other connected type counts as offline, and
     * any exception returns false.
     */
    public static boolean isNetworkOnline() {
        // Mobile is checked first, and Wi-Fi is queried only when mobile is absent or not
        // connected. If this runs before onCreate, context is null and the caught exception yields
        // false.
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Maps a server status code to a fixed Persian label. Codes "9" and "10" share one label. Any
     * other code, including "7", gets the default unknown-status label, and a null code throws
     * from the switch on String.
     */
    public static String findorderstatus(String s) {
        String result;
        switch (s) {

            case "1":
                result = "درخواست جدید";
                break;
            case "2":
                result = "درخواست ثبت شد";
                break;
            case "3":
                result = "درخواست درحال بررسی";
                break;
            case "4":
                result = "درخواست تایید شد";
                break;
            case "5":
                result = "درخواست رد شد";
                break;
            case "6":
                result = "بارگیری انجام شد";
                break;
            case "8":
                result = "بار تحویل داده شد";
                break;
            case "9":
                result = "تمام شده";
                break;
            case "10":
                result = "تمام شده";
                break;
            default:
                result = "وضعیت نامشخص";
                break;

        }
        return result;
    }

    /**
     * Returns a label only for car type ids "1" to "4" and null for any other id, so callers have
     * to handle null.
     */
    public static String findcartype(String s) {
        String result = null;
        switch (s) {

            case "1":
                result = "وانت بار";
                break;
            case "4":
                result = "کامیونت";
                break;
            case "2":
                result = "نیسان بار";
                break;
            case "3":
                result = "موتور";
                break;

        }
        return result;
    }

    public static void forceLogout() {
        // Each of the five login keys is set to null twice: first through one editor commit, then
        // again through each setter. Putting null removes a key, so afterwards every getter
        // returns null.
        SharedPreferences sp = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("api", null);
        editor.putString("firstname", null);
        editor.putString("lastname", null);
        editor.putString("username", null);
        editor.putString("email", null);
        editor.commit();
        G.setApi(null, context);
        G.setFirstName(null, context);
        G.setLastName(null, context);
        G.setUsername(null, context);
        G.setEmail(null, context);

        // G.currentActivity must hold a live activity, because it owns the dialog and later
        // launches Splash. The dialog is not cancelable, so only the button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(G.currentActivity);
        builder.setCancelable(false);
        builder.setMessage("لطفا مجددا وارد شوید");
        builder.setNegativeButton("خروج", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(G.context,Splash.class);
                // Each finish sits in its own try, so a screen whose me is null or already closed
                // does not stop the remaining screens from closing.
                try {
                    ChangeProfile.me.finish();
                } catch (Exception e) {

                }
                try {
                    CurrentOrder.me.finish();
                } catch (Exception e) {

                }
                try {
                    Factor.me.finish();
                } catch (Exception e) {

                }
                try {
                    MainActivity.me.finish();
                } catch (Exception e) {

                }
                try {
                    Profile.me.finish();
                } catch (Exception e) {

                }
                try {
                    Reports.me.finish();
                } catch (Exception e) {

                }
                try {
                    RequestDetail.me.finish();
                } catch (Exception e) {

                }
                try {
                    Search.me.finish();
                } catch (Exception e) {

                }
                try {
                    SelectCarType.me.finish();
                } catch (Exception e) {

                }
                try {
                    SubmitOrder.me.finish();
                } catch (Exception e) {

                }
                try {
                    VerifyCode.me.finish();
                } catch (Exception e) {

                }
                // Splash is started only after the finish attempts above.
                G.currentActivity.startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Regroups digits into thousands as the user types. Commas are stripped, the string is
     * reversed, a comma follows every third character except the last, and the result is reversed
     * back, so "1234567" becomes "1,234,567". The cursor moves to the end, and any exception is
     * swallowed.
     */
    public static void edtComma(CharSequence s, EditText editText) {
        try {
            String str = s.toString().replace(",", "");
            String reverse = new StringBuilder(str).reverse().toString();
            StringBuilder reverseWithComma = new StringBuilder();
            for (int j = 1; j <= reverse.length(); j++) {
                reverseWithComma.append(reverse.charAt(j - 1));
                if ((j % 3) == 0 && j != reverse.length() && j > 0)
                    reverseWithComma.append(",");
            }
            editText.setText(reverseWithComma.reverse());
            editText.setSelection(reverseWithComma.length());
        } catch (Exception ignored) {
        }
    }

    /**
     * DecimalFormat groups by threes, so "1234567" gives "1,234,567". Input must be a plain int
     * string, because Integer.parseInt throws on commas, blanks or values outside int range.
     */
    public static String txtComma(String s) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        return decimalFormat.format(Integer.parseInt(s));
    }

    /**
     * A null s throws inside the try, and the catch lets it come back as null.
     */
    public static String removeComma(String s) {
        try {
            s = s.replaceAll(",", "");
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Scales by densityDpi / 160, the baseline density, then truncates. For example, 10 dp at 480
     * dpi gives 30 px, and 1 dp at 240 dpi gives 1 px because 1.5 is truncated.
     */
    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * Inverse of convertDpToPixel but without truncation, so 30 px at 480 dpi gives 10.0 dp.
     */
    public static float convertPixelsToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /**
     * All profile values share the private "tbcpref" file. A missing key returns null.
     */
    public static String getApi(Context context) {
        prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("api", null);
    }

    /**
     * commit writes synchronously and returns only after the value is saved, so a getter called
     * right after sees it.
     */
    public static void setApi(String api, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("api", api);
        edit.commit();

    }

    public static String getFirstName(Context context) {
        prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("firstname", null);
    }

    public static void setFirstName(String firstname, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("firstname", firstname);
        edit.commit();
    }

    public static String getLastName(Context context) {
        prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("lastname", null);
    }

    public static void setLastName(String lastname, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("lastname", lastname);
        edit.commit();
    }

    public static String getUsername(Context context) {
        prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("username", null);
    }

    public static void setUsername(String username, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("username", username);
        edit.commit();
    }

    public static String getEmail(Context context) {
        prefs = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE);
        return prefs.getString("email", null);
    }

    public static void setEmail(String email, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("tbcpref", Context.MODE_PRIVATE).edit();
        edit.putString("email", email);
        edit.commit();
    }
}

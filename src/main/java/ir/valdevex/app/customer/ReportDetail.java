/*
 * Shows the details of one request. On every resume it posts the request_id from the launching
 * intent to the invoice detail endpoint, then rebuilds two key/value lists, a static route map and
 * the cancel, payment and share buttons from the JSON reply. Cancelling goes through a reason
 * dialog into cancelRequest. Paying goes from payRequestDialog to payRequest, then either to
 * payResultDialog, which leads on to rateDialog and submitrate, or to notEnoghCreditDialog, which
 * opens Wallet. Every call is an Ion POST carrying G's api value, and every reply is read the same
 * way: an error flag, with er_status -1 forcing logout and 1 to 3 showing a toast. submitrate uses
 * views that only rateDialog assigns, so rateDialog must run first.
 */
package ir.valdevex.app.customer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pnikosis.materialishprogress.ProgressWheel;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single request, identified only by the "request_id" string extra of its intent,
 * which the detail, cancel, payment and rating calls all read.
 */
public class ReportDetail extends AppCompatActivity {

    /**
     * The five star views are looked up inside the rating dialog, not in onCreate, so they stay
     * null until rateDialog runs.
     */
    ImageView imgMap, star1, star2, star3, star4, star5;
    /**
     * btnsubmitrate belongs to the rating dialog. The rest are views of the activity layout that
     * onCreate finds.
     */
    LinearLayout btnsubmitrate, itemContainer, btnCancel, btnPayment, page, progresslay, pricesContainer, btnShare;
    /**
     * Static reference to the most recently created instance of this screen, set in onCreate.
     */
    public static AppCompatActivity me;
    EditText edtcomment;
    ProgressWheel progress;
    /**
     * Current star choice as the string "1" to "5". Each star click writes it and the submit
     * button reads it, and being static it is shared across instances.
     */
    public static String rate;
    /**
     * Set to true when the rating dialog is opened. Nothing shown here reads it.
     */
    boolean isdialogshown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        me = this;

        page = findViewById(R.id.page);
        progresslay = findViewById(R.id.progress);
        itemContainer = findViewById(R.id.item_container);
        pricesContainer = findViewById(R.id.prices_container);
        btnPayment = findViewById(R.id.btn_payment);
        btnCancel = findViewById(R.id.btn_cancel);
        btnShare = findViewById(R.id.btn_share);
        imgMap = findViewById(R.id.img_map);

        // Initial state before data arrives: share stays hidden until a reply with status 10, and
        // the page content stays hidden behind the progress layout until getData's callback runs.
        btnShare.setVisibility(View.INVISIBLE);
        page.setVisibility(View.GONE);
        progresslay.setVisibility(View.VISIBLE);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cancel and payment only open dialogs; the buttons themselves are made visible later by
        // getData from the reply's "action" flags.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRequestDialog();
            }
        });

        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payRequestDialog();
            }
        });

    }

    /**
     * Fetches the request's detail and fills the screen. The callback runs after onCreate's view
     * lookups, and because onResume calls this every time, each section clears its container
     * before adding rows so the content is not duplicated.
     */
    public void getData(final String id) {
        // Shows the loading layout again, which matters on the repeated calls from onResume after
        // the page is already visible.
        progresslay.setVisibility(View.VISIBLE);
        Ion.with(G.context)
                .load(G.url + "/web/invoice/detail")
                .setBodyParameter("api", G.getApi(ReportDetail.this))
                .setBodyParameter("request_id", id)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        try {
                            // The page is revealed before the reply is checked, so on a missing
                            // key the stack trace is printed and whatever the page held stays on
                            // screen.
                            progresslay.setVisibility(View.GONE);
                            page.setVisibility(View.VISIBLE);

                            JSONObject res = null;

                            // A reply that fails to parse leaves res null. The check below then
                            // shows the error toast naming the id, closes the screen and returns
                            // before any field is read.
                            try {
                                res = new JSONObject(response);
                            } catch (Exception ee) {
                                Toast.makeText(G.context, "خطا در دریافت گزارش " + id, Toast.LENGTH_LONG).show();
                                finish();
                            }
                            if (res == null) {
                                Toast.makeText(G.context, "خطا در دریافت گزارش " + id, Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }

                            boolean error = res.getBoolean("error");
                            if (error) {
                                int er_status = res.getInt("er_status");
                                String description = res.getString("description");
                                // er_status -1 triggers G.forceLogout. Codes 1, 2 and 3 show the
                                // server description after a retry prompt and close the screen.
                                // Any other code changes nothing beyond the page already being
                                // shown.
                                if (er_status == -1) G.forceLogout();
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, "لطفا مجددا امتحان کنید. " + description, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
//------------------parse data --------------------------------------

                                JSONObject data = res.getJSONObject("data");

                                // Each element of request_info is an object with "name" and
                                // "value". optString yields an empty string for a missing field
                                // rather than throwing.
                                JSONArray requestInfoJSONArr = data.optJSONArray("request_info");
                                itemContainer.removeAllViews();
                                for (int i = 0; i < requestInfoJSONArr.length(); i++) {
                                    final JSONObject rowJsonObj = requestInfoJSONArr.getJSONObject(i);

                                    // One right-gravity horizontal row per element. The value is
                                    // added first at its natural width, then the key takes the
                                    // remaining width through weight 1 with zero base width.
                                    LinearLayout row = new LinearLayout(ReportDetail.this);
                                    row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtVal = new MyTextView(ReportDetail.this);
                                    txtVal.setText(rowJsonObj.optString("value"));
                                    txtVal.setTextColor(ReportDetail.this.getResources().getColor(R.color.DarkGray));
                                    txtVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReportDetail.this.getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    txtVal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtKey = new MyTextView(ReportDetail.this);
                                    txtKey.setText(rowJsonObj.optString("name"));
                                    txtKey.setTextColor(ReportDetail.this.getResources().getColor(R.color.DarkGray));
                                    txtKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReportDetail.this.getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    // A width of 0 with weight 1 lets the key stretch to fill
                                    // whatever the value text leaves on the row.
                                    LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    txtParam.weight = 1;
                                    txtKey.setLayoutParams(txtParam);

                                    row.addView(txtVal);
                                    row.addView(txtKey);
                                    itemContainer.addView(row);


                                    // A 1dp grey divider with 5dp top and bottom margins,
                                    // converted to pixels through G.convertDpToPixel.
                                    LinearLayout line = new LinearLayout(ReportDetail.this);
                                    line.setBackgroundColor(ReportDetail.this.getResources().getColor(R.color.grey_300));
                                    LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, G.convertDpToPixel(1, ReportDetail.this));
                                    lparam.topMargin = G.convertDpToPixel(5, ReportDetail.this);
                                    lparam.bottomMargin = G.convertDpToPixel(5, ReportDetail.this);
                                    line.setLayoutParams(lparam);
                                    // The divider is added only between rows: for 3 elements,
                                    // indices 0 and 1 get one and index 2 does not, giving 3 rows
                                    // and 2 lines.
                                    if (i != requestInfoJSONArr.length() - 1) {
                                        itemContainer.addView(line);
                                    }
                                }


                                final JSONObject requestDetailObject = data.getJSONObject("request_detail");

                                // Static map image URL for a 600x257 picture with two markers.
                                // lat1/lng1 are drawn with G.sourcePinUrl and lat2/lng2 with
                                // G.destinationPinUrl, joined by the encoded "|" separator (%7C).
                                // getString throws JSONException if any coordinate is missing.
                                String imgUrl = "http://maps.googleapis.com/maps/api/staticmap?&size=600x257&style=visibility:on&style=feature:water%7Celement:geometry%7Cvisibility:on&style=feature:landscape%7Celement:geometry%7Cvisibility:on&markers=icon:" + G.sourcePinUrl + "%7C" + requestDetailObject.getString("lat1") + "," + requestDetailObject.getString("lng1") + "&markers=icon:" + G.destinationPinUrl + "%7C" + requestDetailObject.getString("lat2") + "," + requestDetailObject.getString("lng2") + "&language=fa";

                                // Ion loads the image straight into imgMap, showing the loading
                                // drawable until it arrives.
                                Ion.with(imgMap)
                                        .placeholder(R.drawable.loading)
                                        .load(imgUrl);


                                // The screen width taken here sizes the map below. The display
                                // comes from G.currentActivity, not from this activity.
                                Display display = G.currentActivity.getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);


                                // Only a status of 10 shows and wires the share button. Since it
                                // is never hidden again, a later reload cannot take it away.
                                if (requestDetailObject.getInt("status") == 10) {
                                    btnShare.setVisibility(View.VISIBLE);
                                    btnShare.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // share_url is read on click. If it is missing, the
                                            // stack trace is printed and the chooser is still
                                            // started with a null text extra.
                                            String url = null;
                                            try {
                                                url = requestDetailObject.getString("share_url");
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                            sharingIntent.setType("text/plain");
                                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "اشتراک گذاری فاکتور");
                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
                                            startActivity(sharingIntent);
                                        }
                                    });
                                }

                                // map height follows the 21:9 image ratio
                                final int width = size.x;
                                // Integer arithmetic: for a 1080 px wide screen, 9 * 1080 = 9720,
                                // 9720 / 21 = 462 after truncation, and 462 - 22 = 440 px of map
                                // height.
                                int calcheight = (9 * width / 21) - 22;
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, calcheight);
                                imgMap.setLayoutParams(params);

                                // The "cancel" and "payment" booleans only ever make their buttons
                                // visible; a false value leaves the button as the layout or an
                                // earlier load set it.
                                JSONObject actionObject = data.getJSONObject("action");
                                boolean cancelFlag = actionObject.getBoolean("cancel");
                                boolean paymentFlag = actionObject.getBoolean("payment");

                                if (cancelFlag) {
                                    btnCancel.setVisibility(View.VISIBLE);
                                }
                                if (paymentFlag) {
                                    btnPayment.setVisibility(View.VISIBLE);
                                }

//------------------price container --------------------------------------

                                JSONArray pricesJSONArr = data.optJSONArray("prices");
                                // Prices are built exactly like request_info: cleared first, one
                                // name/value row per element, dividers only between rows.
                                pricesContainer.removeAllViews();
                                for (int i = 0; i < pricesJSONArr.length(); i++) {
                                    final JSONObject rowJsonObj = pricesJSONArr.getJSONObject(i);

                                    LinearLayout row = new LinearLayout(ReportDetail.this);
                                    row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtVal = new MyTextView(ReportDetail.this);
                                    txtVal.setText(rowJsonObj.optString("value"));
                                    txtVal.setTextColor(ReportDetail.this.getResources().getColor(R.color.DarkGray));
                                    txtVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReportDetail.this.getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    txtVal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    MyTextView txtKey = new MyTextView(ReportDetail.this);
                                    txtKey.setText(rowJsonObj.optString("name"));
                                    txtKey.setTextColor(ReportDetail.this.getResources().getColor(R.color.DarkGray));
                                    txtKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, ReportDetail.this.getResources().getDimensionPixelSize(R.dimen.txt_size_1));
                                    LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    txtParam.weight = 1;
                                    txtKey.setLayoutParams(txtParam);

                                    row.addView(txtVal);
                                    row.addView(txtKey);
                                    pricesContainer.addView(row);


                                    LinearLayout line = new LinearLayout(ReportDetail.this);
                                    line.setBackgroundColor(ReportDetail.this.getResources().getColor(R.color.grey_300));
                                    LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, G.convertDpToPixel(1, ReportDetail.this));
                                    lparam.topMargin = G.convertDpToPixel(5, ReportDetail.this);
                                    lparam.bottomMargin = G.convertDpToPixel(5, ReportDetail.this);
                                    line.setLayoutParams(lparam);
                                    if (i != pricesJSONArr.length() - 1) {
                                        pricesContainer.addView(line);
                                    }

                                }

                            }
                        } catch (JSONException e1) {
                            // Any JSONException from a missing or mistyped key ends here with only
                            // a printed stack trace; no toast is shown and the screen is not
                            // closed.
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Dialog asking for a cancellation reason. Being non-cancelable, it can only be closed by its
     * own cancel button or by a valid submit.
     */
    public void cancelRequestDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_cancel_request);

        final EditText edrReason = dialog.findViewById(R.id.edt_reason);
        LinearLayout submit = dialog.findViewById(R.id.btnsubmit);
        LinearLayout cancel = dialog.findViewById(R.id.btncancel);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reason that is empty or only whitespace keeps the dialog open with a prompt.
                // Otherwise the untrimmed text is sent and the dialog closes without waiting for
                // the reply.
                if (edrReason.getText().toString().trim().equals("")) {
                    Toast.makeText(G.context, "لطفا دلیل رد درخواست را وارد کنید.", Toast.LENGTH_LONG).show();
                }

                else {
                    cancelRequest(getIntent().getStringExtra("request_id"),  edrReason.getText().toString());
                    dialog.dismiss();
                }

            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Posts the cancellation with its reason. On success the server's description is shown and the
     * screen closes.
     */
    public void cancelRequest(final String requestId, String reasonText) {
        Ion.with(G.context)
                .load(G.url + "/web/user/cancel/request")
                .setBodyParameter("api", G.getApi(ReportDetail.this))
                .setBodyParameter("reason_text", reasonText)
                .setBodyParameter("request_id", requestId)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        try {
                            // Unlike getData, a parse failure here, or any other exception in the
                            // callback, falls to the catch below, which shows a generic failure
                            // toast.
                            JSONObject res = new JSONObject(response);

                            boolean error = res.getBoolean("error");
                            if (error) {
                                int er_status = res.getInt("er_status");
                                String description = res.getString("description");
                                // Codes 1 to 3 show the description and close the screen. -1 logs
                                // out. Other codes leave the screen open with no message.
                                if (er_status == -1) G.forceLogout();
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
//------------------parse data --------------------------------------

                                String message = res.getString("description");
                                Toast.makeText(G.context, message, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Posts the chosen payment type ("1" or "2", as sent by payRequestDialog) and routes the reply
     * to one of the two result dialogs.
     */
    public void payRequest(final String requestId, final String paymentType) {
        // An indeterminate progress dialog blocks the screen during the request and is dismissed
        // first thing in the callback, whatever the outcome.
        final ProgressDialog progress = ProgressDialog.show(this, "", "لطفا صبر کنید...", true);
        Ion.with(G.context)
                .load(G.url + "/web/user/request/payment")
                .setBodyParameter("api", G.getApi(ReportDetail.this))
                .setBodyParameter("payment_type", paymentType)
                .setBodyParameter("request_id", requestId)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        progress.dismiss();
                        try {
                            JSONObject res = null;

                            // A parse failure is handled as in getData: an error toast naming the
                            // request id, then the screen closes.
                            try {
                                res = new JSONObject(response);
                            } catch (Exception ee) {
                                Toast.makeText(G.context, "خطای پرداخت سفارش " + requestId, Toast.LENGTH_LONG).show();
                                finish();
                            }
                            if (res == null) {
                                Toast.makeText(G.context, "خطای پرداخت سفارش " + requestId, Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }


                            boolean error = res.getBoolean("error");
                            if (error) {
                                int er_status = res.getInt("er_status");
                                String description = res.getString("description");
                                if (er_status == -1) G.forceLogout();
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
//------------------parse data --------------------------------------

                                JSONObject data = res.getJSONObject("data");

                                // payment_status 1 means the payment went through and opens the
                                // result dialog. 0 opens the not-enough-credit dialog. Any other
                                // value shows nothing.
                                int paymentStatus = data.getInt("payment_status");
                                if (paymentStatus == 1) {
                                     // 1 = cash, 2 = wallet
                                    payResultDialog(data.getInt("payment_type")+"",data.getInt("amount")+"");
                                } else if (paymentStatus == 0) {
                                    // The amount is passed through G.exRialToman before being
                                    // stringified, so Wallet receives the converted figure rather
                                    // than the raw server amount.
                                    notEnoghCreditDialog(G.exRialToman(data.getInt("amount"),ReportDetail.this) + "");
                                }

                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Lets the user pick wallet or cash. Both choices start payRequest and close this dialog
     * immediately, without waiting for the server.
     */
    public void payRequestDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_payment_type);

        LinearLayout btnWallet = dialog.findViewById(R.id.btn_wallet);
        LinearLayout btnCash = dialog.findViewById(R.id.btn_cash);

        TextView txtMsg = dialog.findViewById(R.id.txt_msg);
        // Balance line: User.getBalance is converted with G.exRialToman, formatted by G.txtComma
        // and followed by the user's currency.
        txtMsg.setText("موجودی کیف پول شما : " + G.txtComma("" + G.exRialToman(User.getBalance(this), this))+" " + User.getCurrency(this));

        btnWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // wallet payment
                payRequest(getIntent().getStringExtra("request_id"), "2");
                dialog.dismiss();
            }
        });

        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cash payment
                payRequest(getIntent().getStringExtra("request_id"), "1");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms a completed payment. Both arguments are strings built from integers by payRequest.
     * Dismissing it with OK continues into the rating dialog.
     */
    public void payResultDialog(String paymentType, String amount) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_pay_result);

        LinearLayout btnok = dialog.findViewById(R.id.btn_ok);
        TextView txtMsg = dialog.findViewById(R.id.txt_msg);

        // The type picks the message. "2" says the amount was deducted from the wallet, "1" says
        // to pay the driver in cash, and any other value leaves the layout's own text.
        // Integer.valueOf parses the amount back before converting it.
        if (paymentType.equals("2")) {
            txtMsg.setText("کاربر گرامی مبلغ " + G.exRialToman(Integer.valueOf(amount),this) + " " + User.getCurrency(this)+ " از کیف پول شما کسر گردید.");
        }
        else if (paymentType.equals("1")){
            txtMsg.setText("کاربر گرامی مبلغ " + G.exRialToman(Integer.valueOf(amount),this) + " " + User.getCurrency(this)+ " به راننده بصورت نقدی پرداخت نمایید.");
        }

        // Opens rateDialog first and then dismisses this dialog, so the payment flow always ends
        // at rating when OK is used.
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown when the wallet cannot cover the payment. The charge button opens Wallet with the
     * amount as the "amount" string extra.
     */
    public void notEnoghCreditDialog(final String amount) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_not_enogh_credit);

        LinearLayout btncharge = dialog.findViewById(R.id.btn_charge);
        TextView txtMsg = dialog.findViewById(R.id.txt_msg);
        txtMsg.setText("موجودی کیف پول شما کافی نیست");

        btncharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inte = new Intent(ReportDetail.this, Wallet.class);
                inte.putExtra("amount", amount);
                startActivity(inte);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable rating dialog. It binds the star, comment, submit and progress fields to its
     * views, and submitrate depends on those bindings.
     */
    public void rateDialog() {
        isdialogshown = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rate);

        star1 = dialog.findViewById(R.id.star1);
        star2 = dialog.findViewById(R.id.star2);
        star3 = dialog.findViewById(R.id.star3);
        star4 = dialog.findViewById(R.id.star4);
        star5 = dialog.findViewById(R.id.star5);
        edtcomment = dialog.findViewById(R.id.edtcomment);
        btnsubmitrate = dialog.findViewById(R.id.btnsubmitrate);
        progress = dialog.findViewById(R.id.progress);

        // Each star click fills that star and every star to its left with the star2 drawable,
        // empties the rest with star, and stores its position in rate.
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setBackgroundResource(R.drawable.star2);
                star2.setBackgroundResource(R.drawable.star);
                star3.setBackgroundResource(R.drawable.star);
                star4.setBackgroundResource(R.drawable.star);
                star5.setBackgroundResource(R.drawable.star);
                rate = "1";
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setBackgroundResource(R.drawable.star2);
                star2.setBackgroundResource(R.drawable.star2);
                star3.setBackgroundResource(R.drawable.star);
                star4.setBackgroundResource(R.drawable.star);
                star5.setBackgroundResource(R.drawable.star);
                rate = "2";
            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setBackgroundResource(R.drawable.star2);
                star2.setBackgroundResource(R.drawable.star2);
                star3.setBackgroundResource(R.drawable.star2);
                star4.setBackgroundResource(R.drawable.star);
                star5.setBackgroundResource(R.drawable.star);
                rate = "3";
            }
        });
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setBackgroundResource(R.drawable.star2);
                star2.setBackgroundResource(R.drawable.star2);
                star3.setBackgroundResource(R.drawable.star2);
                star4.setBackgroundResource(R.drawable.star2);
                star5.setBackgroundResource(R.drawable.star);
                rate = "4";
            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setBackgroundResource(R.drawable.star2);
                star2.setBackgroundResource(R.drawable.star2);
                star3.setBackgroundResource(R.drawable.star2);
                star4.setBackgroundResource(R.drawable.star2);
                star5.setBackgroundResource(R.drawable.star2);
                rate = "5";
            }
        });
        // Simulating a tap on the fifth star shows five filled stars and sets rate to "5" before
        // the user does anything, so a submit without choosing still sends a value.
        star5.performClick();
        // Submit has no guard against repeated taps; each tap posts the current rate and comment
        // again.
        btnsubmitrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitrate(rate, edtcomment.getText().toString());
            }
        });

        dialog.show();
    }

    /**
     * Posts the rating and comment for the intent's request_id. While it runs, the dialog's
     * progress wheel is visible.
     */
    public void submitrate(String rate, String txt) {
        progress.setVisibility(View.VISIBLE);
        Ion.with(G.context)
                .load(G.url+"/web/user/rate/request")
                .setBodyParameter("api", G.getApi(ReportDetail.this))
                .setBodyParameter("request_id", getIntent().getStringExtra("request_id"))
                .setBodyParameter("rate", rate)
                .setBodyParameter("rate_text", txt)
                .asString(Charset.forName("UTF8"))
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String response) {
                        try {
                            // The wheel is hidden before parsing, so it disappears even when the
                            // reply then fails to parse and the catch below shows the generic
                            // error.
                            progress.setVisibility(View.INVISIBLE);
                            JSONObject res = new JSONObject(response);
                            if (res.getBoolean("error")) {
                                int er_status = res.getInt("er_status");
                                String description = res.getString("description");
                                if (er_status == -1) G.forceLogout();
                                // Rating errors with codes 1 to 3 only show a toast. Unlike the
                                // other calls, they do not close the screen, so the dialog stays
                                // up for another try.
                                if (er_status == 1 || er_status == 2 || er_status == 3) {
                                    Toast.makeText(G.context, description, Toast.LENGTH_LONG).show();
                                }
                            } else {
//------------------parse data -----------------------------

                                Toast.makeText(getApplicationContext(), "امتیاز ثبت شد", Toast.LENGTH_LONG).show();

                                // After a successful rating, G's shared request state is cleared
                                // (status, request id, submitted flag, origin, destination, car
                                // type fields), and then the screen closes.
                                G.status = null;
                                G.request_id = 0;
                                G.submited_order = false;
                                G.origin = null;
                                G.destination = null;
                                G.typecar = null;
                                G.request_id = 0;
                                G.status = null;
                                G.cartype_id = null;

                                finish();
                            }
                        } catch (Exception ee) {
                            Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Reloads the detail on every resume, not only the first. Returning from Wallet or from the
     * share chooser fetches fresh data and rebuilds the lists.
     */
    @Override
    public void onResume() {
        super.onResume();
        String id = getIntent().getStringExtra("request_id");
        getData(id);
    }



}

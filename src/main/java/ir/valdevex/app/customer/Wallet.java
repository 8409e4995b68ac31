/*
 * Shows the wallet balance, lets the user pick or type a top-up amount, and opens the charge
 * invoice page in a browser. The balance text is User's stored balance converted by G.exRialToman
 * and grouped by G.txtComma. getWalletStatus refreshes it from the server on every onResume and
 * saves the new balance into User. Preset buttons fill the amount field with converted fixed
 * values, and a TextWatcher regroups whatever is typed with commas. The pay button strips the
 * commas again before converting back with G.exRialTomanFoPay. Back finishes other open screens
 * and starts a fresh MainActivity.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import ir.valdevex.app.customer.model.User;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class Wallet extends AppCompatActivity {

    LinearLayout btnPayment;
    EditText edtAmount;
    TextView txtCredit;
    TextView txtCurrency;

    /**
     * page holds the content and progress the loading view. onCreate hides page, and the
     * getWalletStatus callback shows it again.
     */
    LinearLayout page, progress;

    /**
     * Labels for the six preset amounts, filled at the end of onCreate.
     */
    TextView txt30, txt50, txt100, txt200, txt500, txt1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        edtAmount = findViewById(R.id.edt_amount);
        btnPayment = findViewById(R.id.btn_payment);
        txtCredit = findViewById(R.id.txt_credit);
        txtCurrency = findViewById(R.id.txtCurrency);

        page = findViewById(R.id.page);
        progress = findViewById(R.id.progress);

        txt30 = findViewById(R.id.txt30);
        txt50 = findViewById(R.id.txt50);
        txt100 = findViewById(R.id.txt100);
        txt200 = findViewById(R.id.txt200);
        txt500 = findViewById(R.id.txt500);
        txt1000 = findViewById(R.id.txt1000);

        // First value from the stored User balance. getWalletStatus replaces it once the server
        // replies.
        txtCredit.setText(G.txtComma(G.exRialToman(User.getBalance(this), this) + "") + " " + User.getCurrency(this));
        txtCurrency.setText(User.getCurrency(this));

        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas from the watcher are removed before Integer.valueOf. An empty or
                // non-numeric field shows the notice and Wallet stays open. The amount is converted
                // with G.exRialTomanFoPay and opened in a browser through ACTION_VIEW.
                try {
                    String url = G.url + "/web/charge/invoice?api=" + G.getApi(Wallet.this) + "&amount=" + G.exRialTomanFoPay(Integer.valueOf(edtAmount.getText().toString().replace(",", "")), Wallet.this);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // Wallet is finished before the browser starts, so it is not resumed when the
                    // user comes back from payment.
                    finish();
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(G.context, "لطفا مقادیر را به درستی وارد کنید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.btn_wallet_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Wallet.this, WalletReport.class);
                startActivity(i);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_30).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field gets the converted value without commas. Setting it fires the watcher
                // below, which adds them.
                edtAmount.setText(G.exRialToman(30000, Wallet.this) + "");
            }
        });

        findViewById(R.id.btn_50).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtAmount.setText(G.exRialToman(50000, Wallet.this) + "");
            }
        });

        findViewById(R.id.btn_100).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtAmount.setText(G.exRialToman(100000, Wallet.this) + "");
            }
        });

        findViewById(R.id.btn_200).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtAmount.setText(G.exRialToman(200000, Wallet.this) + "");
            }
        });

        findViewById(R.id.btn_500).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtAmount.setText(G.exRialToman(500000, Wallet.this) + "");
            }
        });

        findViewById(R.id.btn_1000).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtAmount.setText(G.exRialToman(1000000, Wallet.this) + "");
            }
        });

        // The same six fixed amounts as the buttons above, shown converted and grouped with
        // commas.
        txt30.setText(G.txtComma(G.exRialToman(30000, this) + ""));
        txt50.setText(G.txtComma(G.exRialToman(50000, this) + ""));
        txt100.setText(G.txtComma(G.exRialToman(100000, this) + ""));
        txt200.setText(G.txtComma(G.exRialToman(200000, this) + ""));
        txt500.setText(G.txtComma(G.exRialToman(500000, this) + ""));
        txt1000.setText(G.txtComma(G.exRialToman(1000000, this) + ""));

        // Groups the typed amount with thousands separators
        edtAmount.addTextChangedListener(new TextWatcher() {
            // Set just before the watcher writes formatted text back. The nested onTextChanged
            // call that setText triggers then returns at once instead of reformatting in a loop.
            boolean isManualChange = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isManualChange) {
                    isManualChange = false;
                    return;
                }

                // Any failure here is swallowed, and the text stays as typed.
                try {
                    // Example: the text "1234567" reverses to "7654321". A comma goes after the
                    // 3rd and 6th characters but not after the last, giving "765,432,1", which
                    // reverses back to "1,234,567".
                    String rawPrice = s.toString().replace(",", "");
                    StringBuilder builder = new StringBuilder(rawPrice).reverse();
                    String builder2 = builder.toString();
                    StringBuilder finalPrice = new StringBuilder();
                    for (int i = 1; i <= builder2.length(); i++) {
                        finalPrice.append(builder2.charAt(i - 1));
                        // For a six-digit amount such as 123456, i reaches 6, which equals the
                        // length, so no leading comma is written.
                        if (i % 3 == 0 && i != builder2.length() && i > 0) {
                            finalPrice.append(",");
                        }
                    }


                    isManualChange = true;
                    edtAmount.setText(finalPrice.reverse());
                    // The inserted commas shift positions, so the caret is moved to the end of the
                    // formatted text.
                    edtAmount.setSelection(finalPrice.length());

                } catch (Exception e) {

                }


            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // The content stays hidden until getWalletStatus, started from onResume, gets a reply.
        page.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        try {
            // An "amount" extra prefills the field. It passes through the watcher, so it is
            // grouped too.
            if (getIntent().getStringExtra("amount") != null) {
                edtAmount.setText(getIntent().getStringExtra("amount") + "");
            }
        } catch (Exception e) {

        }


    }

    /**
     * Fetches the current balance using the stored api value. The callback shows the page first,
     * whatever the outcome. Error -1 calls G.forceLogout, and 1 to 3 show the description. Success
     * stores the balance in User and then redraws txtCredit from it. If building the request
     * throws, this screen is replaced with Splash.
     */
    public void getWalletStatus() {

        try {
            Ion.with(G.context)
                    .load(G.url + "/web/wallet/status")
                    .setBodyParameter("api", G.getApi(this))

                    .asString(Charset.forName("UTF8")).setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    page.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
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
                            User.setBalance(data.getInt("balance"), Wallet.this);
                            txtCredit.setText(G.txtComma(G.exRialToman(User.getBalance(Wallet.this), Wallet.this) + "") + " " + User.getCurrency(Wallet.this));
                        }
                    } catch (Exception e2) {
                        Toast.makeText(G.context, "عملیات با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e2) {

            Intent iSplash = new Intent(this, Splash.class);
            finish();
            startActivity(iSplash);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen comes to the front, including straight after onCreate, so the
        // balance is fetched again on every return.
        getWalletStatus();
    }

    /**
     * Finishes MainActivity, Reports2 and ReportDetail through their static me references. Each is
     * in its own try, so a missing one does not stop the others. It then starts MainActivity anew.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            MainActivity.me.finish();
        } catch (Exception e) {

        }
        try {
            Reports2.me.finish();
        } catch (Exception e) {

        }
        try {
            ReportDetail.me.finish();
        } catch (Exception e) {

        }
        Intent iMain = new Intent(this, MainActivity.class);
        finish();
        startActivity(iMain);

    }

}

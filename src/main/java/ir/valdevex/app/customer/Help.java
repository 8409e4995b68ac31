/*
 * Help screen with four buttons. One starts a bug-report email prefilled with device, Android and
 * app version details. One opens the dialer on the support number from User, and two open the Law
 * and ContactUs screens. viewListeners wires all four from onCreate after setContentView, because
 * findViewById needs the content view. getDeviceName and capitalize build the device label used in
 * the report body.
 */
package ir.valdevex.app.customer;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import ir.valdevex.app.customer.model.User;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        viewListeners();
    }

    public void viewListeners(){
        findViewById(R.id.btnbugreport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up this app's own package to read the version name shown in the report.
                PackageInfo versionInfo = null;
                try {
                    versionInfo = G.context.getPackageManager()
                            .getPackageInfo(G.context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String version1 = versionInfo.versionName;
                // The leading blank lines leave empty space above the device details for the
                // user's own description.
                String msg = "\n\n\n\nمدل گوشی : " + getDeviceName() + "\n" +
                        "ورژن سیستم عامل : " + Build.VERSION.RELEASE + "\n" +
                        "ورژن نرم افزار :\u200c" + version1;
                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email. If no such
                // app exists, the catch shows a toast instead of letting the exception escape.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "گزارش باگ بارکو");
                email.putExtra(Intent.EXTRA_TEXT, msg);
                try {
                    startActivity(Intent.createChooser(email, "ارسال ایمیل ..."));
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(Help.this, "هیچ نرم افزار ارسال ایمیل ای یافت نشد...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnsupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call and no call permission is needed.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+ User.getSupportNumber(Help.this)));
                startActivity(intent);
            }
        });

        findViewById(R.id.btnrules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Help.this, Law.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnabout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Help.this, ContactUs.class);
                startActivity(intent);
            }
        });

    }

    /**
     * When the model already begins with the manufacturer name, only the model is used, so the
     * brand is not repeated; the check is case-sensitive. With manufacturer "acme" and model "X1",
     * the result is "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace. Non-letters do not use
     * up the pending capital, so "1st gen" becomes "1St Gen". Null or empty input comes back
     * unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
}

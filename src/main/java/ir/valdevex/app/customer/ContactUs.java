/*
 * Shows a contact page bundled in the app's assets in a WebView, with a back button that simply
 * finishes the activity.
 */
package ir.valdevex.app.customer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class ContactUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        WebView webView = findViewById(R.id.webview) ;
        webView.loadUrl("file:///android_asset/contact.html");

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

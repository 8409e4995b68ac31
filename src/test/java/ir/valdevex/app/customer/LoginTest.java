package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void mobileNumberSendsTheCodeAndOpensVerifyCode() throws Exception {
        Splash splash = launch(Splash.class);
        until(() -> splash.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);

        ((EditText) splash.findViewById(R.id.edtmobile)).setText("09120000001");
        splash.findViewById(R.id.btnsetmobile).performClick();
        until(() -> next(splash) != null);

        assertNotNull(smsCode("09120000001"));
        Activity verify = follow(splash);
        assertEquals(VerifyCode.class, verify.getClass());
        assertEquals("09120000001", verify.getIntent().getStringExtra("mobile"));
    }
}

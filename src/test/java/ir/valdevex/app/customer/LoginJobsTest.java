/*
 * Walks a user through the login screens under Robolectric: Splash takes the number, VerifyCode
 * checks the one-time code read back from the SMS log, and Profile takes a new user's names. The
 * helpers chain screens by idling the main looper until one has been started, then launching it
 * with follow. Assertions check the session kept in G and, through direct posts, what the server
 * holds.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4, 5 and 6: the mobile box, the code screen and the profile a new user completes. */
public class LoginJobsTest extends AppTest {

    /** Types the number into Splash's mobile box and sends it; returns the code screen it opens. */
    private static VerifyCode codeScreen(String mobile) throws Exception {
        Splash splash = launch(Splash.class);
        // The mobile box becomes visible only some time after launch, so the test idles until it
        // is before typing into it.
        until(() -> splash.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.edtmobile)).setText(mobile);
        splash.findViewById(R.id.btnsetmobile).performClick();
        // Sending the number waits on the server's answer; next only peeks, so the queued intent
        // is still there for follow to launch.
        until(() -> next(splash) != null);
        return (VerifyCode) follow(splash);
    }

    /** Types the code and sends it; returns the screen the code screen starts. */
    private static Intent enterCode(VerifyCode verify, String code) {
        ((EditText) verify.findViewById(R.id.edtcode)).setText(code);
        verify.findViewById(R.id.btnsetcode).performClick();
        until(() -> next(verify) != null);
        return next(verify);
    }

    @Test
    public void mobileNumberSendsTheCodeAndOpensVerifyCode() throws Exception {
        VerifyCode verify = codeScreen("09120100011");
        assertNotNull(smsCode("09120100011"));
        assertEquals("09120100011", verify.getIntent().getStringExtra("mobile"));
        assertTrue(((TextView) verify.findViewById(R.id.txtmsg)).getText().toString().contains("09120100011"));
    }

    @Test
    public void verifyRefusesAnEmptyCodeResendsItAndStoresTheSessionOfANewUser() throws Exception {
        String mobile = "09120100012";
        VerifyCode verify = codeScreen(mobile);
        // With the code box empty the refusal comes without a server round trip, so its toast is
        // asserted straight after the click.
        verify.findViewById(R.id.btnsetcode).performClick();
        assertEquals("لطفا مقادیر را به درستی پر کنید", toast());
        verify.findViewById(R.id.txtresend).performClick();
        // The resend does reach the server, so its toast is awaited instead.
        until(() -> "کد تاییدیه ارسال شد.".equals(toast()));

        Intent opened = enterCode(verify, smsCode(mobile));
        assertEquals(Profile.class.getName(), opened.getComponent().getClassName());
        assertTrue(verify.isFinishing());
        assertEquals(mobile, G.getUsername(verify));
        assertFalse(post("/web/user/init", "api", G.getApi(verify)).getBoolean("error"));
    }

    @Test
    public void aKnownUserGoesToTheMapAndChangeNumberGoesBack() throws Exception {
        String mobile = "09120100013";
        loggedIn(mobile);
        // Clearing the key makes Splash ask for the number again, while the server still knows
        // this user's names.
        G.setApi(null, G.context);
        VerifyCode wrongNumber = codeScreen(mobile);
        wrongNumber.findViewById(R.id.txtchange).performClick();
        assertTrue(wrongNumber.isFinishing());

        VerifyCode verify = codeScreen(mobile);
        Intent opened = enterCode(verify, smsCode(mobile));
        // The server already has names for this number, so the code leads to the map instead of
        // Profile.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(G.getApi(verify));
        assertEquals("سارا", G.getFirstName(verify));
    }

    @Test
    public void theServersRefusalsShowItsDescription() throws Exception {
        Splash splash = launch(Splash.class);
        until(() -> splash.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.edtmobile)).setText("0912");
        splash.findViewById(R.id.btnsetmobile).performClick();
        until(() -> "شماره موبایل وارد شده معتبر نیست".equals(toast()));
        assertNull(next(splash));

        VerifyCode verify = codeScreen("09120100014");
        ((EditText) verify.findViewById(R.id.edtcode)).setText("12345");
        verify.findViewById(R.id.btnsetcode).performClick();
        until(() -> "کد تایید وارد شده صحیح نیست".equals(toast()));
        ((EditText) verify.findViewById(R.id.edtcode)).setText(smsCode("09120100014"));
        // With the server unreachable, even the right code leaves no session stored and no screen
        // started.
        unreachable(() -> verify.findViewById(R.id.btnsetcode).performClick());
        assertNull(G.getApi(verify));
        assertNull(next(verify));
    }

    @Test
    public void profileNeedsBothNamesThenOpensTheMap() throws Exception {
        String mobile = "09120100015";
        VerifyCode verify = codeScreen(mobile);
        enterCode(verify, smsCode(mobile));
        // enterCode only peeked at the started intent, so follow can still open Profile from it.
        Profile profile = (Profile) follow(verify);
        ((EditText) profile.findViewById(R.id.edtfname)).setText("مینا");
        // Only the first name is filled: the refusal is immediate and nothing is started.
        profile.findViewById(R.id.btnsubmit).performClick();
        assertEquals("لطفا مقادیر را به درستی پر کنید", toast());
        assertNull(next(profile));

        ((EditText) profile.findViewById(R.id.edtlname)).setText("کریمی");
        ((EditText) profile.findViewById(R.id.edtemail)).setText("mina@mail.example");
        profile.findViewById(R.id.btnsubmit).performClick();
        until(() -> next(profile) != null);
        assertEquals(MainActivity.class.getName(), next(profile).getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertEquals("مینا", G.getFirstName(profile));
        // The names reached the server as well as the phone: init returns them for the stored key.
        JSONObject data = post("/web/user/init", "api", G.getApi(profile)).getJSONObject("data");
        assertEquals("مینا کریمی", data.getString("first_name") + " " + data.getString("last_name"));
    }
}

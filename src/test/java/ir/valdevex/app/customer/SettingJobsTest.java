/*
 * Drives Settings, ChangeProfile, logout and Help in Robolectric against the test server, logging
 * in with a fresh phone number for each test. Each screen is reached by clicking a button and
 * following the activity it starts. The tests check texts, toasts, dialogs and outgoing intents. A
 * profile change is checked both on the new screen and through the server's /web/user/init answer.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class SettingJobsTest extends AppTest {

    /** Job 29: name and phone in Settings; the profile changed in ChangeProfile shows back there. */
    @Test
    public void settingsShowNameAndPhoneAndTheChangedProfile() throws Exception {
        String api = loggedIn("09125000011");
        Activity main = launch(MainActivity.class);
        main.findViewById(R.id.btnsetting).performClick();
        Activity setting = follow(main);
        // The full name is the first and last name joined by a space, as the later "مریم احمدی"
        // from "مریم" and "احمدی" shows.
        assertEquals("سارا رضایی", text(setting, R.id.txtfullname));
        assertEquals("09125000011", text(setting, R.id.txtphone));

        setting.findViewById(R.id.btnprofile).performClick();
        Activity change = follow(setting);
        assertEquals("سارا", text(change, R.id.edtfname));
        ((EditText) change.findViewById(R.id.edtfname)).setText("");
        // An empty first name must give the fill-in-correctly toast instead of sending the change.
        change.findViewById(R.id.btnsubmit).performClick();
        assertEquals("لطفا مقادیر را به درستی پر کنید", toast());

        ((EditText) change.findViewById(R.id.edtfname)).setText("مریم");
        ((EditText) change.findViewById(R.id.edtlname)).setText("احمدی");
        ((EditText) change.findViewById(R.id.edtemail)).setText("maryam@mail.example");
        change.findViewById(R.id.btnsubmit).performClick();
        until(() -> next(change) != null);
        // A valid submit finishes both ChangeProfile and the Setting beneath it and starts a new
        // Setting, so the new name is read from a new activity, not from the old one updated.
        assertTrue(change.isFinishing() && setting.isFinishing());
        Activity again = follow(change);
        assertEquals(Setting.class, again.getClass());
        assertEquals("مریم احمدی", text(again, R.id.txtfullname));
        // Confirms that the server stored the change, not only the screen.
        assertEquals("مریم", post("/web/user/init", "api", api).getJSONObject("data").getString("first_name"));
    }

    /** Job 30: logging out asks first; "no" keeps the session, "yes" ends it and opens Splash. */
    @Test
    public void logoutAfterConfirmingOpensSplash() throws Exception {
        loggedIn("09125000012");
        Activity setting = launch(Setting.class);
        setting.findViewById(R.id.btnlogout).performClick();
        // This confirmation is a platform AlertDialog, while the forced-logout dialog below is the
        // support library's, so each is cast to its own class.
        AlertDialog ask = (AlertDialog) dialog();
        assertEquals("آیا مایلید خارج شوید؟", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        step();
        assertFalse(setting.isFinishing());
        // "No" leaves Setting open and starts no activity.
        assertEquals(null, next(setting));

        setting.findViewById(R.id.btnlogout).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        step();
        // "Yes" clears the stored api key before Splash opens.
        assertNull(G.getApi(setting));
        assertTrue(setting.isFinishing());
        assertEquals(Splash.class.getName(), next(setting).getComponent().getClassName());
    }

    /** Job 30: the server ends the session; the next call gets er_status -1 and the app logs out. */
    @Test
    public void sessionEndedByTheServerForcesLogoutToSplash() throws Exception {
        loggedIn("09125000013");
        // The server ends the session by mobile number while the app still holds its key, so the
        // app learns of it only on its next call.
        post("/panel/logout", "mobile", "09125000013");
        Activity setting = launch(Setting.class);
        setting.findViewById(R.id.btnprofile).performClick();
        Activity change = follow(setting);
        // Submitting the profile is that next call; its er_status -1 answer raises the
        // forced-logout dialog.
        change.findViewById(R.id.btnsubmit).performClick();
        until(() -> dialog() != null);

        Dialog forced = dialog();
        assertTrue(screenText().contains("لطفا مجددا وارد شوید"));
        // The key and the first name are already cleared while the dialog is up, before any button
        // is pressed.
        assertNull(G.getApi(change));
        assertNull(G.getFirstName(change));
        // The dialog cannot be cancelled, so only its button leads on to Splash.
        assertFalse(shadowOf(forced).isCancelable());
        ((android.support.v7.app.AlertDialog) forced).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        step();
        assertTrue(change.isFinishing());
        assertEquals(Splash.class.getName(), next(change).getComponent().getClassName());
    }

    /** Job 31: bug report by email with the device's details, dialling support, rules and about. */
    @Test
    public void helpReportsABugDialsSupportAndOpensRulesAndAbout() throws Exception {
        loggedIn("09125000014");
        // The lowercase manufacturer comes back capitalised in the email body, "Xiaomi Redmi Note
        // 8".
        ShadowBuild.setManufacturer("xiaomi");
        ShadowBuild.setModel("Redmi Note 8");
        // Starting through Splash with a stored session runs its startup, which saves the support
        // number that is dialled below, as StartJobsTest checks.
        Splash splash = launch(Splash.class);
        until(() -> next(splash) != null);
        Activity main = follow(splash);
        main.findViewById(R.id.btnhelp).performClick();
        Activity help = follow(main);

        help.findViewById(R.id.btnbugreport).performClick();
        // The bug report starts a chooser, and the ACTION_SEND intent it wraps is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body has four empty lines for the user's own text, then model, OS release and app
        // version 1.0. A zero-width non-joiner comes before the version instead of a space.
        assertEquals("\n\n\n\nمدل گوشی : Xiaomi Redmi Note 8\nورژن سیستم عامل : " + Build.VERSION.RELEASE
                + "\nورژن نرم افزار :\u200c1.0", email.getStringExtra(Intent.EXTRA_TEXT));

        help.findViewById(R.id.btnsupport).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02144556677", dial.getDataString());

        help.findViewById(R.id.btnrules).performClick();
        Activity law = follow(help);
        assertEquals("file:///android_asset/law.html", shadowOf((WebView) law.findViewById(R.id.webview)).getLastLoadedUrl());

        help.findViewById(R.id.btnabout).performClick();
        Activity about = follow(help);
        assertEquals(ContactUs.class, about.getClass());
        assertEquals("file:///android_asset/contact.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        about.findViewById(R.id.btn_back).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * EditText is a TextView, so this also reads input fields; any other view type fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

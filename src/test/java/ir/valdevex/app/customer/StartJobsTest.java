/*
 * Checks Splash's startup against the test server: falling back to a server that answers, no
 * network, no server answering, forced and optional updates, missing or outdated Play services,
 * and the rules page. Server state is changed through /panel endpoints, which mark hosts down or
 * set version bounds. Each change is undone in a finally block so that later tests see every host
 * up and versions 1.0.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import ir.valdevex.app.customer.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 1, 2, 3 and 7: Splash's server check and what follows it, and the rules page. */
public class StartJobsTest extends AppTest {
    /**
     * Listed in the order the app is expected to try them; with the first two down, the third is
     * the one chosen.
     */
    static final String[] HOSTS = {"panel.server-one.example", "panel.server-two.example",
            "panel.server-three.example", "panel.server-four.example"};

    /**
     * Marks the first count hosts down, or up again with up=1; every call with down is paired with
     * a restoring call in finally.
     */
    private static void hosts(int count, boolean down) throws Exception {
        for (int i = 0; i < count; i++)
            if (down) post("/panel/down", "host", HOSTS[i]);
            else post("/panel/down", "host", HOSTS[i], "up", "1");
    }

    /**
     * The current dialog must be a support-library AlertDialog, or the cast fails.
     */
    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        step();
    }

    /** Waits for a dialog other than the one before that holds the view. */
    private static Dialog shown(int view, Dialog before) {
        // Comparing identity with before skips a dialog still left from an earlier launch; null as
        // before accepts any dialog.
        until(() -> dialog() != null && dialog() != before && dialog().findViewById(view) != null);
        return dialog();
    }

    @Test
    public void startFallsBackToAServerThatAnswersThenGoesToTheMapOrTheMobileBox() throws Exception {
        loggedIn("09120100001");
        try {
            hosts(2, true);
            Splash splash = launch(Splash.class);
            until(() -> next(splash) != null);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // The first host that answers is kept in G.url with https in front.
            assertEquals("https://" + HOSTS[2], G.url);
            // The support number is saved during this startup.
            assertEquals("02144556677", User.getSupportNumber(splash));

            // Without a stored key, Splash shows the mobile-number box instead of the login check
            // and starts nothing.
            G.setApi(null, splash);
            Splash loggedOut = launch(Splash.class);
            until(() -> loggedOut.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, loggedOut.findViewById(R.id.boxchecklogin).getVisibility());
            assertNull(next(loggedOut));
        } finally {
            hosts(2, false);
        }
    }

    @Test
    public void offlineOrNoServerAnsweringStopsAtItsDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Types 0 and 1 are ConnectivityManager's mobile and Wi-Fi, so both are reported
        // disconnected.
        for (int type = 0; type < 2; type++)
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        Splash offline = launch(Splash.class);
        // The offline dialog is expected right at launch with no wait; it cannot be cancelled, and
        // its negative button closes Splash.
        assertTrue(screenText().contains("دسترسی به اینترنت موجود نیست"));
        assertFalse(shadowOf(dialog()).isCancelable());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(offline.isFinishing());

        // Only Wi-Fi is reconnected, so that the next failure comes from the hosts and not from
        // the network.
        shadowOf(cm).setNetworkInfo(1, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        try {
            hosts(4, true);
            Splash splash = launch(Splash.class);
            until(() -> dialog() != null);
            assertTrue(screenText().contains("ارتباط با سرور قطع"));
            press(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(splash.isFinishing());
        } finally {
            hosts(4, false);
        }
    }

    @Test
    public void updatePromptsOfferTheLinksAndCancelClosesOrGoesOnToLogin() throws Exception {
        try {
            // Lowest 1.1 is above the app's version 1.0, so the update is forced and cancelling
            // closes Splash.
            post("/panel/versions", "lowest", "1.1", "newest", "1.1");
            Splash forced = launch(Splash.class);
            Dialog dialog = shown(R.id.btn_bazaar, null);
            dialog.findViewById(R.id.btn_bazaar).performClick();
            assertEquals("bazaar://details?id=ir.valdevex.app.customer",
                    shadowOf(forced).getNextStartedActivity().getDataString());
            dialog.findViewById(R.id.btn_web).performClick();
            Intent web = shadowOf(forced).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(SERVER + "/app/customer.apk", web.getDataString());
            dialog.findViewById(R.id.btncancel).performClick();
            assertTrue(forced.isFinishing());

            // Lowest 1.0 with newest 1.1 makes the update optional: cancelling only dismisses the
            // dialog, and startup goes on to the mobile box.
            post("/panel/versions", "lowest", "1.0", "newest", "1.1");
            Splash splash = launch(Splash.class);
            // The forced dialog is passed as before so that the wait does not return it again.
            Dialog update = shown(R.id.btn_web, dialog);
            update.findViewById(R.id.btncancel).performClick();
            assertFalse(update.isShowing());
            until(() -> splash.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);
            assertFalse(splash.isFinishing());
        } finally {
            post("/panel/versions", "lowest", "1.0", "newest", "1.0");
        }
    }

    /** Splash's Play services dialog, then the download notice, then the link the server returns. */
    private static String downloadLink() {
        Splash splash = launch(Splash.class);
        until(() -> dialog() != null);
        // Two positive presses: first the Play services prompt, then the browser-download notice;
        // after these, Splash finishes and opens the returned link.
        assertTrue(screenText().contains("Google Play Service"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screenText().contains("دانلود نرم افزار با استفاده از مرورگر"));
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> next(splash) != null);
        assertTrue(splash.isFinishing());
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    @Test
    public void playServicesOutOfDateOrMissingLeadThroughTheNoticeToTheDownloadLink() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo gms = pm.getPackageInfo("com.google.android.gms", 0);
        // The Play services package is given version code 1000 for the out-of-date case in the
        // test's name.
        gms.setLongVersionCode(1000);
        shadowOf(pm).installPackage(gms);
        // The device code: SDK 35 gives "0", the middle of "040" in the versionName "4", xhdpi "6".
        assertEquals(SERVER + "/download/android/user/gms?code=046", downloadLink());

        shadowOf(pm).removePackage("com.google.android.gms");
        // With the package removed, the middle part of the code drops out, so "0" for the SDK and
        // "6" for xhdpi give "06".
        assertEquals(SERVER + "/download/android/user/gms?code=06", downloadLink());
    }

    @Test
    public void rulesOpenFromSplashAndShowTheirPage() throws Exception {
        Splash splash = launch(Splash.class);
        until(() -> splash.findViewById(R.id.boxgetmobile).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.txtlaw).performClick();
        Law law = (Law) follow(splash);
        WebView page = law.findViewById(R.id.webview);
        assertEquals("file:///android_asset/law.html", shadowOf(page).getLastLoadedUrl());
        // Also checks that the bundled asset itself, read as UTF-8, holds the rules title.
        assertTrue(new String(law.getAssets().open("law.html").readAllBytes(), "UTF-8").contains("قوانین و مقررات"));
        law.findViewById(R.id.btn_back).performClick();
        assertTrue(law.isFinishing());
    }
}

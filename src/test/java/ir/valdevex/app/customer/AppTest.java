package ir.valdevex.app.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: a phone set up as a person's would be (Play services current, location
 * granted), waiting on the main looper while the stand-in servers answer, and calls to those
 * servers for what a test plays beside the app (the SMS inbox, the driver, the gateway).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    static final String SERVER = "https://panel.server-one.example";

    @Before
    public void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionName = "24.1.0 (040-1234)";
        gms.setLongVersionCode(240100000);
        shadowOf(app.getPackageManager()).installPackage(gms);
        // The person has already answered Splash's permission request with yes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        waitForServer();
    }

    /** Idles the main looper, letting real time pass for the servers, until done holds. */
    static void until(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (done.call()) return;
            } catch (Exception ignored) {
            }
            step();
        }
        fail("timed out waiting on the main looper");
    }

    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles while the screen keeps changing, then returns its texts. */
    static String settle() {
        String last = null;
        int same = 0;
        long end = System.currentTimeMillis() + 30000;
        while (same < 40 && System.currentTimeMillis() < end) {
            step();
            String now = screenText();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        return last;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String screenText() {
        StringBuilder text = new StringBuilder();
        Activity top = G.currentActivity;
        if (top != null) collect(top.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the step while the app's server cannot be reached, then waits for the app's notice
     * that the operation failed. Returns what the step gave.
     */
    static <T> T unreachable(Callable<T> step) throws Exception {
        ShadowToast.reset();
        G.url = "https://localhost:1";
        try {
            T result = step.call();
            until(() -> "عملیات با خطا مواجه شد!".equals(toast()));
            return result;
        } finally {
            G.url = SERVER;
        }
    }

    /** Volley's network threads now alive in this process. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The screen that the activity started last, left in place for follow. */
    static Intent next(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * A user who has logged in before: the server knows the number and the names, and the phone
     * keeps the session as VerifyCode and init leave it. Returns the session key.
     */
    static String loggedIn(String mobile) throws Exception {
        post("/web/user/login", "mobile", mobile);
        String api = post("/web/user/verify", "mobile", mobile, "code", smsCode(mobile), "os_type", "1",
                "u_id", "test").getJSONObject("data").getString("api");
        post("/web/user/set/profile", "api", api, "first_name", "سارا", "last_name", "رضایی", "email", "");
        Application app = RuntimeEnvironment.getApplication();
        G.url = SERVER;
        G.setApi(api, app);
        G.setFirstName("سارا", app);
        G.setLastName("رضایی", app);
        G.setUsername(mobile, app);
        return api;
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the activity started last, as the system would. */
    static Activity follow(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) fail("no screen was started");
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Posts to the stand-in server as a client beside the app would. */
    static JSONObject post(String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The last one-time code that the SMS stand-in delivered to this number. */
    static String smsCode(String mobile) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/sms.txt"));
        String code = null;
        for (String line : lines)
            if (line.startsWith(mobile + " ")) code = line.substring(mobile.length() + 1).trim();
        return code;
    }

    static void waitForServer() {
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("localhost", 443)) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}

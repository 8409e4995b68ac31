/*
 * Places orders directly through the server's endpoints and moves them through driver steps. Then
 * it checks the screens that list, show, cancel, pay, rate and track those orders. The shared
 * helpers at the end work as follows: user logs in and stores init's currency, currency type and
 * balance; order asks for a factor and then sends the order; driver posts one status step. open
 * and tap go through Reports2's tabs to the screen a row starts, and row with rowText finds a row
 * by the order code in its text. Each order's origin string is built from its request id, so rows
 * can be told apart.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import ir.valdevex.app.customer.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Jobs 20 to 26: the orders, their detail, cancelling, paying, rating and tracking. */
public class OrdersJobsTest extends AppTest {

    /**
     * A fresh order opens ReportDetail, while accepted and loaded orders open CurrentOrder. Each
     * intent carries request_id as a string.
     */
    @Test
    public void tabRowOpensDetailOrTrackingForAcceptedAndLoaded() throws Exception {
        String api = user("09124000020");
        // The latitudes differ so each order has its own pins; order() puts the destination 0.05
        // north of the origin.
        JSONObject fresh = order(api, false, 35.70), accepted = order(api, false, 35.72), loaded = order(api, false, 35.74);
        driver("accept", accepted);
        driver("accept", loaded);
        driver("load", loaded);

        Reports2 reports = launch(Reports2.class);
        // getNextStartedActivity removes the intent it returns, so each round sees only the start
        // caused by its own row.
        for (JSONObject o : new JSONObject[]{fresh, accepted, loaded}) {
            View row = row(reports, o.getString("code"));
            row.performClick();
            Intent opened = shadowOf(reports).getNextStartedActivity();
            assertEquals(o == fresh ? ReportDetail.class.getName() : CurrentOrder.class.getName(), opened.getComponent().getClassName());
            assertEquals(o.getInt("request_id") + "", opened.getStringExtra("request_id"));
        }
        String text = rowText(row(reports, loaded.getString("code")));
        assertTrue(text, text.contains("بارگیری انجام شد") && text.contains(money(loaded) + " تومان"));

        // Launched inside unreachable, Reports2 leaves tabs null.
        assertNull(unreachable(() -> launch(Reports2.class)).tabs);
    }

    @Test
    public void ordersListShowsEachOrdersPins() throws Exception {
        String api = user("09124000021");
        JSONObject first = order(api, false, 35.70), second = order(api, false, 35.76);
        driver("accept", second);
        // The first order is cancelled and the second accepted, so the list shows both states.
        post("/web/user/cancel/request", "api", api, "request_id", first.getInt("request_id") + "", "reason_text", "لازم نیست");

        Reports reports = launch(Reports.class);
        // Waiting for two children keeps the row lookups from running on a half-filled list.
        until(() -> reports.list.getChildCount() == 2);
        View row = row(reports.list, second.getString("code"));
        String text = rowText(row);
        assertTrue(text, text.contains("درخواست تایید شد") && text.contains("وانت بار") && text.contains("مبدا " + second.getInt("request_id")));
        assertNotNull(row(reports.list, first.getString("code")));

        row.findViewById(R.id.btnmap).performClick();
        Activity maps = follow(reports);
        GoogleMap map = map(maps);
        until(() -> map.getMarkers().size() == 2);
        // Marker 0 is the origin at 35.76 and marker 1 the destination at 35.76 + 0.05 = 35.81, as
        // order() built them; the camera centres on the origin.
        Marker origin = map.getMarkers().get(0), destination = map.getMarkers().get(1);
        assertEquals("مبدا", origin.getTitle());
        assertEquals(35.76, origin.getPosition().latitude, 1e-6);
        assertEquals("مقصد", destination.getTitle());
        assertEquals(35.81, destination.getPosition().latitude, 1e-6);
        assertEquals(35.76, map.getCameraTarget().latitude, 1e-6);

        // The cancelled order's orange strip, reused for the accepted order, takes the layout's own.
        View reused = row(reports.list, first.getString("code"));
        assertEquals(color(R.color.orange), strip(reused));
        // Calling getView with the accepted order's position and the reused view rebinds that view
        // in place; strip reads its statusbg colour before and after.
        reports.list.getAdapter().getView(reports.list.getPositionForView(row), reused, reports.list);
        assertEquals(color(R.color.grey_600), strip(reused));

        // An order without its destination's latitude opens an empty map with a notice.
        Activity blank = launch(MapsActivity.class, new Intent(G.context, MapsActivity.class)
                .putExtra("lat1", "35.7").putExtra("lng1", "51.4").putExtra("lat2", "").putExtra("lng2", "51.45"));
        // The notice is waited for rather than read at once, since it may appear after launch
        // returns.
        until(() -> "موقعیت مشخص نیست!".equals(toast()));
        assertEquals(0, map(blank).getMarkers().size());

        // Launched inside unreachable, the list gets no rows.
        assertEquals(0, unreachable(() -> launch(Reports.class)).list.getChildCount());
    }

    @Test
    public void detailShowsInfoAndPricesAndSharesAFinishedOrder() throws Exception {
        String api = user("09124000022");
        JSONObject open = order(api, false, 35.70), done = order(api, false, 35.73);
        driver("accept", done);
        driver("load", done);
        driver("deliver", done);
        // This order is delivered, paid and rated before any screen opens, and its detail later
        // shows btn_share; the open order keeps the button invisible.
        post("/web/user/request/payment", "api", api, "payment_type", "1", "request_id", done.getInt("request_id") + "");
        post("/web/user/rate/request", "api", api, "rate", "4", "rate_text", "خوب", "request_id", done.getInt("request_id") + "");

        Activity detail = open(open.getString("code"), 2);
        until(() -> ((ViewGroup) detail.findViewById(R.id.prices_container)).getChildCount() > 0);
        String text = rowText(detail.getWindow().getDecorView());
        assertTrue(text, text.contains(open.getString("code")) && text.contains("وانت بار") && text.contains("مبدا " + open.getInt("request_id")));
        assertTrue(text, text.contains("کرایه پایه وانت بار") && text.contains("مبلغ کل"));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_share).getVisibility());

        // Built with a controller instead of launch, so the same instance can be paused and
        // resumed later.
        ActivityController<ReportDetail> screen = Robolectric.buildActivity(ReportDetail.class, tap(done.getString("code"), 0)).setup();
        Activity finished = screen.get();
        until(() -> finished.findViewById(R.id.btn_share).getVisibility() == View.VISIBLE);
        ViewGroup info = finished.findViewById(R.id.item_container), prices = finished.findViewById(R.id.prices_container);
        // Row counts after the first load, to compare against after the reload.
        int infoRows = info.getChildCount(), priceRows = prices.getChildCount();
        finished.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(finished).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the server's share path for this order's code.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/web/share?code=" + done.getString("code")));

        // Back from the share sheet the page is loaded again, its rows replaced, not added to.
        screen.pause().resume();
        // The progress view returning to GONE marks the reload as done.
        until(() -> finished.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(infoRows, info.getChildCount());
        assertEquals(priceRows, prices.getChildCount());
    }

    @Test
    public void cancelNeedsAReason() throws Exception {
        String api = user("09124000023");
        JSONObject o = order(api, false, 35.70);
        Activity detail = open(o.getString("code"), 2);
        until(() -> detail.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);

        detail.findViewById(R.id.btn_cancel).performClick();
        Dialog dialog = dialog();
        // An empty reason is refused with a toast, and the dialog stays showing.
        dialog.findViewById(R.id.btnsubmit).performClick();
        assertEquals("لطفا دلیل رد درخواست را وارد کنید.", toast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edt_reason)).setText("آدرس اشتباه بود");
        // Run inside unreachable, this submit does not finish the detail screen, so the order is
        // still open for the second try.
        unreachable(() -> dialog.findViewById(R.id.btnsubmit).performClick());
        assertFalse(detail.isFinishing());

        detail.findViewById(R.id.btn_cancel).performClick();
        Dialog again = dialog();
        ((EditText) again.findViewById(R.id.edt_reason)).setText("آدرس اشتباه بود");
        // This time the cancel goes through: the detail screen finishes and the server's
        // request_info holds the reason.
        again.findViewById(R.id.btnsubmit).performClick();
        until(detail::isFinishing);
        assertEquals("درخواست شما لغو شد", toast());
        String info = detailOf(api, o).getJSONArray("request_info").toString();
        assertTrue(info, info.contains("آدرس اشتباه بود"));
    }

    @Test
    public void cashPaymentShowsTheAmountThenTheRatingIsSent() throws Exception {
        String api = user("09124000024");
        JSONObject o = delivered(api, 35.70);
        // pay returns once the result dialog with btn_ok is up. Its text gives the cash amount as
        // the bare total, without separators.
        Activity detail = pay(o, R.id.btn_cash);
        assertTrue(screenText().contains("کاربر گرامی مبلغ " + o.getInt("total") + " تومان به راننده بصورت نقدی پرداخت نمایید."));

        // Closing the amount dialog brings up the rating dialog.
        dialog().findViewById(R.id.btn_ok).performClick();
        Dialog rate = dialog();
        // The second star gives a rate of 2, which the server's info shows as 2 out of 5 next to
        // the comment.
        rate.findViewById(R.id.star2).performClick();
        ((EditText) rate.findViewById(R.id.edtcomment)).setText("راننده دیر رسید");
        rate.findViewById(R.id.btnsubmitrate).performClick();
        until(detail::isFinishing);
        assertEquals("امتیاز ثبت شد", toast());
        String info = detailOf(api, o).getJSONArray("request_info").toString();
        assertTrue(info, info.contains("2 از 5") && info.contains("راننده دیر رسید"));
    }

    @Test
    public void walletPaymentDeductsTheCredit() throws Exception {
        String api = user("09124000025");
        JSONObject o = delivered(api, 35.70);
        // The credit is the total plus 5000, so after the wallet pays the total, the balance from
        // wallet/status is exactly 5000.
        credit(api, o.getInt("total") + 5000);
        pay(o, R.id.btn_wallet);
        assertTrue(screenText().contains("کاربر گرامی مبلغ " + o.getInt("total") + " تومان از کیف پول شما کسر گردید."));
        assertEquals(5000, post("/web/wallet/status", "api", api).getJSONObject("data").getInt("balance"));
    }

    @Test
    public void walletShortShowsTheNoticeAndOpensWalletWithTheAmountInRial() throws Exception {
        String api = user("09124000026");
        JSONObject o = delivered(api, 35.70);
        credit(api, 12000);
        // Switches the server to rial with currency_type 1. The finally block puts back toman and
        // type 2 even if an assertion throws.
        post("/panel/settings", "currency", "ریال", "currency_type", "1");
        try {
            // Calls init again so the app stores rial and the new balance before the detail screen
            // opens.
            init(api);
            Activity detail = open(o.getString("code"), 2);
            until(() -> detail.findViewById(R.id.btn_payment).getVisibility() == View.VISIBLE);
            detail.findViewById(R.id.btn_payment).performClick();
            // A stored balance of 12000 shows as 120,000 in rial, which is ten times the amount.
            assertTrue(screenText(), screenText().contains("موجودی کیف پول شما : 120,000 ریال"));
            dialog().findViewById(R.id.btn_wallet).performClick();
            until(() -> screenText().contains("موجودی کیف پول شما کافی نیست"));
            dialog().findViewById(R.id.btn_charge).performClick();
            Intent wallet = shadowOf(detail).getNextStartedActivity();
            assertEquals(Wallet.class.getName(), wallet.getComponent().getClassName());
            // The shortfall is sent in rial as (total - 12000) * 10; for example, a total of 50000
            // gives 380000.
            assertEquals((o.getInt("total") - 12000) * 10 + "", wallet.getStringExtra("amount"));
        } finally {
            post("/panel/settings", "currency", "تومان", "currency_type", "2");
        }
    }

    @Test
    public void trackingShowsDriverMarkersAndPollsThenCallAndReceipt() throws Exception {
        String api = user("09124000027");
        JSONObject o = order(api, false, 35.70);
        String id = o.getInt("request_id") + "";
        // The driver accepts from a point just south of the origin, which becomes marker 0 at
        // 35.69.
        post("/driver/accept", "request_id", id, "driver", "1", "lat", "35.69", "lng", "51.39");

        Intent tracking = tap(o.getString("code"), 2);
        // Launched inside unreachable, the tracking screen leaves the plate field empty.
        Activity offline = unreachable(() -> launch(CurrentOrder.class, tracking));
        assertEquals("", ((TextView) offline.findViewById(R.id.txtpelak1)).getText().toString());

        Activity track = open(o.getString("code"), 2);
        GoogleMap map = map(track);
        // Three markers: the driver, the origin, and the destination at 35.70 + 0.05 = 35.75.
        until(() -> map.getMarkers().size() == 3);
        String text = screenText();
        assertTrue(text, text.contains("رهگیری سفارش شماره " + o.getString("code")) && text.contains("علی کریمی")
                && text.contains("درخواست تایید شد") && text.contains(money(o) + " تومان"));
        // The plate is split across two fields.
        assertEquals("678", ((TextView) track.findViewById(R.id.txtpelak1)).getText().toString());
        assertEquals("45", ((TextView) track.findViewById(R.id.txtpelak2)).getText().toString());
        assertEquals(35.69, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(35.70, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        assertEquals(35.75, map.getMarkers().get(2).getPosition().latitude, 1e-6);

        driver("load", o);
        post("/driver/position", "request_id", id, "lat", "35.71", "lng", "51.41");
        // After the position post, marker 0 moves to 35.71 while the count stays at 3, so the
        // markers are updated rather than added to. The status text changes once the load step is
        // done.
        until(() -> map.getMarkers().size() == 3 && map.getMarkers().get(0).getPosition().latitude == 35.71);
        assertTrue(screenText().contains("بارگیری انجام شد"));

        // The call button opens the dialer with the driver's number, and the receipt button opens
        // ReportDetail for the same request.
        track.findViewById(R.id.btncall).performClick();
        Intent call = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:09351112233", call.getDataString());
        track.findViewById(R.id.btn_receipt).performClick();
        Intent receipt = shadowOf(track).getNextStartedActivity();
        assertEquals(ReportDetail.class.getName(), receipt.getComponent().getClassName());
        assertEquals(id, receipt.getStringExtra("request_id"));

        driver("deliver", o);
        // After delivery the tracking screen finishes by itself, without any click.
        until(track::isFinishing);
    }

    // ------------------------------------------------------------------ what the tests share

    /** A logged-in user whose phone keeps what init returned, as Splash leaves it. */
    static String user(String mobile) throws Exception {
        // loggedIn comes first because init needs the api key it returns.
        String api = loggedIn(mobile);
        init(api);
        return api;
    }

    /**
     * Reads init and stores the currency, currency type and balance on the application. credit and
     * the rial test call it again to refresh these values.
     */
    static void init(String api) throws Exception {
        JSONObject data = post("/web/user/init", "api", api).getJSONObject("data");
        Context app = RuntimeEnvironment.getApplication();
        User.setCurrency(data.getString("currency"), app);
        User.setCurrencyType(data.getInt("currency_type"), app);
        User.setBalance(data.getInt("balance"), app);
    }

    /** An order sent as Factor and SubmitOrder send it; the reply with its code, id and total. */
    static JSONObject order(String api, boolean reserve, double lat) throws Exception {
        // Asks for a factor for vehicle 1 with the destination 0.05 north and 0.05 east of the
        // origin. The reply carries request_id and total_price.
        JSONObject factor = post("/web/user/request/factor", "api", api, "vehicle_id", "1", "lat1", lat + "",
                "lng1", "51.4", "lat2", (lat + 0.05) + "", "lng2", "51.45").getJSONObject("data");
        String id = factor.getInt("request_id") + "";
        // Sends the request with origin and destination strings built from its id, so list rows
        // can be matched by text. The reply gets a total key copied from the factor.
        return post("/web/user/send/request", "api", api, "request_id", id, "origin", "مبدا " + id,
                "destination", "مقصد " + id, "is_reserve", reserve ? "1" : "0", "date_to_send", "1403/05/01",
                "payment_by", "1").getJSONObject("data").put("total", factor.getInt("total_price"));
    }

    /**
     * Posts one driver step for the order: "accept", "load" or "deliver".
     */
    static void driver(String action, JSONObject order) throws Exception {
        post("/driver/" + action, "request_id", order.getInt("request_id") + "");
    }

    static JSONObject delivered(String api, double lat) throws Exception {
        // The three steps run in this order, which leaves the order ready to be paid.
        JSONObject o = order(api, false, lat);
        driver("accept", o);
        driver("load", o);
        driver("deliver", o);
        return o;
    }

    /** The gateway's paid result for a charge, and the balance as the app reads it again. */
    static void credit(String api, int amount) throws Exception {
        // Posts a paid gateway result for this amount, then calls init so the app holds the new
        // balance.
        post("/gateway/callback", "api", api, "amount", amount + "");
        init(api);
    }

    static JSONObject detailOf(String api, JSONObject order) throws Exception {
        return post("/web/invoice/detail", "api", api, "request_id", order.getInt("request_id") + "").getJSONObject("data");
    }

    static String money(JSONObject order) throws Exception {
        // Formats the total with comma grouping in the US locale, so 45000 gives "45,000", the
        // form the list and tracking screens show.
        return String.format(Locale.US, "%,d", order.getInt("total"));
    }

    /** Opens the order's detail from its row and pays it the given way; returns the detail. */
    static Activity pay(JSONObject order, int way) throws Exception {
        // Tab 2 is the tab these tests open orders from. The payment button is waited for because
        // it appears only once the detail has loaded.
        Activity detail = open(order.getString("code"), 2);
        until(() -> detail.findViewById(R.id.btn_payment).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btn_payment).performClick();
        dialog().findViewById(way).performClick();
        // Waits until the showing dialog is the result dialog, which holds btn_ok, rather than the
        // choice dialog.
        until(() -> dialog() != null && dialog().findViewById(R.id.btn_ok) != null);
        return detail;
    }

    /** Opens Reports2, picks the tab, taps the order's row and opens the screen it starts. */
    static Activity open(String code, int tab) throws Exception {
        Intent intent = tap(code, tab);
        // Resolves the started class from the intent's component and launches it with the same
        // intent, so request_id comes along.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Opens Reports2, picks the tab and taps the order's row; returns the screen it starts. */
    static Intent tap(String code, int tab) {
        Reports2 reports = launch(Reports2.class);
        // tabs stays null until Reports2 builds it. The first child of the tab strip holds one
        // view per tab.
        until(() -> reports.tabs != null);
        ((ViewGroup) reports.tabs.getChildAt(0)).getChildAt(tab).performClick();
        row(reports, code).performClick();
        return next(reports);
    }

    /** The row of the order with this code in any of Reports2's tabs, once it is shown. */
    static View row(Reports2 reports, String code) {
        // The one-element array lets the lambda pass back the row it finds.
        View[] found = new View[1];
        until(() -> {
            for (Fragment f : reports.getSupportFragmentManager().getFragments())
                if (f.getView() != null && (found[0] = row((ListView) f.getView().findViewById(R.id.list), code)) != null)
                    return true;
            return false;
        });
        return found[0];
    }

    static View row(ListView list, String code) {
        // Only rows attached as children are searched, so an order scrolled out of view is not
        // found. Returns null when no row matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (rowText(list.getChildAt(i)).contains(code)) return list.getChildAt(i);
        return null;
    }

    static String rowText(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        return text.toString();
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    static int strip(View row) {
        // The cast means the statusbg background must be a plain colour drawable.
        return ((ColorDrawable) row.findViewById(R.id.statusbg).getBackground()).getColor();
    }

    static GoogleMap map(Activity screen) {
        // Uses the same one-element holder, because getMapAsync hands the map to its callback
        // later and until waits for it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        return map[0];
    }
}

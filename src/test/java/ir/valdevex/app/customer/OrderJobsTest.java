/*
 * Drives the order flow screen by screen under Robolectric: the vehicle grid or the fixed-type
 * screen, then RequestDetail with its load, insurance, packing, worker and valuables dialogs, then
 * the Factor quote, then the submitted order. Each static helper builds on the one before it:
 * handedOver seeds currency and both ends of the trip, vehicles launches the grid, options taps a
 * cell and waits for the load dialog, chooseLoad picks a row, and quote moves on to Factor. The
 * tests check what each screen leaves behind, both in its views and in G's fields, which later
 * screens and OrderRulesTest read.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import ir.valdevex.app.customer.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 15 to 19: the vehicle, the order's options, the quote and the submitted order. */
public class OrderJobsTest extends AppTest {

    /**
     * A logged-in user whose map has handed over the order as MainActivity leaves it (both ends,
     * their addresses, floors and walks; currency as init stores it), then the vehicle grid.
     */
    static VehicleType vehicles(String mobile) throws Exception {
        // handedOver runs before the launch so that the grid opens with the currency and both ends
        // of the trip already set.
        handedOver(mobile);
        VehicleType screen = launch(VehicleType.class);
        RecyclerView grid = screen.findViewById(R.id.recycle);
        // The tests rely on these five cells: cell 4 is the inactive one and cell 2 sets code "3",
        // as the first test shows.
        until(() -> grid.getChildCount() == 5);
        return screen;
    }

    /**
     * Fetches init with the new api key and stores its currency and currency type on the
     * application. It then fills G with fixed coordinates, addresses, floors and walk distances
     * for the origin and the destination. Later assertions compare against these values; for
     * example, the submitted order's origin on the server equals sourceAddress.
     */
    static void handedOver(String mobile) throws Exception {
        String api = loggedIn(mobile);
        Application app = RuntimeEnvironment.getApplication();
        JSONObject init = post("/web/user/init", "api", api).getJSONObject("data");
        User.setCurrency(init.getString("currency"), app);
        User.setCurrencyType(init.getInt("currency_type"), app);
        G.origin = new LatLng(35.7009, 51.3912);
        G.destination = new LatLng(35.7575, 51.4098);
        G.sourceAddress = "خیابان آزادی طبقه 2 واحد 5";
        G.sourceFloor = "2";
        G.sourceWalkDistance = "15";
        G.destinationAddress = "خیابان ولیعصر طبقه 3 واحد 1";
        G.destinationFloor = "3";
        G.destinationWalkDistance = "30";
    }

    /** Taps a vehicle of the grid and opens RequestDetail, which asks for the load type at once. */
    static RequestDetail options(VehicleType screen, int cell) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycle)).getChildAt(cell).findViewById(R.id.vehicleImg).performClick();
        // The click starts RequestDetail from the grid screen, so follow is given that screen; the
        // cast expects RequestDetail to be the screen started.
        RequestDetail detail = (RequestDetail) follow(screen);
        // The load-type dialog opens on its own, so callers can use dialog() as soon as this
        // returns.
        until(() -> dialog() != null);
        return detail;
    }

    /**
     * Needs the load-type dialog to be showing with itemContainer and btnsubmit. Choosing row 1
     * shows its label in txtLoadType and sets loadTypeId to "2", as orderOptionsGoIntoTheOrder
     * checks.
     */
    static void chooseLoad(int row) {
        Dialog dialog = dialog();
        ((ViewGroup) dialog.findViewById(R.id.itemContainer)).getChildAt(row).performClick();
        // If no row is selected, submitting leaves the dialog open and shows a toast, as
        // orderOptionsGoIntoTheOrder shows.
        dialog.findViewById(R.id.btnsubmit).performClick();
    }

    /**
     * A load type must already be chosen before btn_next is pressed to go from RequestDetail to
     * Factor.
     */
    static Factor quote(RequestDetail detail) throws Exception {
        detail.findViewById(R.id.btn_next).performClick();
        Factor factor = (Factor) follow(detail);
        // The page view turning visible marks the quote as loaded; prices_container and txt_total
        // are read only after that.
        until(() -> factor.findViewById(R.id.page).getVisibility() == View.VISIBLE);
        return factor;
    }

    /** A finger's tap on the middle of the view (the material switch toggles on touch). */
    static void tap(View view) {
        // Both events share the down time t, and the up event is stamped 100 ms later.
        long t = SystemClock.uptimeMillis();
        // The centre in the view's own coordinates, so a 200 by 48 view is touched at (100, 24).
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Meta state 0 means no modifier keys. A down and an up at the same point read as a tap,
        // not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses the counter's button (0 '-', 2 '+') on a row of a count dialog. */
    static void count(Dialog dialog, int container, int row, int button) {
        // container picks which list of rows the dialog holds: layContainer for packing,
        // itemContainer for valuables. Each press changes that row's count by one.
        ViewGroup rows = dialog.findViewById(container);
        ((ViewGroup) rows.getChildAt(row).findViewById(R.id.ELGCounter)).getChildAt(button).performClick();
    }

    /**
     * Cell 4 only shows a toast and starts nothing. The banner sends an ACTION_VIEW intent for the
     * server's offers page. Cell 2 sets vehicle code "3" and opens RequestDetail.
     */
    @Test
    public void vehicleGridOpensOptionsAndTheBannerLink() throws Exception {
        VehicleType screen = vehicles("09123000015");
        RecyclerView grid = screen.findViewById(R.id.recycle);

        grid.getChildAt(4).findViewById(R.id.vehicleImg).performClick();
        assertEquals("در حال حاظر این سرویس غیرفعال می باشد.", toast());
        // next returns null here, so the inactive cell started no screen.
        assertNull(next(screen));

        screen.findViewById(R.id.imgBoard).performClick();
        Intent banner = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertEquals(SERVER + "/offers", banner.getDataString());

        grid.getChildAt(2).findViewById(R.id.vehicleImg).performClick();
        assertEquals("3", G.typecar);
        assertEquals(RequestDetail.class.getName(), next(screen).getComponent().getClassName());
    }

    /**
     * Each of the four buttons sets its code and starts RequestDetail. The codes do not follow the
     * button order: the third button gives "4" and the fourth gives "3".
     */
    @Test
    public void fourFixedVehicleTypesEachSetTheirCode() throws Exception {
        handedOver("09123000016");
        VehicleType.me = null; // this process has not opened the vehicle grid
        SelectCarType screen = launch(SelectCarType.class);
        int[] buttons = {R.id.btnvanet, R.id.btnneysan, R.id.btnkamiunet, R.id.btnmotor};
        String[] codes = {"1", "2", "4", "3"};
        for (int i = 0; i < buttons.length; i++) {
            ViewGroup button = screen.findViewById(buttons[i]);
            button.performClick();
            assertEquals(codes[i], G.typecar);
            String label = ((TextView) button.getChildAt(0)).getText().toString();
            // The button's label is the start of the name findcartype returns for the stored code,
            // which ties the label to the code.
            assertTrue(label, G.findcartype(G.typecar).startsWith(label));
            // getNextStartedActivity removes the intent it returns, so each loop round sees only
            // the screen started by its own click.
            assertEquals(RequestDetail.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        // An order begun here is submitted too.
        screen.findViewById(R.id.btnvanet).performClick();
        // From here the order runs as in the grid flow, without VehicleType open.
        RequestDetail detail = (RequestDetail) follow(screen);
        until(() -> dialog() != null);
        chooseLoad(0);
        Factor factor = quote(detail);
        factor.findViewById(R.id.btn_submit).performClick();
        Activity submit = follow(factor);
        until(() -> submit.findViewById(R.id.page).getVisibility() == View.VISIBLE);
        // Submitting finishes every screen of the flow, including this entry screen.
        assertTrue(screen.isFinishing() && detail.isFinishing() && factor.isFinishing());
    }

    /**
     * Sets each option through its dialog, then checks the values RequestDetail leaves in G once
     * btn_next is pressed.
     */
    @Test
    public void orderOptionsGoIntoTheOrder() throws Exception {
        VehicleType vehicles = vehicles("09123000017");
        // Without the server's options there is no load type to choose, and no dialog to stick.
        RequestDetail failed = unreachable(() -> launch(RequestDetail.class));
        // On this failed screen the load-type row only shows a toast and opens no dialog.
        failed.findViewById(R.id.layLoadType).performClick();
        assertEquals("موردی برای انتخاب موجود نیست", toast());
        assertNull(dialog());

        RequestDetail detail = options(vehicles, 1);
        Dialog load = dialog();
        // Submitting before a row is chosen is refused, and the dialog stays up.
        load.findViewById(R.id.btnsubmit).performClick();
        assertEquals("لطفا نوع بار را مشخص کنید", toast());
        assertTrue(load.isShowing());
        chooseLoad(1);
        assertEquals("لوازم اداری", ((TextView) detail.findViewById(R.id.txtLoadType)).getText().toString());

        // Uses tap instead of performClick because the switch reacts to touch; turning insurance
        // on opens its dialog.
        tap(detail.findViewById(R.id.swbime));
        Dialog insurance = dialog();
        EditText cost = insurance.findViewById(R.id.edtcost);
        // The cost field adds thousands separators as it is filled, so 2500000 shows as 2,500,000,
        // while G.insurance_cost keeps the bare digits.
        cost.setText("2500000");
        assertEquals("2,500,000", cost.getText().toString());
        ((EditText) insurance.findViewById(R.id.edtweight)).setText("300");
        insurance.findViewById(R.id.btnsubmit).performClick();

        detail.findViewById(R.id.layPacking).performClick();
        Dialog packing = dialog();
        // Row 0 pressed '+' twice and row 2 once give "1,2#3,1". Each entry is the row's id, here
        // the row index plus one, then its count, and entries are joined by '#'.
        count(packing, R.id.layContainer, 0, 2);
        count(packing, R.id.layContainer, 0, 2);
        count(packing, R.id.layContainer, 2, 2);
        packing.findViewById(R.id.btnsubmit).performClick();

        // The worker count typed here becomes labur_count, and needlabur is set to "1".
        detail.findViewById(R.id.layWorker).performClick();
        Dialog workers = dialog();
        ((EditText) workers.findViewById(R.id.edtlabur)).setText("2");
        workers.findViewById(R.id.btnsubmit).performClick();

        detail.findViewById(R.id.layValuableItems).performClick();
        Dialog valuables = dialog();
        // Row 0 and row 3 pressed once each give "1,1#4,1".
        count(valuables, R.id.itemContainer, 0, 2);
        count(valuables, R.id.itemContainer, 3, 2);
        valuables.findViewById(R.id.btnsubmit).performClick();

        ((EditText) detail.findViewById(R.id.edtdescription)).setText("با احتیاط حمل شود");
        detail.findViewById(R.id.btn_next).performClick();

        // G is checked only after btn_next has opened Factor, against the values entered above.
        assertEquals(Factor.class.getName(), next(detail).getComponent().getClassName());
        assertEquals("2", G.typecar);
        assertEquals("2", G.loadTypeId);
        // Flag 1 means insurance was switched on; the cost is stored without commas.
        assertEquals("1|2500000|300", G.insurance + "|" + G.insurance_cost + "|" + G.insurance_weight);
        assertEquals("1|1,2#3,1", G.packing + "|" + G.packingTypeId);
        assertEquals("1|2", G.needlabur + "|" + G.labur_count);
        assertEquals("1,1#4,1", G.valuableItemList);
        assertEquals("با احتیاط حمل شود", G.description);
    }

    /**
     * Adds up the price rows and checks the total line. Then it shows that a reserved order needs
     * a date, and that paying by wallet with a reserve date reaches SubmitOrder.
     */
    @Test
    public void quoteShowsPricesAndTotalThenReservesByWallet() throws Exception {
        RequestDetail detail = options(vehicles("09123000018"), 1);
        chooseLoad(0);
        Factor factor = quote(detail);

        ViewGroup rows = factor.findViewById(R.id.prices_container);
        long sum = 0;
        StringBuilder names = new StringBuilder();
        // Only the even-numbered children are price rows; each row holds the amount first and its
        // name second.
        for (int i = 0; i < rows.getChildCount(); i += 2) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Strips every non-digit, so an amount shown as "120,000" plus the currency word
            // becomes 120000 and the rows can be added.
            sum += Long.parseLong(((TextView) row.getChildAt(0)).getText().toString().replaceAll("[^0-9]", ""));
            names.append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        assertTrue(names.toString(), names.toString().startsWith("کرایه پایه نیسان بار\nکرایه مسافت"));
        // The total is the row sum, formatted by txtComma and followed by the currency word.
        assertEquals(G.txtComma(sum + "") + " تومان", ((TextView) factor.findViewById(R.id.txt_total)).getText().toString());
        // Factor already holds a request id from the server by the time its page shows.
        assertTrue(G.request_id > 0);

        EditText date = factor.findViewById(R.id.edt_date);
        // The date field stays disabled until the reserve box is ticked.
        assertFalse(date.isEnabled());
        factor.findViewById(R.id.rb_wallet).performClick();
        factor.findViewById(R.id.chk_reserve).performClick();
        assertTrue(date.isEnabled());
        date.setText("");
        factor.findViewById(R.id.btn_submit).performClick();
        assertEquals("لطفا تاریخ ارسال را وارد کنید!", toast());
        // An empty date blocks the submit with a toast, and no screen starts.
        assertNull(next(factor));

        date.setText("1405/10/02");
        factor.findViewById(R.id.btn_submit).performClick();
        assertEquals(SubmitOrder.class.getName(), next(factor).getComponent().getClassName());
        // Wallet payment is stored as paymentBy 2, and the ticked reserve box as isReserve 1.
        assertEquals("2|1|1405/10/02", G.paymentBy + "|" + G.isReserve + "|" + G.dateToSend);
    }

    /**
     * Takes an order from the map all the way to SubmitOrder, then reads the first invoice back
     * from the server. It checks the tracking-code line against that invoice, then opens the
     * reports screen.
     */
    @Test
    public void submittedOrderShowsItsTrackingCodeAndOpensTheOrders() throws Exception {
        loggedIn("09123000019"); // the map is open for a logged-in user, as the order starts there
        // MainActivity is opened first so the test can check that submitting finishes it along
        // with the rest of the flow.
        MainActivity map = launch(MainActivity.class);
        VehicleType vehicles = vehicles("09123000019");
        RequestDetail detail = options(vehicles, 0);
        // Row 4 of the load dialog; choosing any row lets btn_next go on.
        chooseLoad(4);
        Factor factor = quote(detail);
        factor.findViewById(R.id.btn_submit).performClick();
        Activity submit = follow(factor);
        until(() -> submit.findViewById(R.id.page).getVisibility() == View.VISIBLE);

        // The test takes the first entry of the invoice result as the order just submitted.
        JSONObject order = post("/web/user/invoice", "api", G.getApi(submit)).getJSONObject("data")
                .getJSONArray("result").getJSONObject(0);
        // The origin stored on the server is the sourceAddress that handedOver set.
        assertEquals("خیابان آزادی طبقه 2 واحد 5", order.getString("origin"));
        assertEquals("کد سفارش شما " + order.getString("tracking_code")
                        + " می‌باشد. از طریق بخش گزارش درخواست ها وضعیت سفارش را بررسی کنید.",
                ((TextView) submit.findViewById(R.id.txtrequestid)).getText().toString());
        assertEquals("درخواست شما با موفقیت ثبت شد", ((TextView) submit.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(map.isFinishing() && vehicles.isFinishing() && detail.isFinishing() && factor.isFinishing());

        // The reports button opens Reports2 and finishes SubmitOrder.
        submit.findViewById(R.id.btn_reports).performClick();
        assertEquals(Reports2.class.getName(), next(submit).getComponent().getClassName());
        assertTrue(submit.isFinishing());
    }
}

/*
 * Exercises MainActivity, the map screen, and what it leads to: Search, FavAddress, VehicleType,
 * Setting, Neshan and the Firebase service's broadcasts. Most tests log a user in, build the map
 * with an ActivityController kept in a field, and switch screens with away and back, which pause
 * the map before the next screen opens and resume it on return. The map's focal point is the spot
 * under the pin; the addresses looked up for it are awaited with until. Statics in G, MainActivity
 * and Splash carry state between screens and across tests.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ir.valdevex.app.customer.util.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.neshan.core.LngLat;
import org.neshan.ui.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MapJobsTest extends AppTest {
    /**
     * Addresses the server's reverse lookup returns: the first for the map's starting centre, the
     * second for the point at 35.7575, 51.4097 used by several tests.
     */
    static final String MILAD = "تهران، بزرگراه شیخ فضل‌الله نوری، برج میلاد";
    static final String VANAK = "تهران، خیابان ولیعصر، میدان ونک";

    /**
     * Set by openMap and used by away and back; the Splash test sets it to null because that map
     * was not built here.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void noHandoffLeft() {
        // These statics outlive any one activity, so a value left by an earlier test could reach
        // the next map; each test starts them at null.
        G.mapshowloc = null;
        G.maptextviewloc = null;
        MainActivity.myLoc = null;
    }

    /** The map as init leaves it for a logged-in user. */
    MainActivity openMap(String mobile) throws Exception {
        loggedIn(mobile);
        // The session is stored before the map is built, so its startup requests run as that user;
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens the screen the map started, lets the person act on it, then returns to the map. */
    Activity away(MainActivity main) throws Exception {
        // Pausing before the next screen opens lets back's resume run the map's resume step,
        // where, as the tests after back show, a place picked on the other screen is applied.
        controller.pause();
        return follow(main);
    }

    void back() {
        controller.resume();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static MapView map(Activity screen) {
        return screen.findViewById(R.id.map);
    }

    /** The person drags the map so that this point is under the pin. */
    static void pan(Activity screen, double lat, double lng) {
        // LngLat takes longitude first; a zero duration moves the map at once, after which the map
        // looks up the new centre's address.
        map(screen).setFocalPointPosition(new LngLat(lng, lat), 0);
    }

    static void assertCentre(Activity screen, double lat, double lng) {
        LngLat at = map(screen).getFocalPointPosition();
        assertEquals(lat, at.getY(), 1e-6);
        assertEquals(lng, at.getX(), 1e-6);
    }

    /** Fills the origin or destination dialog that btnsetpin opens, and submits it. */
    static void stage(MainActivity main, int addressId, String address, String floor, String unit, int progress) {
        main.findViewById(R.id.btnsetpin).performClick();
        // btnsetpin opens the dialog of the current stage; the caller passes that stage's address
        // box id.
        Dialog d = dialog();
        ((EditText) d.findViewById(addressId)).setText(address);
        ((EditText) d.findViewById(R.id.edtFloor)).setText(floor);
        ((EditText) d.findViewById(R.id.edtUnit)).setText(unit);
        // A negative progress leaves the bar as the dialog set it, to test the untouched default.
        if (progress >= 0) ((SeekBar) d.findViewById(R.id.distanceSeekbar)).setProgress(progress);
        d.findViewById(R.id.btnsubmit).performClick();
    }

    static String order(String api, String reserve) throws Exception {
        // Prices a fixed trip, then sends it under the returned request id; reserve goes out as
        // is_reserve, and the id is returned as text.
        int id = post("/web/user/request/factor", "api", api, "vehicle_id", "2", "lat1", "35.7575", "lng1", "51.4097",
                "lat2", "35.7009", "lng2", "51.3911").getJSONObject("data").getInt("request_id");
        post("/web/user/send/request", "api", api, "request_id", "" + id, "origin", "ونک", "destination", "انقلاب",
                "is_reserve", reserve, "date_to_send", "1403/05/01", "payment_by", "1");
        return "" + id;
    }

    @Test
    public void mapShowsUserWalletOrdersAndTheAddressUnderItsCentre() throws Exception {
        String api = loggedIn("09122020008");
        order(api, "0");
        order(api, "1");
        // Credits 50000 to the wallet through the gateway callback; the map shows it with a
        // thousands separator as 50,000.
        post("/gateway/callback", "api", api, "amount", "50000");

        MainActivity main = openMap("09122020008");
        assertEquals("سارا رضایی", text(main, R.id.txtfullname));
        assertEquals("09122020008", text(main, R.id.txtphone));
        until(() -> text(main, R.id.txt_balance).equals("50,000"));
        until(() -> "2".equals(text(main, R.id.txt_badge)) && "2".equals(text(main, R.id.txt_badge2)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_badge).getVisibility());
        until(() -> text(main, R.id.txtsearchorigin).equals(MILAD));
        long threads = volleyThreads();

        pan(main, 35.7575, 51.4097);
        until(() -> text(main, R.id.txtsearchorigin).equals(VANAK));
        // Away from any known place, the route name stands in for the address.
        pan(main, 35.7630, 51.4097);
        until(() -> text(main, R.id.txtsearchorigin).equals("خیابان ولیعصر"));
        // Each lookup goes on the one queue; none starts threads of its own.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void searchedPlaceMovesTheMapAndFillsTheField() throws Exception {
        MainActivity main = openMap("09122020009");
        main.findViewById(R.id.btnsearchorigin).performClick();
        Search search = (Search) away(main);
        EditText term = search.findViewById(R.id.edtsearch);
        ListView list = search.findViewById(R.id.list);
        long threads = volleyThreads();
        // Typing alone starts the search; results arrive from the server and fill the list
        // asynchronously.
        term.setText("میدان ولیعصر");
        until(() -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Nearest to Tehran's centre first.
        assertEquals("میدان ونک", ((TextView) list.getChildAt(1).findViewById(R.id.txtname)).getText().toString());
        // A search that finds nothing empties the list on screen.
        term.setText("کتابخانه");
        until(() -> list.getChildCount() == 0);
        term.setText("میدان ولیعصر");
        until(() -> list.getChildCount() == 2);
        // getView builds a row straight from the adapter, so its button can be clicked without the
        // list laying it out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("میدان ولیعصر", ((TextView) row.findViewById(R.id.txtname)).getText().toString());
        assertEquals(threads, volleyThreads());

        // Picking a row finishes Search; on resume the field shows the picked name at once, and
        // the lookup for the new centre later replaces it with the full address.
        row.findViewById(R.id.btnaddress).performClick();
        assertTrue(search.isFinishing());
        back();
        assertEquals("میدان ولیعصر", text(main, R.id.txtsearchorigin));
        assertCentre(main, 35.7105, 51.4071);
        until(() -> text(main, R.id.txtsearchorigin).equals("تهران، تقاطع ولیعصر و انقلاب، میدان ولیعصر"));
    }

    @Test
    public void myLocationButtonCentresOnTheFixOrOpensLocationSettings() throws Exception {
        MainActivity main = openMap("09122020010");
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Location and GPS are switched on before settle, so the map has registered for updates by
        // the time the button is pressed.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        settle();

        main.findViewById(R.id.btn_my_loc).performClick();
        // With no fix received yet, the button only shows a toast, and it does so synchronously.
        assertEquals("موقعیت مشخص نیست!", toast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.8040);
        fix.setLongitude(51.4336);
        fix.setAccuracy(5);
        // The fix carries accuracy, wall time and elapsed realtime, the fields of a current
        // reading; one step lets the map handle it before the button is pressed.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        step();
        main.findViewById(R.id.btn_my_loc).performClick();
        assertCentre(main, 35.8040, 51.4336);
        assertEquals(1, main.userMarkerLayer.getAll().size());

        // With GPS now off, the button asks in a dialog to open the location settings; its
        // positive button starts the system's settings screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.btn_my_loc).performClick();
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) dialog();
        assertTrue(screenText().contains("جی پی اس دستگاه شما غیرفعال است!"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(main).getAction());

        // Closing the map ends its location updates.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mapCentreIsSavedAsFavouriteOnceTitleAndAddressAreGiven() throws Exception {
        MainActivity main = openMap("09122020011");
        pan(main, 35.7575, 51.4097);
        until(() -> text(main, R.id.txtsearchorigin).equals(VANAK));

        main.findViewById(R.id.btn_addfav1).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.edtaddress)).setText("خیابان ونک، پلاک ۱۲");
        d.findViewById(R.id.btnsubmit).performClick();
        // A title is needed as well: without it the toast is shown and the dialog stays open for
        // correction.
        assertEquals("لطفا مقادیر را به درستی وارد کنید.", toast());
        assertTrue(d.isShowing());

        ((EditText) d.findViewById(R.id.edttitle)).setText("محل کار");
        // The dialog closes as soon as it is submitted; the server's confirmation appears later,
        // and the saved coordinates are the map centre set by pan.
        d.findViewById(R.id.btnsubmit).performClick();
        assertFalse(d.isShowing());
        until(() -> screenText().contains("آدرس شما با موفقیت ثبت شد!"));
        JSONArray saved = post("/web/user/get/address", "api", G.getApi(main)).getJSONObject("data").getJSONArray("result");
        assertEquals(1, saved.length());
        assertEquals("محل کار", saved.getJSONObject(0).getString("title"));
        assertEquals("خیابان ونک، پلاک ۱۲", saved.getJSONObject(0).getString("address"));
        assertEquals(35.7575, saved.getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(51.4097, saved.getJSONObject(0).getDouble("lng"), 1e-6);
    }

    @Test
    public void favouriteIsPickedToMoveTheMapOrDeletedAfterConfirming() throws Exception {
        String api = loggedIn("09122020012");
        // Two favourites are saved straight on the server; the list shows them in save order,
        // which the deletion at index 1 below relies on.
        post("/web/user/save/address", "api", api, "title", "خانه", "address", "تجریش", "lat", "35.804", "lng", "51.4336");
        post("/web/user/save/address", "api", api, "title", "انبار", "address", "راه‌آهن", "lat", "35.6603", "lng", "51.3985");
        MainActivity main = openMap("09122020012");
        main.findViewById(R.id.btnsearchorigin).performClick();
        away(main).finish(); // a search left without a pick
        back();
        main.findViewById(R.id.btn_fav).performClick();
        FavAddress fav = (FavAddress) away(main);
        ListView list = fav.findViewById(R.id.list);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.getAdapter().getView(1, null, list).findViewById(R.id.btndelete).performClick();
        // Delete asks first; only the positive button removes the entry on the server and from the
        // list.
        android.app.AlertDialog confirm = (android.app.AlertDialog) dialog();
        assertTrue(screenText().contains("آیا مایلید آدرس را حذف کنید؟"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, post("/web/user/get/address", "api", api).getJSONObject("data").getJSONArray("result").length());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("خانه", ((TextView) row.findViewById(R.id.txttitle)).getText().toString());
        // Picking a favourite finishes FavAddress and moves the map to its coordinates, as a
        // Search pick does.
        row.findViewById(R.id.btnaddress).performClick();
        assertTrue(fav.isFinishing());
        back();
        assertEquals("تجریش", text(main, R.id.txtsearchorigin));
        assertCentre(main, 35.804, 51.4336);
        until(() -> text(main, R.id.txtsearchorigin).equals("تهران، شمیران، میدان تجریش"));
    }

    @Test
    public void originSetsMarkerAndDestinationStageAndBackReturns() throws Exception {
        MainActivity main = openMap("09122020013");
        pan(main, 35.7575, 51.4097);
        step();
        // The walking distance kept is progress plus 10: 25 gives 35 here, and 40 gives 50 for the
        // destination.
        stage(main, R.id.edtOriginAddress, "A", "3", "5", 25);

        // The stored address joins the typed address with labelled floor and unit.
        assertEquals("A طبقه 3 واحد 5", G.sourceAddress);
        assertEquals("3", G.sourceFloor);
        assertEquals("35", G.sourceWalkDistance);
        assertEquals(1, main.markerLayer.getAll().size());
        assertEquals(35.7575, main.markerLayer.getAll().get(0).getPosition().getY(), 1e-6);
        assertEquals("تایید مقصد", text(main, R.id.txtbtnsetpin));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnsearchdestination).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_addfav1).getVisibility());
        // Entering the destination stage moves the centre 0.005 degrees north, from 35.7575 to
        // 35.7625, at the same longitude.
        assertCentre(main, 35.7625, 51.4097);

        // btn_back undoes the stage: the label reverts, the marker goes, the centre returns to the
        // origin and MainActivity.startloc is cleared.
        main.findViewById(R.id.btn_back).performClick();
        assertEquals("تایید مبدا", text(main, R.id.txtbtnsetpin));
        assertEquals(0, main.markerLayer.getAll().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_addfav1).getVisibility());
        assertTrue(main.findViewById(R.id.btnsearchdestination).getVisibility() != View.VISIBLE);
        assertCentre(main, 35.7575, 51.4097);
        assertEquals(null, MainActivity.startloc);
    }

    @Test
    public void destinationLeadsToTheVehicleChoice() throws Exception {
        MainActivity main = openMap("09122020014");
        pan(main, 35.7575, 51.4097);
        until(() -> text(main, R.id.txtsearchorigin).equals(VANAK));
        stage(main, R.id.edtOriginAddress, "A", "3", "5", 25);

        pan(main, 35.7009, 51.3911);
        until(() -> text(main, R.id.txtsearchdestination).equals("تهران، خیابان انقلاب، میدان انقلاب"));
        // Panning in the destination stage updates only the destination field; the origin field
        // keeps its address.
        assertEquals(VANAK, text(main, R.id.txtsearchorigin));
        stage(main, R.id.edtDestinationAddress, "B", "2", "7", 40);

        // Confirming the destination starts VehicleType with both ends in G: the panned
        // coordinates, the address text and the walking distance.
        Intent vehicles = next(main);
        assertNotNull(vehicles);
        assertEquals(VehicleType.class.getName(), vehicles.getComponent().getClassName());
        assertEquals(35.7575, G.origin.latitude, 1e-6);
        assertEquals(51.4097, G.origin.longitude, 1e-6);
        assertEquals(35.7009, G.destination.latitude, 1e-6);
        assertEquals(51.3911, G.destination.longitude, 1e-6);
        assertEquals("B طبقه 2 واحد 7", G.destinationAddress);
        assertEquals("2", G.destinationFloor);
        assertEquals("50", G.destinationWalkDistance);
        assertEquals(VehicleType.class, follow(main).getClass());

        // Back from the vehicle choice by either path, the destination can be saved again.
        main.onBackPressed();
        // onBackPressed left the map in the origin stage, so the origin is confirmed again and
        // btn_addfav2 for the destination appears.
        stage(main, R.id.edtOriginAddress, "A", "3", "5", 25);
        assertTrue(main.findViewById(R.id.btn_addfav2).isShown());
        stage(main, R.id.edtDestinationAddress, "B", "2", "7", 40);
        main.findViewById(R.id.btn_back).performClick();
        stage(main, R.id.edtOriginAddress, "A", "3", "5", 25);
        assertTrue(main.findViewById(R.id.btn_addfav2).isShown());
    }

    @Test
    public void walkingDistanceAndAddressTextOfBothEnds() throws Exception {
        MainActivity main = openMap("09122020050");
        // An untouched bar leaves the distance at 0; a blank address keeps the placeholder and
        // drops the unit.
        stage(main, R.id.edtOriginAddress, "  ", "3", "5", -1);
        assertEquals("ثبت نشده -  طبقه 3", G.sourceAddress);
        // An untouched bar gives 0, yet moving the bar to 0 below gives 10: the plus-10 value is
        // set only once the bar changes.
        assertEquals("0", G.sourceWalkDistance);

        main.findViewById(R.id.btnsetpin).performClick();
        Dialog d = dialog();
        SeekBar bar = d.findViewById(R.id.distanceSeekbar);
        bar.setProgress(120);
        // SeekBar caps progress at its maximum, so 120 shows the top value of 100, which under the
        // plus-10 rule puts the maximum at 90.
        assertEquals("100 متر ", text(d, R.id.txtDistance));
        bar.setProgress(0);
        assertEquals("10 متر ", text(d, R.id.txtDistance));
        ((EditText) d.findViewById(R.id.edtFloor)).setText("2");
        ((EditText) d.findViewById(R.id.edtUnit)).setText("7");
        d.findViewById(R.id.btnsubmit).performClick();
        assertEquals("ثبت نشده -  طبقه 2", G.destinationAddress);
        assertEquals("10", G.destinationWalkDistance);
    }

    @Test
    public void neshanScreenShowsItsMap() {
        Neshan neshan = launch(Neshan.class);
        // Neshan opens at a fixed centre and zoom 14, with one layer on its map.
        assertCentre(neshan, 35.69997, 51.338);
        assertEquals(14f, map(neshan).getZoom(), 0);
        assertEquals(1, map(neshan).getLayers().getAll().size());
    }

    static List<String> kept() {
        List<String> rows = new ArrayList<>();
        // Reads the type-1 rows of Splash's database in row order; the Splash test shows these are
        // origin addresses, each kept once.
        try (Cursor c = Splash.database.rawQuery("SELECT address FROM addresses WHERE type = ?", new String[]{"1"})) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    @Test
    public void originAddressesAreKeptUntilSettingClearsThem() throws Exception {
        loggedIn("09122020033");
        // The map is reached through Splash here rather than built by openMap, so controller is
        // cleared and away and back are not used.
        Splash splash = launch(Splash.class);
        until(() -> next(splash) != null);
        controller = null;
        MainActivity main = (MainActivity) follow(splash);

        stage(main, R.id.edtOriginAddress, "کوچه یاس", "1", "2", -1);
        main.onBackPressed();
        stage(main, R.id.edtOriginAddress, "کوچه یاس", "1", "2", -1);
        main.onBackPressed();
        stage(main, R.id.edtOriginAddress, "کوچه نرگس", "4", "8", -1);
        // The repeated origin is kept once, and rows stay in first-saved order.
        assertEquals(List.of("کوچه یاس", "کوچه نرگس"), kept());

        Setting setting = launch(Setting.class);
        // Clearing needs confirmation; one step lets the positive button's work finish before the
        // toast and the emptied table are checked.
        setting.findViewById(R.id.btnaddressclear).performClick();
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
        assertEquals("عملیات انجام شد.", toast());
        assertTrue(kept().isEmpty());
    }

    @Test
    public void pushBroadcastsShowTheMessageAndSubscribeToGlobal() throws Exception {
        MainActivity main = openMap("09122020034");
        // Firebase hands the app's service a message, then a new token.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The message reaches the open map by local broadcast, and the map shows it as a toast.
        service.onMessageReceived(new RemoteMessage.Builder("global").addData("message", "راننده در راه است").build());
        until(() -> "Push notification: راننده در راه است".equals(toast()));

        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("global"));
        // The token is stored in preferences, and the registration broadcast leads the open map to
        // subscribe to the global topic, which it had not done before.
        service.onNewToken("token-34");
        assertEquals("token-34", main.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        until(() -> FirebaseMessaging.getInstance().getTopics().contains("global"));
    }
}

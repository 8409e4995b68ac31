/*
 * Checks Wallet, WalletReport and the gateway's invoice page against the test server. Balance is
 * credited through /gateway/callback, either by api and amount or by the id of an invoice taken
 * from the invoice page. The app picks up the currency from /panel/settings only when Splash runs
 * init, so tests that need it start through Splash. Amounts are shown in the chosen currency, but
 * the payment link always carries toman.
 */
package ir.valdevex.app.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalletJobsTest extends AppTest {

    /** Job 27: balance, presets, a typed amount, and the gateway page opened with that amount. */
    @Test
    public void walletShowsBalanceAndPaysTheTypedAmountThroughTheGateway() throws Exception {
        String api = loggedIn("09125000001");
        // Credited before the app starts, so the first balance shown is "25,000 تومان".
        post("/gateway/callback", "api", api, "amount", "25000");
        Activity main = throughSplash();
        main.findViewById(R.id.btn_wallet).performClick();
        Wallet wallet = (Wallet) follow(main);
        // The page stays hidden until the balance has loaded.
        until(() -> wallet.findViewById(R.id.page).getVisibility() == View.VISIBLE);

        assertEquals("25,000 تومان", text(wallet, R.id.txt_credit));
        wallet.findViewById(R.id.btn_payment).performClick(); // nothing typed yet
        assertEquals("لطفا مقادیر را به درستی وارد کنید.", toast());
        assertFalse(wallet.isFinishing());
        // The presets are shown grouped: 30 thousand and 1 million toman.
        assertEquals("30,000", text(wallet, R.id.txt30));
        assertEquals("1,000,000", text(wallet, R.id.txt1000));
        wallet.findViewById(R.id.btn_50).performClick();
        assertEquals("50,000", text(wallet, R.id.edt_amount));

        // Starting from "" replaces the preset's text before typing.
        type(wallet, "", "1234567");
        wallet.findViewById(R.id.btn_payment).performClick();
        Intent browser = next(wallet);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link carries the amount with its commas removed: "1,234,567" becomes 1234567.
        assertEquals(SERVER + "/web/charge/invoice?api=" + api + "&amount=1234567", browser.getDataString());
        assertTrue(wallet.isFinishing());
        assertTrue(browse(browser.getDataString()).contains("1,234,567 تومان"));
    }

    /**
     * Job 28: transactions from the gateway, paid and pending, in WalletReport; none: the notice.
     * Back on Wallet, its balance still comes from the server.
     */
    @Test
    public void walletReportListsTransactionsOrSaysThereAreNone() throws Exception {
        loggedIn("09125000002");
        // Wallet is built without Splash. With no transactions, the report shows a toast and
        // leaves the list without an adapter.
        Activity empty = report(Robolectric.buildActivity(Wallet.class).setup());
        until(() -> "گزارشی موجود نیست!".equals(toast()));
        assertEquals(null, ((ListView) empty.findViewById(R.id.list)).getAdapter());
        unreachable(() -> launch(WalletReport.class));

        String api = loggedIn("09125000003");
        // The invoice page shows a transaction number. Confirming it by id makes the 40000 payment
        // paid, while the 15000 invoice is never confirmed and stays pending.
        Matcher paid = Pattern.compile("شماره تراکنش: (\\d+)")
                .matcher(browse(SERVER + "/web/charge/invoice?api=" + api + "&amount=40000"));
        assertTrue(paid.find());
        post("/gateway/callback", "id", paid.group(1));
        browse(SERVER + "/web/charge/invoice?api=" + api + "&amount=15000");

        ActivityController<Wallet> wallet = Robolectric.buildActivity(Wallet.class).setup();
        Activity report = report(wallet);
        until(() -> ((ListView) report.findViewById(R.id.list)).getChildCount() == 2);
        String rows = rows(report); // newest first; init never ran here, so no currency name follows
        // (?s) lets . match newlines; the pending 15,000 row must come before the paid 40,000 row.
        assertTrue(rows, rows.matches("(?s)15,000 \n.*تایید نشده\n.*40,000 \n.*شارژ کیف پول\n.*افزایش اعتبار\n.*تایید شده\n.*"));

        report.findViewById(R.id.btn_back).performClick();
        post("/gateway/callback", "api", api, "amount", "5000");
        wallet.resume();
        // 40000 paid plus 5000 credited gives "45,000 ", with a trailing space and no currency
        // name because init never ran; the pending 15000 is not counted.
        until(() -> text(wallet.get(), R.id.txt_credit).equals("45,000 "));
    }

    /**
     * The typed amount is grouped by thousands as each digit comes and goes; amounts are shown in
     * rial when the server's init says so (ten times the toman), and paid in toman.
     */
    @Test
    public void amountsAreGroupedByThousandsAndShownInRialButPaidInToman() throws Exception {
        String api = loggedIn("09125000004");
        post("/gateway/callback", "api", api, "amount", "25000");
        // Currency type 1 with the name ریال; the finally block restores toman right after Splash,
        // since by then the app has kept the rial setting.
        post("/panel/settings", "currency", "ریال", "currency_type", "1");
        try {
            throughSplash();
        } finally {
            post("/panel/settings", "currency", "تومان", "currency_type", "2");
        }
        Wallet wallet = launch(Wallet.class);
        until(() -> wallet.findViewById(R.id.page).getVisibility() == View.VISIBLE);

        // 25000 toman times ten is 250,000 rial; the presets scale the same way, 30,000 to 300,000
        // and 1,000,000 to 10,000,000.
        assertEquals("250,000 ریال", text(wallet, R.id.txt_credit));
        assertEquals("ریال", text(wallet, R.id.txtCurrency));
        assertEquals("300,000", text(wallet, R.id.txt30));
        assertEquals("10,000,000", text(wallet, R.id.txt1000));

        // The field regroups on every key, so at the fourth digit "1234" becomes "1,234".
        assertEquals("[1, 12, 123, 1,234, 12,345, 123,456, 1,234,567]", type(wallet, "", "1234567").toString());
        EditText amount = wallet.findViewById(R.id.edt_amount);
        // Removing the last character of "1,234,567" leaves "1,234,56", which is regrouped to
        // "123,456" with the cursor kept at the end.
        amount.getText().delete(amount.length() - 1, amount.length());
        assertEquals("123,456", amount.getText().toString());
        assertEquals(amount.length(), amount.getSelectionEnd());

        wallet.findViewById(R.id.btn_30).performClick();
        assertEquals("300,000", amount.getText().toString());
        wallet.findViewById(R.id.btn_payment).performClick();
        // The preset shows 300,000 rial, but the link pays 30000, in toman.
        assertTrue(next(wallet).getDataString().endsWith("&amount=30000"));
    }

    /** Splash with a stored session runs init, which keeps currency and balance, then the map. */
    private static Activity throughSplash() throws Exception {
        Splash splash = launch(Splash.class);
        until(() -> next(splash) != null);
        return follow(splash);
    }

    private static Activity report(ActivityController<Wallet> wallet) throws Exception {
        wallet.get().findViewById(R.id.btn_wallet_report).performClick();
        // Pausing here puts the controller in the paused state, so that a later wallet.resume()
        // acts as a return from the report and reloads the balance.
        wallet.pause();
        return follow(wallet.get());
    }

    /** Types the digits one key at a time after the given text; returns the field after each. */
    private static List<String> type(Activity wallet, String start, String digits) {
        // Setting start first clears the field; appending to the Editable one character at a time
        // lets the field's text watchers run on each key.
        EditText amount = wallet.findViewById(R.id.edt_amount);
        amount.setText(start);
        List<String> seen = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            amount.getText().append(c);
            seen.add(amount.getText().toString());
        }
        return seen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rows(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.findViewById(R.id.list), text);
        return text.toString();
    }

    /** Opens a page as the phone's browser would (a GET). */
    private static String browse(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

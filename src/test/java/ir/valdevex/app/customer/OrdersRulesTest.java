/*
 * Checks the orders screen Reports2 against orders placed on the test server by three users: one
 * with a reserved, a new, an accepted and a cancelled order; one with only a cancelled order; and
 * one with no orders. The titles helper reads the tab strip and joins its labels with "|". The tab
 * helper finds a tab's fragment view, and rows joins the text of that tab's list rows. The user,
 * order, driver, row and rowText helpers come from OrdersJobsTest.
 */
package ir.valdevex.app.customer;

import static ir.valdevex.app.customer.OrdersJobsTest.driver;
import static ir.valdevex.app.customer.OrdersJobsTest.order;
import static ir.valdevex.app.customer.OrdersJobsTest.row;
import static ir.valdevex.app.customer.OrdersJobsTest.rowText;
import static ir.valdevex.app.customer.OrdersJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** The orders list's tabs: their titles with the counts, and which orders each one holds. */
public class OrdersRulesTest extends AppTest {

    @Test
    public void titlesCountReserveAndNewOrdersAndEachOrderSitsInItsTab() throws Exception {
        String api = user("09124000030");
        // The second argument to order is true only for the reserved order; the other three are
        // placed as ordinary new orders.
        JSONObject reserved = order(api, true, 35.70), fresh = order(api, false, 35.72),
                accepted = order(api, false, 35.74), cancelled = order(api, false, 35.76);
        driver("accept", accepted);
        post("/web/user/cancel/request", "api", api, "reason_text", "تغییر برنامه", "request_id", cancelled.getInt("request_id") + "");

        Reports2 reports = launch(Reports2.class);
        row(reports, fresh.getString("code"));
        // Tabs in strip order are ended, reserved and new. Reserved shows (1) for the one reserved
        // order. New shows (2) for the fresh and accepted orders. The cancelled order adds to
        // neither count.
        assertEquals("تکمیل شده|رزرو شده (1)|جدید (2)", titles(reports));
        // The pager opens on index 2, the third tab, which holds the running orders.
        assertEquals(2, reports.pager.getCurrentItem());
        String running = rows(reports, Tab3.class), reserve = rows(reports, Tab2.class);
        assertTrue(running, running.contains(fresh.getString("code")) && running.contains(accepted.getString("code")));
        assertTrue(reserve, reserve.contains(reserved.getString("code")) && !reserve.contains(fresh.getString("code")));
        ((ViewGroup) reports.tabs.getChildAt(0)).getChildAt(0).performClick();
        row(reports, cancelled.getString("code"));
        String ended = rows(reports, Tab1.class);
        assertTrue(ended, ended.contains("درخواست رد شد") && !ended.contains(fresh.getString("code")));

        // No reserved or running order: no counts, and the empty tabs say so.
        String other = user("09124000031");
        post("/web/user/cancel/request", "api", other, "reason_text", "تغییر برنامه",
                "request_id", order(other, false, 35.70).getInt("request_id") + "");
        Reports2 empty = launch(Reports2.class);
        // Waits until the strip has all three tabs, because titles reads child 0 without any null
        // check.
        until(() -> empty.tabs != null && empty.tabs.getChildAt(0) != null && ((ViewGroup) empty.tabs.getChildAt(0)).getChildCount() == 3);
        // With no reserved or running order, the counts in parentheses are left off the titles.
        assertEquals("تکمیل شده|رزرو شده|جدید", titles(empty));
        assertEquals(View.VISIBLE, tab(empty, Tab3.class).findViewById(R.id.lay_no_report).getVisibility());

        // No order at all: the notice, and no tabs.
        user("09124000032");
        Reports2 none = launch(Reports2.class);
        until(() -> "اطلاعاتی موجود نیست".equals(toast()));
        assertEquals(0, ((ViewGroup) ((ViewGroup) none.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
    }

    /**
     * Joins the trimmed text of each strip child, with "|" only between labels, so three tabs give
     * "a|b|c".
     */
    static String titles(Reports2 reports) {
        ViewGroup strip = (ViewGroup) reports.tabs.getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++)
            titles.append(i == 0 ? "" : "|").append(rowText(strip.getChildAt(i)).trim());
        return titles.toString();
    }

    /**
     * Returns the view of the first fragment of the given class that has a view, or null if there
     * is none.
     */
    static View tab(Reports2 reports, Class<?> tab) {
        for (Fragment f : reports.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getView() != null) return f.getView();
        return null;
    }

    /**
     * Concatenates rowText of each child of the list with no separator. A ListView has children
     * only for the rows currently laid out, so an order scrolled out of view is not in the result.
     */
    static String rows(Reports2 reports, Class<?> tab) {
        ListView list = tab(reports, tab).findViewById(R.id.list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) text.append(rowText(list.getChildAt(i)));
        return text.toString();
    }
}

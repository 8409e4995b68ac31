/*
 * Checks two rules. First, the count lists of the packing and valuables dialogs leave out rows at
 * zero and refuse an empty list. Second, JalaliCalendar gives the right Jalali date for a
 * Gregorian day. The first test reuses OrderJobsTest's helpers to reach RequestDetail with a load
 * already chosen.
 */
package ir.valdevex.app.customer;

import static ir.valdevex.app.customer.OrderJobsTest.chooseLoad;
import static ir.valdevex.app.customer.OrderJobsTest.count;
import static ir.valdevex.app.customer.OrderJobsTest.options;
import static ir.valdevex.app.customer.OrderJobsTest.vehicles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules under the order's options and its reserve date. */
public class OrderRulesTest extends AppTest {

    /** Packing and valuable items go as "id,count#id,count": rows left at zero are left out, none at all is refused. */
    @Test
    public void countListsLeaveOutZeroRowsAndRefuseNone() throws Exception {
        RequestDetail detail = options(vehicles("09123000020"), 0);
        chooseLoad(0);

        detail.findViewById(R.id.layPacking).performClick();
        Dialog packing = dialog();
        // Row 1 goes up and back down to zero, so nothing is counted and the submit is refused.
        count(packing, R.id.layContainer, 1, 2);
        count(packing, R.id.layContainer, 1, 0);
        packing.findViewById(R.id.btnsubmit).performClick();
        assertEquals("لطفا نوع بسته بندی را مشخص کنید", toast());
        assertTrue(packing.isShowing());
        // Row 3 twice and row 0 once give "1,1#4,2". Entries follow row order, not press order,
        // and the zeroed row 1 is absent.
        count(packing, R.id.layContainer, 3, 2);
        count(packing, R.id.layContainer, 3, 2);
        count(packing, R.id.layContainer, 0, 2);
        packing.findViewById(R.id.btnsubmit).performClick();
        assertEquals("1,1#4,2", G.packingTypeId);

        detail.findViewById(R.id.layValuableItems).performClick();
        Dialog valuables = dialog();
        // Row 4 once, then row 0 up and back down, leaves only "5,1".
        count(valuables, R.id.itemContainer, 4, 2);
        count(valuables, R.id.itemContainer, 0, 2);
        count(valuables, R.id.itemContainer, 0, 0);
        valuables.findViewById(R.id.btnsubmit).performClick();
        assertEquals("5,1", G.valuableItemList);
    }

    /** Factor's send date: the Jalali date of the day, across Nowruz and the ends of leap and common years. */
    @Test
    public void jalaliDates() {
        // The cases sit on both sides of Nowruz and of the change from month 6 to month 7. They
        // also end one year on day 30 and the next on day 29.
        assertEquals("1405/09/26", jalali(2026, Calendar.DECEMBER, 17));
        assertEquals("1403/12/30", jalali(2025, Calendar.MARCH, 20));
        assertEquals("1404/01/01", jalali(2025, Calendar.MARCH, 21));
        assertEquals("1404/06/31", jalali(2025, Calendar.SEPTEMBER, 22));
        assertEquals("1404/07/01", jalali(2025, Calendar.SEPTEMBER, 23));
        assertEquals("1404/12/29", jalali(2026, Calendar.MARCH, 20));
        assertEquals("1405/01/01", jalali(2026, Calendar.MARCH, 21));
    }

    static String jalali(int year, int month, int day) {
        // The time is 23:30, late in the day, and the expected value is still that calendar day's
        // Jalali date.
        return new JalaliCalendar().getJalaliDate(new GregorianCalendar(year, month, day, 23, 30).getTime());
    }
}

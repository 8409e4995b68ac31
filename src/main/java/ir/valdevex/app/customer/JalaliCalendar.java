package ir.valdevex.app.customer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gives the Jalali (Persian) date of a day. Leap years follow the 33-year arithmetic rule, which
 * agrees with the observed calendar for the years this app meets. Days are counted from
 * 1 Farvardin 1404, which fell on 21 March 2025.
 */
public class JalaliCalendar {

    private static final int BASE_YEAR = 1404;
    private static final long BASE_DAY = daysSinceEpoch(2025, Calendar.MARCH, 21);

    /**
     * The Jalali date of the given moment's day in the device's time zone, as "yyyy/MM/dd", e.g.
     * 17 December 2026 gives "1405/09/26".
     */
    public String getJalaliDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long day = daysSinceEpoch(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        int year = BASE_YEAR;
        long yearStart = BASE_DAY;
        while (day < yearStart) {
            year--;
            yearStart -= yearLength(year);
        }
        while (day >= yearStart + yearLength(year)) {
            yearStart += yearLength(year);
            year++;
        }

        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        int dayOfYear = (int) (day - yearStart);
        int month;
        int dayOfMonth;
        if (dayOfYear < 186) {
            month = dayOfYear / 31 + 1;
            dayOfMonth = dayOfYear % 31 + 1;
        } else {
            month = (dayOfYear - 186) / 30 + 7;
            dayOfMonth = (dayOfYear - 186) % 30 + 1;
        }
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, dayOfMonth);
    }

    private static boolean isLeap(int year) {
        return (25 * year + 11) % 33 < 8;
    }

    private static int yearLength(int year) {
        return isLeap(year) ? 366 : 365;
    }

    private static long daysSinceEpoch(int year, int month, int dayOfMonth) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, dayOfMonth);
        return utc.getTimeInMillis() / 86400000L;
    }
}

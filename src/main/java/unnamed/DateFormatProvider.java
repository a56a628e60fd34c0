package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendars and date formats in UTC for the date picker's strings and weekday row. The formats of
 * API 24 and up are ICU skeletons; the legacy ones are java.text formats.
 */
public final class DateFormatProvider {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateFormatProvider() {
    }

    /** A cleared calendar in UTC. */
    public static Calendar newCalendar() {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.clear();
        return calendar;
    }

    public static Calendar getCalendar() {
        return newCalendar();
    }

    /** Today's date, at midnight UTC. */
    public static Calendar todayCalendar() {
        Calendar now = Calendar.getInstance();
        Calendar today = newCalendar();
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return today;
    }

    /** Month and day, e.g. "Jan 5". */
    @TargetApi(Build.VERSION_CODES.N)
    public static android.icu.text.DateFormat dateFormat(Locale locale) {
        return skeleton("MMMd", locale);
    }

    /** Year, month and day, e.g. "Jan 5, 2020". */
    @TargetApi(Build.VERSION_CODES.N)
    public static android.icu.text.DateFormat yearMonthDayFormat(Locale locale) {
        return skeleton("yMMMd", locale);
    }

    /** Weekday, month and day, e.g. "Sun, Jan 5". */
    @TargetApi(Build.VERSION_CODES.N)
    public static android.icu.text.DateFormat shortTimeFormat(Locale locale) {
        return skeleton("MMMEd", locale);
    }

    /** Weekday, month, day and year, e.g. "Sun, Jan 5, 2020". */
    @TargetApi(Build.VERSION_CODES.N)
    public static android.icu.text.DateFormat dateTimeFormat(Locale locale) {
        return skeleton("yMMMEd", locale);
    }

    public static DateFormat legacyDateFormat(Locale locale) {
        return utc(new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale));
    }

    public static DateFormat legacyMediumFormat(Locale locale) {
        return utc(DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
    }

    public static DateFormat legacyShortFormat(Locale locale) {
        return utc(DateFormat.getDateInstance(DateFormat.FULL, locale));
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static android.icu.text.DateFormat skeleton(String skeleton, Locale locale) {
        android.icu.text.DateFormat format = android.icu.text.DateFormat.getInstanceForSkeleton(skeleton, locale);
        format.setTimeZone(android.icu.util.TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static DateFormat utc(DateFormat format) {
        format.setTimeZone(UTC);
        return format;
    }
}

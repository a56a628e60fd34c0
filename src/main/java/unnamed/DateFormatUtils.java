/*
 * Formats epoch-millisecond timestamps into locale-aware date and time strings and date ranges.
 * Each base formatter gets its format object from DateFormatProvider according to platform level:
 * one on Android N and later, a legacy one before it. The Default variants only supply the default
 * locale. The smart and range formatters compare calendar years with the current year to choose
 * between the short date and the year-month-day form.
 */
package unnamed;

import android.os.Build;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {
    public static String formatDate(long epochTime, Locale targetLocale) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? DateFormatProvider.dateFormat(targetLocale).format(new Date(epochTime))
                : DateFormatProvider.legacyDateFormat(targetLocale).format(new Date(epochTime));
    }

    public static String formatDateShortDefault(long epochTime) {
        return formatDate(epochTime, Locale.getDefault());
    }

    public static String formatYearMonthDay(long epochTime, Locale targetLocale) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? DateFormatProvider.yearMonthDayFormat(targetLocale).format(new Date(epochTime))
                : DateFormatProvider.legacyMediumFormat(targetLocale).format(new Date(epochTime));
    }

    public static String formatYearMonthDayDefault(long epochTime) {
        return formatYearMonthDay(epochTime, Locale.getDefault());
    }

    public static String formatDateTimeDefault(long epochTime) {
        return formatDateTime(epochTime, Locale.getDefault());
    }

    public static String formatTimeShort(long epochTime, Locale targetLocale) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? DateFormatProvider.shortTimeFormat(targetLocale).format(new Date(epochTime))
                : DateFormatProvider.legacyShortFormat(targetLocale).format(new Date(epochTime));
    }

    public static String formatDateTime(long epochTime, Locale targetLocale) {
        // Before N this uses the same legacy short format as formatTimeShort.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? DateFormatProvider.dateTimeFormat(targetLocale).format(new Date(epochTime))
                : DateFormatProvider.legacyShortFormat(targetLocale).format(new Date(epochTime));
    }

    public static String formatSmartDate(long epochTime) {
        return formatSmartDateWithPattern(epochTime, null);
    }

    public static String formatTimeShortDefault(long epochTime) {
        return formatTimeShort(epochTime, Locale.getDefault());
    }

    /**
     * A non-null pattern wins over the year check. Otherwise an event in the current calendar year
     * goes through formatDateShortDefault, and any other year through formatYearMonthDayDefault.
     */
    public static String formatSmartDateWithPattern(long epochTime, SimpleDateFormat pattern) {
        Calendar currentCalendar = DateFormatProvider.todayCalendar();
        Calendar eventCalendar = DateFormatProvider.newCalendar();
        eventCalendar.setTimeInMillis(epochTime);

        if (pattern != null) { // 检查是否指定了自定义的样式
            return pattern.format(new Date(epochTime));
        } else if (currentCalendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR)) {
            return formatDateShortDefault(epochTime);
        }
        return formatYearMonthDayDefault(epochTime);
    }

    public static Pair<String, String> formatDateRange(Long epochMinimum, Long epochMaximum) {
        return formatDateRangeWithPattern(epochMinimum, epochMaximum, null);
    }

    /**
     * Returns a (min, max) pair in which either element may be null. If both inputs are null, the
     * result is (null, null). If both are set, the year rules below apply. If only one is set,
     * that end is formatted alone with formatSmartDateWithPattern.
     */
    public static Pair<String, String> formatDateRangeWithPattern(Long epochMinimum, Long epochMaximum, SimpleDateFormat pattern) {
        String dateMin = null;
        String dateMax = null;

        if (epochMinimum == null && epochMaximum == null) {
            // both null: return a pair of nulls
        } else
        // 有指定最小值和最大值
        if (epochMinimum != null && epochMaximum != null) {
            Calendar currentCalendar = DateFormatProvider.todayCalendar();
            Calendar calendarMin = DateFormatProvider.newCalendar();
            calendarMin.setTimeInMillis(epochMinimum);
            Calendar calendarMax = DateFormatProvider.newCalendar();
            calendarMax.setTimeInMillis(epochMaximum);

            // A pattern applies to both ends and skips all of the year rules.
            if (pattern != null) { // custom pattern
                return Pair.create(
                        pattern.format(new Date(epochMinimum)),
                        pattern.format(new Date(epochMaximum))
                );
            } else if (calendarMin.get(Calendar.YEAR) == calendarMax.get(Calendar.YEAR)) { // 同年
                // Example: if both ends fall in the current year, each end goes through
                // formatDate.
                if (calendarMin.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) { // 同年且为当年
                    dateMin = formatDate(epochMinimum, Locale.getDefault());
                    dateMax = formatDate(epochMaximum, Locale.getDefault());
                } else { // 同年但不是当年
                    // Example: both ends in one year that is not the current one gives min from
                    // formatDate and max from formatYearMonthDay.
                    dateMin = formatDate(epochMinimum, Locale.getDefault());
                    dateMax = formatYearMonthDay(epochMaximum, Locale.getDefault());
                }
            } else { // 不同年
                // Years differ: both ends use formatYearMonthDay, whatever the current year.
                dateMin = formatYearMonthDay(epochMinimum, Locale.getDefault());
                dateMax = formatYearMonthDay(epochMaximum, Locale.getDefault());
            }
        } else { //  有一个为null
            // Any pattern is passed through here, so it still overrides the year rules for the
            // single end. That end's year is compared with the current year, not with the other
            // end.
            dateMin = epochMinimum != null
                    ? formatSmartDateWithPattern(epochMinimum, pattern)
                    : null;
            dateMax = epochMaximum != null
                    ? formatSmartDateWithPattern(epochMaximum, pattern)
                    : null;
        }

        return Pair.create(dateMin, dateMax);
    }
}

/*
 * Converts form text into DateTimeValue or DurationValue objects and adjusts date patterns,
 * building every calendar and formatter with the time zone and locale read from the shared
 * NetInteract instance. parse tries, in order, epoch seconds, special values (numeric or named
 * codes and "Plus N"/"Minus N" days), the caller's pattern, and finally a fixed pattern with 'T'
 * and a zone offset. parseDuration tries special values and then the pattern. Codes go through
 * codeNames into parseCode, which moves a current-time calendar with the toStart/toEnd helpers.
 */
package com.fenmemex.mobilecore.client;

import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenmemex.mobilecore.form.fields.DateTimeValue;
import com.fenmemex.mobilecore.form.fields.DurationValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateParser {

    /**
     * Per-type defaults that useDefaultFormatIfNeeded picks when a pattern is invalid;
     * DEFAULT_FALLBACK_FORMAT also replaces a rejected or missing pattern in getSimpleDateFormat
     * and parseTimeStampValue.
     */
    public static final String HH_MM = "HH:mm";
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String MINUS_DAYS = "Minus ";
    public static final String PLUS_DAYS = "Plus ";
    public static final String DEFAULT_FALLBACK_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * str must not be null, since the first two steps call isEmpty on it. A result from the first
     * three steps gets the caller's format, even a null one; the last attempt keeps its own
     * pattern and may return null. "-10" is not a timestamp here, so it reaches
     * parseSpecialDataValue and means now.
     */
    @Nullable
    public static DateTimeValue parse(String str, String format) {
        DateTimeValue value = parseTimeStampValue(str, format);
        if (value == null) value = parseSpecialDataValue(str);
        if (value == null && format != null) value = parseByFormat(str, format);
        if (value == null) return parseByFormat(str, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        value.setFormat(format);
        return value;
    }

    /**
     * A digit string is read as whole seconds and its text is redrawn in the format; other text is
     * parsed against the format, which may begin with a day count. With a null format only special
     * values are recognised.
     */
    public static DateTimeValue parseDuration(String str, String format) {
        DateTimeValue value = parseSpecialDataValue(str);
        if (value != null && format != null) value.updateText(format);
        if (value == null && format != null) value = parseDurationByFormat(str, format);
        if (value != null) value.setFormat(format);
        return value;
    }

    /**
     * For format "d HH:mm" and text "2 05:30", the number before the first space gives days = 2,
     * and "05:30" is parsed with "HH:mm". substring(2) drops exactly one day letter and one
     * separator. A non-numeric day part is logged and leaves days at 0, and the DurationValue
     * keeps the whole original text.
     */
    @Nullable
    private static DurationValue parseDurationByFormat(String str, String format) {
        int days = 0;
        String timeText = str;
        if (format.startsWith("d")) {
            int i = str.indexOf(" ");
            if (i > 0) {
                try {
                    days = Integer.parseInt(str.substring(0, i));
                } catch (NumberFormatException e) {
                    Log.e("parseDurationByFormat", "parse " + format, e);
                }
                timeText = str.substring(i + 1);
            }
            format = format.substring(2);
        }
        Calendar calendar = parseToCalendar(timeText, format);
        return calendar != null ? new DurationValue(str, calendar, days) : null;
    }

    @Nullable
    private static DateTimeValue parseByFormat(String str, String format) {
        Calendar calendar = parseToCalendar(str, format);
        if (calendar == null) return null;
        DateTimeValue value = new DateTimeValue(str, calendar);
        value.setFormat(format);
        return value;
    }

    /**
     * Empty text gives null. An invalid pattern falls back to DEFAULT_FALLBACK_FORMAT through
     * getSimpleDateFormat, and DateFormat.parse(String) may stop before the end, so trailing
     * characters are ignored. Mismatches are logged only at debug level, because parse probes
     * several patterns in turn.
     */
    @Nullable
    public static Calendar parseToCalendar(String str, String format) {
        if ("".equals(str)) return null;
        SimpleDateFormat dateFormat = getSimpleDateFormat(format);
        Calendar calendar = newCalendar();
        try {
            calendar.setTimeInMillis(dateFormat.parse(str).getTime());
            return calendar;
        } catch (ParseException e) {
            Log.d("parseToCalendar", "parse " + format, e);
            return null;
        }
    }

    /**
     * -1 yields the text "(Auto)" and -2 yields empty text, both without a calendar; other
     * negatives return null so that parseSpecialDataValue treats them as codes. Non-negative
     * values are epoch seconds. When the pattern lacks 'm' or 'M', as "HH:mm" does, the zone
     * offset is subtracted so the number reads as wall-clock seconds: in a +02:00 zone, 3600
     * becomes -3600 and shows 01:00, not 03:00.
     */
    @Nullable
    private static DateTimeValue parseTimeStampValue(String str, String format) {
        if (!str.isEmpty() && str.matches("-?\\d+")) {
            long l = Long.parseLong(str);
            if (l == -1) {
                return new DateTimeValue("(Auto)", null);
            }
            if (l == -2) {
                return new DateTimeValue("", null);
            } else {
                String textFormat = format != null ? format : DEFAULT_FALLBACK_FORMAT;
                boolean containsMonth = textFormat.contains("m") && textFormat.contains("M");
                if (l >= 0) {
                    if (!containsMonth) {
                        l -= getTimeZone().getOffset(l * 1000) / 1000;
                    }
                    Calendar calendar = newCalendar();
                    calendar.setTimeInMillis(l * 1000);
                    DateTimeValue dateTimeValue = new DateTimeValue(null, calendar);
                    dateTimeValue.setFormat(format);
                    dateTimeValue.updateText(textFormat);
                    return dateTimeValue;
                }
            }
        }
        return null;
    }

    @Nullable
    private static DateTimeValue parseSpecialDataValue(String text) {
        // Through parse, non-negative numbers and -2 are already taken by parseTimeStampValue, so
        // those two branches are reached only from parseDuration.
        if (!text.isEmpty() && text.matches("-?\\d+")) {
            long longValueInts = Long.parseLong(text);
            Calendar calendar;
            if (longValueInts >= 0) {
                // non-negative numbers are durations in seconds
                calendar = newCalendar();
                // Zeroing the fields after the epoch gives local midnight of that day in the user
                // zone, so the seconds become a time of day: 90061 shows 01:01:01, with days =
                // 90061 / 86400 = 1.
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.add(Calendar.SECOND, (int) longValueInts);
                int days = (int) (longValueInts / 60 / 60 / 24);
                return new DurationValue(text, calendar, days);
            } else if (longValueInts == -2) {
                return new DurationValue("", null, 0);
            } else {
                // Codes that parseCode does not know, such as -1, end in null, since a digit
                // string matches neither a name nor a prefix below.
                calendar = parseCode((int) longValueInts);
                if (calendar != null) {
                    return new DateTimeValue(text, calendar);
                }
            }
        }
        // Names map to the numeric codes, so "Startof_today" and "-11" give the same calendar.
        Integer code = codeNames.get(text);
        if (code != null) {
            Calendar calendar = parseCode(code);
            if (calendar != null) {
                return new DateTimeValue(text, calendar);
            }
        }

        // Both prefixes are stripped wherever they occur, and the rest must be a plain integer;
        // otherwise Integer.parseInt throws NumberFormatException, which is not caught here.
        // "Minus 3" gives three days before now, with seconds zeroed.
        if (text.startsWith(PLUS_DAYS) || text.startsWith(MINUS_DAYS)) {
            Calendar calendar = newCalendar();
            calendar.set(Calendar.SECOND, 0);
            int days = Integer.parseInt(text.replace(PLUS_DAYS, "").replace(MINUS_DAYS, ""));
            calendar.add(Calendar.DAY_OF_YEAR, text.startsWith(MINUS_DAYS) ? -days : days);
            return new DateTimeValue(text, calendar);
        }

        return null;
    }

    /**
     * Must stay in step with the numeric cases in parseCode, whose comments carry the same names.
     */
    private static final Map<String, Integer> codeNames = new HashMap<>();

    static {
        codeNames.put("Endof_lastweek", -34);
        codeNames.put("Startof_lastweek", -33);
        codeNames.put("Endof_nextweek", -32);
        codeNames.put("Startof_nextweek", -31);
        codeNames.put("Endof_thisweek", -30);
        codeNames.put("Startof_thisweek", -29);
        codeNames.put("Endof_nextyear", -28);
        codeNames.put("Startof_nextyear", -27);
        codeNames.put("Endof_lastyear", -26);
        codeNames.put("Startof_lastyear", -25);
        codeNames.put("Endof_thisyear", -24);
        codeNames.put("Startof_thisyear", -23);
        codeNames.put("Endof_nextmonth", -22);
        codeNames.put("Startof_nextmonth", -21);
        codeNames.put("Endof_lastmonth", -20);
        codeNames.put("Startof_lastmonth", -19);
        codeNames.put("Endof_thismonth", -18);
        codeNames.put("Startof_thismonth", -17);
        codeNames.put("Endof_yesterday", -16);
        codeNames.put("Startof_yesterday", -15);
        codeNames.put("Endof_tomorrow", -14);
        codeNames.put("Startof_tomorrow", -13);
        codeNames.put("Endof_today", -12);
        codeNames.put("Startof_today", -11);
        codeNames.put("Now", -10);
    }

    /**
     * Codes from -2999 to -1001 add RELATIVE_NOW - code days: -2005 is five days ahead and -1995
     * is five days back.
     */
    private static final int RELATIVE_NOW = -2000;
    private static final int MAX_RELATIVE_NOW_OFFSET = 999;

    /**
     * Seconds are zeroed for every code while milliseconds keep their current value; unknown codes
     * outside the relative range return null.
     */
    @Nullable
    private static Calendar parseCode(int code) {
        Calendar calendar = newCalendar();
        calendar.set(Calendar.SECOND, 0);

        switch (code) {
            // The next-week cases move one week ahead and then fall through, with no break, into
            // the this-week case that sets the start or the end.
            case -32:   // Endof_nextweek
                toNext(Calendar.WEEK_OF_YEAR, calendar);
            case -30: // Endof_thisweek
                toEndOfTheWeek(calendar);
                break;
            case -31:   // Startof_nextweek
                toNext(Calendar.WEEK_OF_YEAR, calendar);
            case -29:   // Startof_thisweek
                toStartOfTheWeek(calendar);
                break;
            case -34:   // Endof_lastweek
                toPrevious(Calendar.WEEK_OF_YEAR, calendar);
                toEndOfTheWeek(calendar);
                break;
            case -33:   // Startof_lastweek
                toPrevious(Calendar.WEEK_OF_YEAR, calendar);
                toStartOfTheWeek(calendar);
                break;
            case -16:   // Endof_yesterday
                toPrevious(Calendar.DATE, calendar);
                toEndOfTheDay(calendar);
                break;
            case -15:   // Startof_yesterday
                toPrevious(Calendar.DATE, calendar);
                toStartOfTheDay(calendar);
                break;
            case -18:   // Endof_thismonth
                toEndOfTheMonth(calendar);
                break;
            case -17:   // Startof_thismonth
                toStartOfTheMonth(calendar);
                break;
            case -22:   // Endof_nextmonth
                toNext(Calendar.MONTH, calendar);
                toEndOfTheMonth(calendar);
                break;
            case -21:   // Startof_nextmonth
                toNext(Calendar.MONTH, calendar);
                toStartOfTheMonth(calendar);
                break;
            case -20:   // Endof_lastmonth
                toPrevious(Calendar.MONTH, calendar);
                toEndOfTheMonth(calendar);
                break;
            case -19:   // Startof_lastmonth
                toPrevious(Calendar.MONTH, calendar);
                toStartOfTheMonth(calendar);
                break;
            case -24:   // Endof_thisyear
                toEndOfTheYear(calendar);
                break;
            case -23:   // Startof_thisyear
                toStartOfTheYear(calendar);
                break;
            case -28:   // Endof_nextyear
                toNext(Calendar.YEAR, calendar);
                toEndOfTheYear(calendar);
                break;
            case -27:   // Startof_nextyear
                toNext(Calendar.YEAR, calendar);
                toStartOfTheYear(calendar);
                break;
            case -26:   // Endof_lastyear
                toPrevious(Calendar.YEAR, calendar);
                toEndOfTheYear(calendar);
                break;
            case -25:   // Startof_lastyear
                toPrevious(Calendar.YEAR, calendar);
                toStartOfTheYear(calendar);
                break;
            case -14:   // Endof_tomorrow
                toNext(Calendar.DATE, calendar);
                toEndOfTheDay(calendar);
                break;
            case -13:   // Startof_tomorrow
                toNext(Calendar.DATE, calendar);
                toStartOfTheDay(calendar);
                break;
            case -12:   // Endof_today
                toEndOfTheDay(calendar);
                break;
            case -11:   // Startof_today
                toStartOfTheDay(calendar);
                break;
            case -10:   // Now
            {
                break;
            }
            default:
                // codes around RELATIVE_NOW are day offsets from now
                if (code <= RELATIVE_NOW + MAX_RELATIVE_NOW_OFFSET && code >= RELATIVE_NOW - MAX_RELATIVE_NOW_OFFSET) {
                    calendar.add(Calendar.DAY_OF_YEAR, RELATIVE_NOW - code);
                } else {
                    return null;
                }
        }

        return calendar;
    }

    /**
     * Uses the DAY_OF_WEEK range, SUNDAY (1) to SATURDAY (7), and not the locale's first weekday,
     * so weeks run Sunday to Saturday: a Wednesday (4) gets 3 days added.
     */
    public static void toEndOfTheWeek(Calendar calendar) {
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int maxDayOfWeek = calendar.getActualMaximum(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DAY_OF_WEEK, maxDayOfWeek - currentDayOfWeek);
        toEndOfTheDay(calendar);
    }

    public static void toStartOfTheWeek(Calendar calendar) {
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int minDayOfWeek = calendar.getActualMinimum(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DAY_OF_WEEK, minDayOfWeek - currentDayOfWeek);
        toStartOfTheDay(calendar);
    }

    private static void toPrevious(int what, Calendar calendar) {
        calendar.add(what, -1);
    }

    private static void toNext(int what, Calendar calendar) {
        calendar.add(what, 1);
    }

    /**
     * Goes back to January (month 0) with add, then to the 1st: 31 May becomes 31 January, then 1
     * January 00:00:00.
     */
    private static void toStartOfTheYear(Calendar calendar) {
        int currentMonth = calendar.get(Calendar.MONTH);
        int minMonth = calendar.getActualMinimum(Calendar.MONTH);
        calendar.add(Calendar.MONTH, minMonth - currentMonth);
        toStartOfTheMonth(calendar);
    }

    /**
     * December has 31 days, so setting MONTH to 11 never pushes the date into the next month
     * before toEndOfTheMonth runs.
     */
    private static void toEndOfTheYear(Calendar calendar) {
        calendar.set(Calendar.MONTH, 11);
        toEndOfTheMonth(calendar);
    }

    /**
     * getActualMaximum follows the real month length: 10 February 2024 gets 19 days added and
     * lands on the 29th.
     */
    private static void toEndOfTheMonth(Calendar calendar) {
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, maxDayOfMonth - currentDayOfMonth);
        toEndOfTheDay(calendar);
    }

    private static void toStartOfTheMonth(Calendar calendar) {
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.DAY_OF_MONTH, 1 - currentDayOfMonth);
        toStartOfTheDay(calendar);
    }

    private static void toStartOfTheDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    }

    private static void toEndOfTheDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
    }

    /**
     * Never returns null, and the formatter always carries the user zone. A new instance is made
     * per call, so callers never share a SimpleDateFormat, which is not thread-safe.
     */
    @NonNull
    public static SimpleDateFormat getSimpleDateFormat(String format) {
        SimpleDateFormat simpleDateFormat = createSimpleDateFormat(format);
        if (simpleDateFormat == null) {
            simpleDateFormat = createSimpleDateFormat(DEFAULT_FALLBACK_FORMAT);
        }
        simpleDateFormat.setTimeZone(getTimeZone());
        return simpleDateFormat;
    }

    /**
     * A pattern that SimpleDateFormat rejects yields null, and useDefaultFormatIfNeeded uses that
     * as its validity test.
     */
    @Nullable
    static SimpleDateFormat createSimpleDateFormat(String format) {
        try {
            return new SimpleDateFormat(format, getUserLocale());
        } catch (IllegalArgumentException e) {
            Log.e("getSimpleDateFormat", "format " + format + " locale " + getUserLocale(), e);
            return null;
        }
    }

    public static Calendar newCalendar() {
        return Calendar.getInstance(getTimeZone(), getUserLocale());
    }

    public static TimeZone getTimeZone() {
        return NetInteract.getInstance().getTimeZone();
    }

    /**
     * A null id falls back to the device default, and TimeZone.getTimeZone gives GMT for an
     * unknown id. The logged offset is in whole hours by integer division, so +05:30 logs 5.
     */
    public static TimeZone parseTimeZone(String zoneId) {
        if (zoneId == null) {
            Log.e("parseTimeZone", "timeZone is null!");
            return TimeZone.getDefault();
        }
        Log.d("parseTimeZone", "id " + zoneId);
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        Log.d("parseTimeZone", "name " + timeZone.getDisplayName());
        Log.d("parseTimeZone", "offset " + timeZone.getRawOffset() / 1000 / 60 / 60);
        return timeZone;
    }

    public static Locale getUserLocale() {
        return NetInteract.getInstance().getLocale();
    }

    /**
     * "de" gives a language only and "en_GB" gives a language and a country; further parts are
     * ignored, and null yields Locale.US.
     */
    public static Locale parseLocale(String locale) {
        if (locale != null) {
            String[] split = locale.split("_");
            if (split.length == 1)
                return new Locale(split[0]);
            if (split.length > 1)
                return new Locale(split[0], split[1]);
        }
        return Locale.US;
    }

    /**
     * When the user language is "cs", every 'r' becomes 'y'. A 12-hour 'h' pattern gets " a"
     * appended unless it already ends with it, so "hh:mm" becomes "hh:mm a". The result is then
     * validated and may be swapped for a default for its type.
     */
    public static String fixFormatIfNeeded(String format, String type) {
        if ("duration".equals(type)) {
            return fixDurationFormatIfNeeded(format);
        }
        if (format.contains("r")
                && "cs".equals(getUserLocale().getLanguage())) {
            format = format.replace('r', 'y');
        }
        if (format.contains("h") && !format.endsWith(" a"))
            format = format + " a";
        return useDefaultFormatIfNeeded(format, type);
    }

    /**
     * Durations use 24-hour hours and minutes, so "hh:MM" becomes "HH:mm".
     */
    public static String fixDurationFormatIfNeeded(String format) {
        format = format
                .replace("hh", "HH")
                .replace("MM", "mm");
        return useDefaultFormatIfNeeded(format, "duration");
    }

    /**
     * Only an invalid pattern is replaced; an unknown type keeps the invalid one.
     */
    private static String useDefaultFormatIfNeeded(String format, String type) {
        if (createSimpleDateFormat(format) == null) {
            if ("duration".equals(type))
                format = DateParser.HH_MM;
            else if ("date".equals(type))
                format = DateParser.YYYY_MM_DD;
            else if ("time".equals(type))
                format = DateParser.HH_MM;
            else if ("datetime".equals(type))
                format = DateParser.DEFAULT_FALLBACK_FORMAT;
        }
        return format;
    }

    public static String lastUpdatedText(Date dateLastSynced) {
        return DateUtils.getRelativeTimeSpanString(dateLastSynced.getTime()).toString();
    }
}

/*
 * Turns timestamps and dates into display strings. It picks a date pattern by numeric format id
 * and adds a time part in 12- or 24-hour form based on the current home's time unit. Each method
 * reads hour, month and weekday from a Calendar and turns pattern letters into placeholders.
 * SimpleDateFormat then formats the rest, and the placeholders are swapped for localized text from
 * StringResources and ListUtils. The overloads and most $default forms route to formatDateTime or
 * formatWithPattern. formatDatePattern, formatDate$default and convertDateString build their own
 * patterns, and all of them read home and language settings from Business.INSTANCE at call time.
 */
package app.text;

import text.StringKey;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DateFormat;
import com.lorrotor.homgar.bean.Home;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.util.ListUtils;

// Patterns use "$1", "$2" and "$3" as placeholders for the localized am/pm, weekday and month names.
public final class DateFormatter {
   /**
    * Shared instance, passed to the $default forms, which do not read it.
    */
   public static final DateFormatter INSTANCE = new DateFormatter();

   /**
    * Ids 0, 1, 3, 4, 5 and 8 to 13 each map to their own localized pattern. Null, 2, 6, 7 and any
    * other id fall back to format 0 with id 0, so the returned id can differ from the one passed
    * in.
    */
   public static DateFormat getDateFormat(Integer formatId) {
      DateFormat dateFormat;
      if(formatId != null && formatId.intValue() == 0) {
         dateFormat = new DateFormat(0, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_0));
      } else if(formatId != null && formatId.intValue() == 1) {
         dateFormat = new DateFormat(1, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_1));
      } else if(formatId != null && formatId.intValue() == 3) {
         dateFormat = new DateFormat(3, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_3));
      } else if(formatId != null && formatId.intValue() == 4) {
         dateFormat = new DateFormat(4, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_4));
      } else if(formatId != null && formatId.intValue() == 5) {
         dateFormat = new DateFormat(5, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_5));
      } else if(formatId != null && formatId.intValue() == 8) {
         dateFormat = new DateFormat(8, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_8));
      } else if(formatId != null && formatId.intValue() == 9) {
         dateFormat = new DateFormat(9, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_9));
      } else if(formatId != null && formatId.intValue() == 10) {
         dateFormat = new DateFormat(10, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_10));
      } else if(formatId != null && formatId.intValue() == 11) {
         dateFormat = new DateFormat(11, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_11));
      } else if(formatId != null && formatId.intValue() == 12) {
         dateFormat = new DateFormat(12, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_12));
      } else if(formatId != null && formatId.intValue() == 13) {
         dateFormat = new DateFormat(13, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_13));
      } else {
         dateFormat = new DateFormat(0, StringResources.StringLookup.get(StringKey.UNIT_SETTINGS_DATE_FORMAT_0));
      }

      return dateFormat;
   }

   public static String formatDateTime(Integer formatId, long time, boolean dateOnly, TimeZone timeZone) {
      Date date = new Date(time);
      SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
      if(timeZone != null) {
         format.setTimeZone(timeZone);
      }

      Calendar calendar;
      // Calendar.getInstance does not return null, so the fallback only runs when timeZone is
      // null, giving the device's default zone.
      if(timeZone == null || (calendar = Calendar.getInstance(timeZone)) == null) {
         calendar = Calendar.getInstance();
      }

      if(timeZone != null) {
         calendar.setTimeZone(timeZone);
      }

      calendar.setTime(date);
      // Calendar field 11 is HOUR_OF_DAY and 2 is the zero-based MONTH, so March reads 2 and
      // becomes 3.
      int hour = calendar.get(11);
      int month = calendar.get(2) + 1;
      String timePattern;
      if(dateOnly) {
         timePattern = "";
      } else {
         Business business = Business.INSTANCE;
         Home home = business.getMHome();
         // Time unit 1 selects 12-hour hh, with the day part before or after the time as the
         // language's isApmStart says. Any other unit, or no home, gives 24-hour HH without a day
         // part.
         if(home != null && home.getTimeUnit() == 1) {
            if(business.getLanguageBean().isApmStart()) {
               timePattern = " $1 hh:mm:ss";
            } else {
               timePattern = " hh:mm:ss $1";
            }
         } else {
            timePattern = " HH:mm:ss";
         }
      }

      // '$' and digits are not SimpleDateFormat letters, so placeholders pass through formatting
      // unchanged and the localized names are inserted afterwards, where their letters cannot be
      // read as pattern letters. Only MMM becomes a placeholder, so M and MM stay numeric. For
      // example, "dd MMM yyyy" with " HH:mm:ss" becomes "dd $3 yyyy  HH:mm:ss" with two spaces,
      // and date-only output keeps a trailing space.
      String datePattern = getDateFormat(formatId).getFormat().replace("MMM", "$3");
      SimpleDateFormat fullFormat = new SimpleDateFormat(datePattern + ' ' + timePattern);
      if(timeZone != null) {
         fullFormat.setTimeZone(timeZone);
      }

      String completeDateStr = fullFormat.format(date);
      if(completeDateStr.contains("$1")) {
         String dayPart;
         if(hour < 12) {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_MORNING);
         } else {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_AFTERNOON);
         }

         completeDateStr = completeDateStr.replace("$1", dayPart);
      }

      return completeDateStr.contains("$3") ? completeDateStr.replace("$3", ListUtils.monthName(month)) : completeDateStr;
   }

   public static String formatDateTime(Integer formatId, long time, boolean dateOnly) {
      return formatDateTime(formatId, time, dateOnly, null);
   }

   public static String formatWithPattern(String pattern, long time, TimeZone timeZone) {
      Date date = new Date(time);
      Calendar calendar;
      if(timeZone == null || (calendar = Calendar.getInstance(timeZone)) == null) {
         calendar = Calendar.getInstance();
      }

      if(timeZone != null) {
         calendar.setTimeZone(timeZone);
      }

      calendar.setTime(date);
      int hour = calendar.get(11);
      int month = calendar.get(2) + 1;
      int weekday = calendar.get(7);
      // Every 'a' and 'e' is replaced, including ones inside quoted literal text. The placeholders
      // contain no 'a', 'e' or 'M', so the later replacements cannot touch the earlier ones. A
      // null pattern reaches SimpleDateFormat, which throws NullPointerException.
      SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern.replace("a", "$1").replace("e", "$2").replace("MMM", "$3") : null);
      if(timeZone != null) {
         format.setTimeZone(timeZone);
      }

      String completeDateStr = format.format(date);
      if(completeDateStr.contains("$1")) {
         String dayPart;
         if(hour < 12) {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_MORNING);
         } else {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_AFTERNOON);
         }

         completeDateStr = completeDateStr.replace("$1", dayPart);
      }

      if(completeDateStr.contains("$2")) {
         // Field 7 is DAY_OF_WEEK, running from Sunday as 1 to Saturday as 7.
         completeDateStr = completeDateStr.replace("$2", ListUtils.weekDayName(weekday));
      }

      return completeDateStr.contains("$3") ? completeDateStr.replace("$3", ListUtils.monthName(month)) : completeDateStr;
   }

   public static String formatDatePattern(String datePattern, String timePattern, Date date) {
      // Both the calendar and the formatter use the device's default zone here.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      int hour = calendar.get(11);
      int month = calendar.get(2) + 1;
      int weekday = calendar.get(7);
      // No separator is inserted, so timePattern must carry its own. Only the time part has 'a'
      // swapped, and only the date part has 'e' and 'MMM' swapped.
      String completeDateStr = new SimpleDateFormat((datePattern != null ? datePattern.replace("MMM", "$3").replace("e", "$2") : null) + timePattern.replace("a", "$1")).format(date);
      if(completeDateStr.contains("$1")) {
         String dayPart;
         if(hour < 12) {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_MORNING);
         } else {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_AFTERNOON);
         }

         completeDateStr = completeDateStr.replace("$1", dayPart);
      }

      if(completeDateStr.contains("$2")) {
         completeDateStr = completeDateStr.replace("$2", ListUtils.weekDayName(weekday));
      }

      return completeDateStr.contains("$3") ? completeDateStr.replace("$3", ListUtils.monthName(month)) : completeDateStr;
   }

   /**
    * Builds the same text as formatDateTime, but from a Date in the default zone. Only bit 4 of
    * mask is read: when set, the time is left out.
    */
   public static String formatDate$default(DateFormatter formatter, Integer formatId, Date date, int mask) {
      boolean dateOnly = (mask & 4) != 0;
      new SimpleDateFormat("yyyy/MM/dd HH:mm");
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      int hour = calendar.get(11);
      int month = calendar.get(2) + 1;
      String timePattern;
      if(dateOnly) {
         timePattern = "";
      } else {
         Business business = Business.INSTANCE;
         Home home = business.getMHome();
         if(home != null && home.getTimeUnit() == 1) {
            if(business.getLanguageBean().isApmStart()) {
               timePattern = " $1 hh:mm:ss";
            } else {
               timePattern = " hh:mm:ss $1";
            }
         } else {
            timePattern = " HH:mm:ss";
         }
      }

      String datePattern = getDateFormat(formatId).getFormat().replace("MMM", "$3");
      String completeDateStr = new SimpleDateFormat(datePattern + ' ' + timePattern).format(date);
      if(completeDateStr.contains("$1")) {
         String dayPart;
         if(hour < 12) {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_MORNING);
         } else {
            dayPart = StringResources.StringLookup.get(StringKey.DAY_AFTERNOON);
         }

         completeDateStr = completeDateStr.replace("$1", dayPart);
      }

      return completeDateStr.contains("$3") ? completeDateStr.replace("$3", ListUtils.monthName(month)) : completeDateStr;
   }

   // Converts a "yyyy-MM-dd" date to the month/day part of the home's date format.
   public static String convertDateString(String date) throws ParseException {
      Business business = Business.INSTANCE;
      Home home = business.getMHome();
      Integer noFormat = null;
      // Parsing, the calendar and formatting all use the home's zone, so a "yyyy-MM-dd" string
      // parsed at midnight there is not shifted to the previous day by another zone.
      TimeZone timeZone = TimeZone.getTimeZone(home != null ? home.getTimeZone() : null);
      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
      parser.setTimeZone(timeZone);
      Date parsedDate = parser.parse(date);
      Calendar calendar;
      if(timeZone == null || (calendar = Calendar.getInstance(timeZone)) == null) {
         calendar = Calendar.getInstance();
      }

      calendar.setTimeZone(timeZone);
      calendar.setTime(parsedDate);
      int month = calendar.get(2) + 1;
      Home formatHome = business.getMHome();
      DateFormat dateFormat = getDateFormat(formatHome != null ? Integer.valueOf(formatHome.getDateFormat()) : noFormat);
      // Example: for "dd/MM/yyyy", M spans 3 to 4 and d spans 0 to 1. Day comes first, so the
      // result is substring(0, 5), "dd/MM". For "yyyy-MM-dd" it is substring(5, 10), "MM-dd".
      int firstMonth = dateFormat.getFormat().indexOf('M');
      int lastMonth = dateFormat.getFormat().lastIndexOf('M');
      int firstDay = dateFormat.getFormat().indexOf('d');
      int lastDay = dateFormat.getFormat().lastIndexOf('d');
      String monthDayPattern;
      if(firstMonth > firstDay) {
         monthDayPattern = dateFormat.getFormat().substring(firstDay, lastMonth + 1);
      } else {
         monthDayPattern = dateFormat.getFormat().substring(firstMonth, lastDay + 1);
      }

      SimpleDateFormat monthDayFormat = new SimpleDateFormat(monthDayPattern.replace("MMM", "$3"));
      monthDayFormat.setTimeZone(timeZone);
      // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the Long formats like
      // the Date itself.
      String completeDateStr = monthDayFormat.format(Long.valueOf(parsedDate.getTime()));
      return completeDateStr.contains("$3") ? completeDateStr.replace("$3", ListUtils.monthName(month)) : completeDateStr;
   }

   public static String formatDateTime$default(DateFormatter formatter, Integer formatId, long time, boolean dateOnly, int mask) {
      // Bit 4 set forces date-only output; otherwise the given flag is kept.
      boolean hideTime = (mask & 4) != 0 ? true : dateOnly;
      return formatDateTime(formatId, time, hideTime, null);
   }

   /**
    * The null zone means the device's default zone.
    */
   public static String formatWithPattern$default(DateFormatter formatter, String pattern, long time) {
      return formatWithPattern(pattern, time, null);
   }

   // The other names and forms the callers give formatDateTime and formatWithPattern. A date
   // alone leaves the time out; "DateTime" keeps it.
   public static String formatDate(Integer formatId, Date date) {
      return formatDateTime(formatId, date.getTime(), true, null);
   }

   public static String formatDateOf(Integer formatId, Date date) {
      return formatDateTime(formatId, date.getTime(), true, null);
   }

   public static String format(Integer formatId, Date date) {
      return formatDateTime(formatId, date.getTime(), true, null);
   }

   public static String formatDateTimeOf(Integer formatId, Date date) {
      return formatDateTime(formatId, date.getTime(), false, null);
   }

   public static String formatPatternOrDefault(String pattern, long time) {
      return formatWithPattern(pattern, time, null);
   }
}

/*
 * Small working replacement for haibin CalendarView's CalendarUtil, written from the app's calls.
 */
package com.haibin.calendarview;

public final class CalendarUtil {
    private CalendarUtil() {
    }

    /** Days in the month (1-12) of the year. */
    public static int getMonthDaysCount(int year, int month) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, 1);
        return date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }
}

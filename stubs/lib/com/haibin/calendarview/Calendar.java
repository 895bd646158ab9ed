/*
 * Small working replacement for haibin CalendarView's Calendar bean, written from the app's
 * calls: one day (year, month 1-12, day) with its week day, month and today flags and the schemes
 * (marks) set on it. toString() gives yyyyMMdd, the key of CalendarView.setSchemeDate.
 */
package com.haibin.calendarview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Calendar implements Serializable, Comparable<Calendar> {
    private int year;
    private int month;
    private int day;
    private int week;
    private boolean currentMonth;
    private boolean currentDay;
    private List<Scheme> schemes;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /** As the library: this day's date (current time of day) in java.util.Calendar's millis. */
    public long getTimeInMillis() { java.util.Calendar c = java.util.Calendar.getInstance(); c.set(java.util.Calendar.YEAR, year); c.set(java.util.Calendar.MONTH, month - 1); c.set(java.util.Calendar.DAY_OF_MONTH, day); return c.getTimeInMillis(); }

    /** 0 is Sunday, 6 is Saturday. */
    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(boolean currentDay) {
        this.currentDay = currentDay;
    }

    public List<Scheme> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<Scheme> schemes) {
        this.schemes = schemes;
    }

    public void addScheme(Scheme scheme) {
        if (schemes == null) {
            schemes = new ArrayList<>();
        }
        schemes.add(scheme);
    }

    public boolean hasScheme() {
        return schemes != null && !schemes.isEmpty();
    }

    /** Takes the marks of another Calendar of the same day. */
    void mergeScheme(Calendar other) {
        schemes = other == null || other.schemes == null ? null : new ArrayList<>(other.schemes);
    }

    long dayNumber() {
        return year * 10000L + month * 100L + day;
    }

    @Override
    public int compareTo(Calendar other) {
        return Long.compare(dayNumber(), other.dayNumber());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Calendar)) {
            return false;
        }
        Calendar calendar = (Calendar) other;
        return year == calendar.year && month == calendar.month && day == calendar.day;
    }

    @Override
    public int hashCode() {
        return (int) dayNumber();
    }

    @Override
    public String toString() {
        return year + (month < 10 ? "0" + month : String.valueOf(month)) + (day < 10 ? "0" + day : String.valueOf(day));
    }

    /** One mark on a day; MonthView draws one dot or sign per scheme. */
    public static final class Scheme implements Serializable {
    }
}

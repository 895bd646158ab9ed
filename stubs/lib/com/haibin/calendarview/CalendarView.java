/*
 * Small working replacement for haibin CalendarView, written from the app's calls: a week bar over
 * a month of days (the MonthView and WeekBar classes named by the layout attributes month_view and
 * week_bar_view). A day is selected by a tap or by scrollToCalendar; scrollToNext/Pre move a month
 * within the range; scheme dates mark days.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one month at a time and moves between months only through scrollToNext, scrollToPre,
 * scrollToCalendar and a tap. A swipe does not turn the month, unlike the library, which pages
 * months with a swipe.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        /** A tapped day outside the range set by setRange. */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    /**
     * The week here always starts on Sunday. The library's week_start_with attribute can start it
     * on Monday or Saturday instead.
     */
    private static final int WEEK_START = 1;

    private final WeekBar weekBar;
    private final MonthView monthView;
    private final Map<String, Calendar> schemeDates = new HashMap<>();
    private final List<Calendar> items = new ArrayList<>();
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthChangeListener;
    private Calendar minDate = day(1971, 1, 1);
    private Calendar maxDate = day(2055, 12, 31);
    private int shownYear;
    private int shownMonth;
    private Calendar selected;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String weekBarClass = attribute(attrs, "week_bar_view");
        String monthViewClass = attribute(attrs, "month_view");
        weekBar = weekBarClass == null ? new WeekBar(context) : create(weekBarClass, WeekBar.class, context);
        if (monthViewClass == null) {
            // The library falls back to its default month view when month_view is not set, but
            // this stub throws.
            throw new IllegalStateException("CalendarView needs app:month_view naming a MonthView class");
        }
        monthView = create(monthViewClass, MonthView.class, context);
        monthView.attach(this);
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(monthView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Calendar today = today();
        showMonth(today.getYear(), today.getMonth());
        selected = itemFor(today);
        weekBar.onWeekStartChange(WEEK_START);
        weekBar.onDateSelected(selected, WEEK_START);
    }

    private static String attribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeValue(i);
            }
        }
        return null;
    }

    private static <T> T create(String className, Class<T> type, Context context) {
        try {
            return Class.forName(className).asSubclass(type).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    private static Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        Calendar today = day(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        today.setCurrentDay(true);
        today.setCurrentMonth(true);
        return today;
    }

    /** Rebuilds the 42 days shown for the month, with their flags and marks. */
    private void buildItems() {
        items.clear();
        Calendar today = today();
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(shownYear, shownMonth - 1, 1);
        int firstWeekDay = date.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int offset = (firstWeekDay - (WEEK_START == 2 ? 1 : WEEK_START == 7 ? 6 : 0) + 7) % 7;
        date.add(java.util.Calendar.DAY_OF_MONTH, -offset);
        for (int i = 0; i < 42; i++) {
            Calendar calendar = day(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1,
                    date.get(java.util.Calendar.DAY_OF_MONTH));
            calendar.setWeek(date.get(java.util.Calendar.DAY_OF_WEEK) - 1);
            calendar.setCurrentMonth(calendar.getYear() == shownYear && calendar.getMonth() == shownMonth);
            calendar.setCurrentDay(calendar.equals(today));
            calendar.mergeScheme(schemeDates.get(calendar.toString()));
            items.add(calendar);
            date.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
    }

    List<Calendar> monthItems() {
        return items;
    }

    private Calendar itemFor(Calendar calendar) {
        for (Calendar item : items) {
            if (item.isCurrentMonth() && item.equals(calendar)) {
                return item;
            }
        }
        return calendar;
    }

    private boolean inRange(Calendar calendar) {
        return calendar.compareTo(minDate) >= 0 && calendar.compareTo(maxDate) <= 0;
    }

    private void showMonth(int year, int month) {
        shownYear = year;
        shownMonth = month;
        buildItems();
        monthView.invalidate();
    }

    private void select(Calendar calendar) {
        selected = itemFor(calendar);
        weekBar.onDateSelected(selected, WEEK_START);
        monthView.invalidate();
        if (selectListener != null) {
            selectListener.onCalendarSelect(selected);
        }
    }

    /** Moves to the month and selects the day; the month change is reported first. */
    private void moveTo(Calendar calendar) {
        boolean monthChanged = calendar.getYear() != shownYear || calendar.getMonth() != shownMonth;
        if (monthChanged) {
            showMonth(calendar.getYear(), calendar.getMonth());
            if (monthChangeListener != null) {
                monthChangeListener.onMonthChange(shownYear, shownMonth);
            }
        }
        select(calendar);
    }

    void onDayClicked(Calendar calendar) {
        if (!inRange(calendar)) {
            if (selectListener != null) {
                selectListener.onCalendarOutOfRange(calendar);
            }
            return;
        }
        moveTo(calendar);
    }

    /** Shows another month: today when it holds today, else its first day within the range. */
    private void scrollToMonth(int year, int month) {
        Calendar last = day(year, month, CalendarUtil.getMonthDaysCount(year, month));
        Calendar first = day(year, month, 1);
        if (last.compareTo(minDate) < 0 || first.compareTo(maxDate) > 0) {
            return;
        }
        Calendar today = today();
        Calendar target = today.getYear() == year && today.getMonth() == month ? today : first;
        if (target.compareTo(minDate) < 0) {
            target = minDate;
        } else if (target.compareTo(maxDate) > 0) {
            target = maxDate;
        }
        moveTo(day(target.getYear(), target.getMonth(), target.getDay()));
    }

    public void scrollToNext() {
        scrollToMonth(shownMonth == 12 ? shownYear + 1 : shownYear, shownMonth == 12 ? 1 : shownMonth + 1);
    }

    public void scrollToPre() {
        scrollToMonth(shownMonth == 1 ? shownYear - 1 : shownYear, shownMonth == 1 ? 12 : shownMonth - 1);
    }

    /** Shows that day's month and selects the day, when it is within the range. */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        // smoothScroll is ignored, so the month changes at once. The library animates the page
        // turn when it is true.
        Calendar calendar = day(year, month, day);
        if (inRange(calendar)) {
            moveTo(calendar);
        }
    }

    /** Days outside the range cannot be selected or scrolled to. */
    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        minDate = day(minYear, minYearMonth, minYearDay);
        maxDate = day(maxYear, maxYearMonth, maxYearDay);
        if (!inRange(selected)) {
            Calendar target = selected.compareTo(minDate) < 0 ? minDate : maxDate;
            selected = day(target.getYear(), target.getMonth(), target.getDay());
            showMonth(selected.getYear(), selected.getMonth());
            selected = itemFor(selected);
        }
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    /** Marks the days given, keyed by Calendar.toString(); replaces the marks set before. */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        schemeDates.clear();
        if (schemes != null) {
            schemeDates.putAll(schemes);
        }
        buildItems();
        selected = itemFor(selected);
        monthView.invalidate();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }
}

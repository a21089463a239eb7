package net.fenlenex.cms.modules.calendar;

import java.io.Serializable;

/**
 * A day of the calendar module: day of month, month counted from 0 (as the script side's
 * date.getMonth()) and full year, with the day's start in milliseconds.
 */
public class CalendarDate implements Serializable {

    static final long serialVersionUID = 4630128869517413102L;

    private int date;
    private int month;
    private int year;

    /**
     * Takes the day, month (from 0) and year as the request sends them. When any of them is
     * missing or not a number, the date is today.
     */
    public CalendarDate(String day, String month, String year) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        if (day != null && month != null && year != null) {
            try {
                int d = Integer.parseInt(day.trim());
                int m = Integer.parseInt(month.trim());
                int y = Integer.parseInt(year.trim());
                c.clear();
                c.set(y, m, d);
            } catch (NumberFormatException e) {
                c = java.util.Calendar.getInstance();
            }
        }
        setFrom(c);
    }

    /**
     * The day that holds the given time, in the default time zone.
     */
    public CalendarDate(long time) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);
        setFrom(c);
    }

    private void setFrom(java.util.Calendar c) {
        this.date = c.get(java.util.Calendar.DAY_OF_MONTH);
        this.month = c.get(java.util.Calendar.MONTH);
        this.year = c.get(java.util.Calendar.YEAR);
    }

    /**
     * The start of the day (00:00:00.000, default time zone) in milliseconds.
     */
    public long getMls() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month, date);
        return c.getTime().getTime();
    }

    public int getDate() {
        return date;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}

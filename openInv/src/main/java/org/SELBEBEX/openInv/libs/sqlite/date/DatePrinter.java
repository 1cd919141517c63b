package org.SELBEBEX.openInv.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates using a fixed pattern, time zone and locale, which the accessors expose. The long,
 * Date and Calendar inputs each have two forms. One returns a new String. The other appends to a
 * caller-supplied StringBuffer and returns that same buffer, so calls can be chained. The Object
 * and FieldPosition overload has the same shape as java.text.Format's format method.
 */
public interface DatePrinter {

    // Accessors

    /**
     * Gets the pattern used by this printer.
     *
     * @return the pattern
     */
    String getPattern();

    /**
     * Gets the time zone used by this printer.
     * <p>
     * This zone is always used for <code>Date</code> printing.
     *
     * @return the time zone
     */
    TimeZone getTimeZone();

    /**
     * Gets the locale used by this printer.
     *
     * @return the locale
     */
    Locale getLocale();

    // Formatting
    // -----------------------------------------------------------------------
    /**
     * Formats a milliseconds date value.
     *
     * @param millis  the millis date value to format
     * @return the formatted string
     */
    String format(long millis);

    /**
     * Formats a <code>Date</code> object.
     *
     * @param date  the date to format
     * @return the formatted string
     */
    String format(Date date);

    /**
     * Formats a <code>Calendar</code> object.
     *
     * @param calendar  the calendar to format
     * @return the formatted string
     */
    String format(Calendar calendar);

    /**
     * Formats a milliseconds date value into the supplied StringBuffer.
     *
     * @param millis  the millis date value to format
     * @param buf  the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(long millis, StringBuffer buf);

    /**
     * Formats a <code>Date</code> object into the
     * specified <code>StringBuffer</code>.
     *
     * @param date  the date to format
     * @param buf  the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Date date, StringBuffer buf);

    /**
     * Formats a <code>Calendar</code> object into the
     * specified <code>StringBuffer</code>.
     *
     * @param calendar  the calendar to format
     * @param buf  the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Calendar calendar, StringBuffer buf);

    //-----------------------------------------------------------------------
    /**
     * Formats a date object into the specified stringbuffer.
     *
     * @param obj  the date object to format
     * @param toAppendTo  the buffer to format into
     * @param pos  the field position
     * @return the specified string buffer
     */
    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);

}

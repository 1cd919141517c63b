package org.SELBEBEX.openInv.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * Interface for parsing strings to produce Dates and Times.
 * </p>
 */
public interface DateParser {

    //-----------------------------------------------------------------------
    /**
     * Parses a date/time string according to the given parsing position.
     *
     * @param source A <code>String</code> whose beginning should be parsed.
     * @param pos the parse position: on entry, the index of the first
     *  character to be parsed; on exit, the index after the last parsed
     *  character, or the error index if the beginning of the text does not
     *  match this object's format.
     * @return A <code>Date</code> parsed from the string, null if parsing failed.
     * In case of an error, the error index is returned through the
     *  <code>pos</code> parameter.
     */
    Date parse(String source, ParsePosition pos);

    /**
     * Parses a date/time string according to the given parsing position.
     *
     * @param source A <code>String</code>, part of which should be parsed.
     * @param pos A <code>ParsePosition</code> object with index and error
     *  index information.
     * @return An object parsed from the string. In case of
     *  an error, returns null.
     */
    Object parseObject(String source, ParsePosition pos);

    //-----------------------------------------------------------------------
    /**
     * Parse a string producing a <code>Date</code>
     *
     * @param source the <code>String</code> to Parse
     * @return the parsed <code>Date</code> object
     * @throws ParseException when the parse fails
     */
    Date parse(String source) throws ParseException;

    /**
     * Parses a text and returns a <code>Object</code>.
     *
     * <p>Some formats may have different level of precisions. It may contain null pad for undefined fields</p>
     *
     * @param source A <code>String</code> whose beginning have to be parsed.
     * @return A <code>Object</code> extracted from the parsed text.
     * @throws ParseException Thrown if an error happened during the parse.
     */
    Object parseObject(String source) throws ParseException;

    //-----------------------------------------------------------------------
    /**
     * Returns the pattern used by this parser.
     *
     * @return a pattern String to use
     */
    String getPattern();

    /**
     * Returns the <code>TimeZone</code> used by this parser.
     * @return the <code>TimeZone</code> used by this parser.
     */
    TimeZone getTimeZone();

    /**
     * Returns the <code>Locale</code> used by this parser.
     * @return the <code>Locale</code> used by this parser.
     */
    Locale getLocale();

}

/*
 * Date and time text helpers: the current time as display text or as a compact stamp, and
 * conversions between dates and text in a given pattern.
 */
package za.gov.pgwc.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils
{
    /**
     * Now as "yyyy/MM/dd HH:mm:ss", so that sorting the text sorts by time.
     */
    public static String getDateTime()
    {
        return converDateToString(new Date(), "yyyy/MM/dd HH:mm:ss");
    }

    /**
     * Now as "yyyyMMddHHmmss", for file names and request stamps.
     */
    public static String getTodayyyyymmddddmmss()
    {
        return converDateToString(new Date(), "yyyyMMddHHmmss");
    }

    public static String converDateToString(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns null when the text doesn't match the pattern.
     */
    public static Date convertStringToDate(String text, String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try
        {
            return format.parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}

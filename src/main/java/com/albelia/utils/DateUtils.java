/*
 * Reformats date-time strings from one SimpleDateFormat pattern to another, defaulting the source
 * pattern to the server's.
 */
package com.albelia.utils;

import com.albelia.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    static public String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses with serverFormat and formats with format, both in the default locale; on a
     * ParseException the input comes back unchanged, so callers cannot tell failure from success.
     */
    public static String convertDate(String serverFormat, String strDateTime, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(serverFormat);
        DateFormat df = new SimpleDateFormat(format);
        Date date;
        String dateStr = strDateTime;
        try {
            date = simpleDateFormat.parse(strDateTime);
            dateStr = df.format(date);
        } catch (ParseException e) {
            Logger.l(e);
        }
        return dateStr;
    }

    public static String convertDate(String strDateTime, String format) {
         return convertDate(SERVER_DATE_FORMAT, strDateTime, format);
    }

}

/*
 * Converts between LocalDateTime and ISO-8601 local text (date, 'T', time, with no zone). Parsing
 * any other form throws DateTimeParseException, and formatting then parsing gives back the same
 * value.
 */
package com.cg.brevir.grinder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes and reads the ISO local date-time strings stored in brevir.manifest.
 */
public class DateTimeSupport
{
    public static String localDateTimeToDateTimeString(LocalDateTime dateTime)
    {
        String result = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(dateTime);
        return result;
    }

    public static LocalDateTime dateTimeStringToLocalDateTime(String dateTimeString)
    {
        LocalDateTime result = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        return result;
    }
}

/*
 * Static time helpers built on the system clock and the default time zone: elapsed seconds, local
 * wall-clock milliseconds, a same-year test and a relative-time label.
 */
package com.velrerio.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.velrerio.app.liveshare.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    public static final String HHMMAA_FORMAT = "h:mmaa";
    public static final String MMMHHMMAA_FORMAT = "MMM dd, yyyy h:mmaa";
    public static final String MM = "MMM dd";
    public static final String EMMMD = "E, MMM d";
    public static final String EMMMDYYYY = "E, MMM d yyyy";

    // Return value is in seconds.
    public static long timeIntervalSinceNow(Date date) {
        if (date == null) return 0;
        // Positive for past dates and negative for future ones. Division truncates toward zero, so
        // 1999 ms gives 1 s and -1999 ms gives -1 s.
        return (System.currentTimeMillis() - date.getTime()) / 1000;
    }
    
    public static long currentLocalTimeMs() {
        long currentUTCTime = System.currentTimeMillis();
        // Adds the zone offset, daylight saving included, to UTC. At +2 h it adds 7,200,000 ms, so
        // the result is local clock time encoded as if it were UTC.
        return currentUTCTime + getTimeZoneOffset(currentUTCTime);
    }

    public static int getTimeZoneOffset(long currentUTCTime) {
        return TimeZone.getDefault().getOffset(currentUTCTime);
    }
    
    /**
     * Both calendars use the default zone, so an instant near New Year can fall in different years
     * in different zones.
     */
    public static boolean isCurrentYear(long timeMS) {
        Calendar currCal = Calendar.getInstance(); // creates calendar
        int currYear = currCal.get(Calendar.YEAR);
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTimeInMillis(timeMS); // sets calendar time/date
        int itemYear = itemCal.get(Calendar.YEAR);
        return currYear == itemYear;
    }
    
    /**
     * Helper function to get a user friendly date time relative to the current time
     */
    public static String getUserFriendlyDateTime(Context context, long creationDateTime) {
        String timeframe = DateUtils.getRelativeTimeSpanString(creationDateTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, 0).toString();
        // Minute resolution rounds spans under a minute to zero. Only these exact English
        // phrasings are replaced by the just-now string.
        if (timeframe.equals("0 minutes ago") || timeframe.equals("in 0 minutes")) {
            timeframe = context.getString(R.string.comments_justnow); 
        }
        return timeframe;
    }
}

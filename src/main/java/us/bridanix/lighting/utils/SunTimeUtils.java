/*
 * Downloads a web page of sunrise and sunset times, extracts both as seconds since midnight, and
 * hands them to native code through pushTimes. fetchTimes blocks on the network and must run off
 * the main thread. findSunTime finds the single table row naming the event, and parseTimeToSeconds
 * converts its second cell. A missing or unparsable time counts as 0, and if either is 0 both fall
 * back to 12:00 and 12:01. A fetch failure is logged and nothing is pushed.
 */
package us.bridanix.lighting.utils;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import junit.framework.Assert;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SunTimeUtils {

    // Parses time format "16:15" into seconds since midnight
    private static long parseTimeToSeconds(String dateStr) {
        final String LOG_TAG = "SunTimeUtils";

        long sec = 0;

        try {
            // "16:15" gives 16*3600 + 15*60 = 58500. A string that fails to parse is logged and
            // gives 0.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date date = format.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            int hour = cal.get(Calendar.HOUR_OF_DAY); // 24 hour format
            sec += 3600 * hour;

            int min = cal.get(Calendar.MINUTE);
            sec += 60 * min;
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Could not convert string to time: " + dateStr, e);
            sec = 0;
        }

        return sec;
    }

    private static long findSunTime(Document doc, String key) {
        long result = 0;

        Elements tables = doc.select(key);

        // Zero rows or several matching rows both give 0, which sends fetchTimes to its fallback.
        if (tables != null && tables.size() == 1) {
            Element firstTable = tables.get(0);

            if (firstTable != null) {
                // eq counts from zero, so index 1 is the row's second cell, the one holding the
                // time.
                Elements time = firstTable.select("td:eq(1)");

                if (time != null) {
                    result = parseTimeToSeconds(time.text());
                }
            }
        }

        return result;
    }

    public static void fetchTimes(String url) {
        final String LOG_TAG = "SunTimeUtils";

        // On the main thread this throws an AssertionFailedError before any request is made.
        Assert.assertTrue(Looper.getMainLooper().getThread() != Thread.currentThread());

        try {
            Log.d(LOG_TAG, "Fetching sunrise/sunset times from " + url);
            final Document doc = Jsoup.connect(url).get();

            long sunrise = findSunTime(doc, "tr:contains(Sunrise)");
            long sunset = findSunTime(doc, "tr:contains(Sunset)");

            // A real time of 00:00 also parses to 0 and triggers this fallback.
            if (sunrise == 0 || sunset == 0) {
                // No sunrise or sunset in the data; fall back to a one minute span at 12:00
                Log.w(LOG_TAG, "No sunrise or sunset in data, could be high to the north during winter or summer");

                // These are 43200 and 43260 seconds, a one-minute span.
                sunrise = parseTimeToSeconds("12:00");
                sunset  = parseTimeToSeconds("12:01");
            }

            Log.i(LOG_TAG, "Sunrise=" + sunrise);
            Log.i(LOG_TAG, "Sunset=" + sunset);

            pushTimes(sunrise, sunset);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not fetch or parse sunrise/sunset times", e);
        }
    }

    private static native void pushTimes(long sunriseSecs, long sunsetSecs);
}

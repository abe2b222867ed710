/*
 * Formats version strings and scene trigger times for display. The version helpers cut a name at
 * its first '-' through splitPart, and take the part before it as the base version and the part
 * after it as the build. parseVersionCode packs up to three numeric base components into one long.
 * formatSceneTime turns a trigger time in seconds into a today, tomorrow or dated string,
 * comparing whole local dates through localDay, which SceneScheduleFormatter also uses.
 */
package us.bridanix.lighting.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;

public class FormatUtils {
    /**
     * Components are weighted by powers of 100 counted from the last one, and a short version is
     * padded on the right. For example, "1.2.3-45" gives 3 + 2*100 + 1*10000 = 10203, and "1.2"
     * starts at factor 100 to give 10200. Only the first three components count, and an empty
     * piece such as the one in "1..2" makes Integer.parseInt throw.
     */
    public static long parseVersionCode(String versionName) {
        long result = 0L;
        String part0 = splitPart(versionName, 0);
        if (!part0.equals("")) {
            String[] split = part0.split("\\D");
            final int digits = 2;
            int nParts = Math.min(digits + 1, split.length);
            long factor = 1L;
            for (int i = 0; i < digits + 1 - nParts; i++) {
                factor *= 100L;
            }
            for (int j = 0; j < nParts; j++) {
                result += factor * Integer.parseInt(split[nParts - 1 - j]);
                factor *= 100L;
            }
        }
        return result;
    }

    /**
     * Returns "" when the name has fewer than i+1 dash-separated parts, so callers test for an
     * empty string instead of meeting an index error.
     */
    private static String splitPart(String versionName, int i) {
        String[] split = versionName.split("-");
        return split.length > i ? split[i] : "";
    }

    public static String formatVersionLabel(String versionName, Context context) {
        String part0 = splitPart(versionName, 0);
        String versionStr = part0 + " (" + context.getResources().getString(R.string.settings_app_version_build) + " ";
        // The build part is read from the running app's version name, not from versionName; when
        // that name has no '-' the label ends with an empty build.
        versionStr += splitPart(Application.getInstance().getAppVersionName(), 1);
        versionStr += ")";
        return versionStr;
    }

    public static <T> String join(List<T> list, char delimiter) {
        StringBuilder sb = new StringBuilder();
        for (T item : list) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(item.toString());
        }
        return sb.toString();
    }

    public static String formatSceneTime(Scene scene) {
        Context context = Application.getInstance();
        long triggerSeconds = scene.getTriggerTime();
        Calendar today = Calendar.getInstance();// normal device TZ
        Calendar selectedMoment = Calendar.getInstance();
        selectedMoment.setTimeZone(TimeZoneUtils.getDeviceTimeZone());
        selectedMoment.setTimeInMillis(triggerSeconds * 1000L);
        String timeLabel = DateFormat.getTimeFormat(context).format(selectedMoment.getTime());
        String result;
        // Whole local dates are compared (days since the epoch), so the same day number in a
        // different month is not today, and the 1st of the next month can be tomorrow.
        long days = localDay(selectedMoment) - localDay(today);
        // A trigger in the past gives a negative day count and falls through to the dated branch.
        if (days == 0) {
            final String todayAt = context.getString(R.string.today_at);
            result = String.format(todayAt, timeLabel);
        } else if (days == 1) {
            final String tomorrowAt = context.getString(R.string.tomorrow_at);
            result = String.format(tomorrowAt, timeLabel);
        } else {
            String dateLabel = DateFormat.getMediumDateFormat(context).format(selectedMoment.getTime());
            final String dateAt = context.getString(R.string.date_at);
            result = String.format(dateAt, dateLabel, timeLabel);
        }
        return result;
    }

    /** The calendar's local date as days since the epoch, so two moments compare by whole dates. */
    static long localDay(Calendar calendar) {
        return (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))
                / DateUtils.DAY_IN_MILLIS;
    }

    public static String getBaseVersion(String versionName) {
        return splitPart(versionName, 0);
    }
}

/*
 * Maps a fixed set of zone offsets to the string resources that label them, and reports the
 * device's default time zone, which FormatUtils.formatSceneTime uses.
 */
package us.bridanix.lighting.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import us.bridanix.lighting.R;

public class TimeZoneUtils {
    /**
     * Insertion order is kept, so callers iterating getZoneLabelMap see the zones in the listed
     * order.
     */
    private final static LinkedHashMap<Integer, Integer> zoneLabels;
    static {
        zoneLabels = new LinkedHashMap<>();
        zoneLabels.put(-12600, R.string.settings_time_zone_newfoundland);
        zoneLabels.put(-14400, R.string.settings_time_zone_atlantic);
        zoneLabels.put(-18000, R.string.settings_time_zone_eastern);
        zoneLabels.put(-21600, R.string.settings_time_zone_central);
        zoneLabels.put(-25200, R.string.settings_time_zone_mountain);
        zoneLabels.put(-28800, R.string.settings_time_zone_pacific);
        zoneLabels.put(-32400, R.string.settings_time_zone_alaska);
        zoneLabels.put(-36000, R.string.settings_time_zone_hawaii);
    }
    public static int getTimeZoneLabelRes(int offset) {
        Integer labelRes = getZoneLabelMap().get(offset);
        // An offset that is not in the table gives 0 instead of a resource id.
        return (labelRes != null) ? labelRes : 0;
    }
    /**
     * Returns the table itself rather than a copy, so changes made through it affect
     * getTimeZoneLabelRes.
     */
    public static Map<Integer, Integer> getZoneLabelMap() { return zoneLabels; }
    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }
}

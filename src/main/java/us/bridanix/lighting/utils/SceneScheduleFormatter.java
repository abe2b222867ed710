/*
 * Builds the readable schedule text shown for scenes and handles their deletion.
 * getScheduleDescription picks a sun-relative or clock-time description; each joins a date or
 * weekday part (formatDate, formatWeekDays) with a time part (formatSunOffset, formatTime) through
 * a format string resource. getTimeLabel gives the time part alone. Fade-rate labels come from the
 * ordered delayLabels table, whose keys and labels are read as parallel arrays. confirmDeleteScene
 * sends a delete command through the app's client, and asks the user first only when a scene
 * controller bank points at the scene.
 */
package us.bridanix.lighting.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.LinkedHashMap;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.DeleteSceneCommand;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.client.model.SceneControllerBank;

public class SceneScheduleFormatter {
    /**
     * Keys are listed in descending order, and getDelayKeys and getDelayLabels rely on
     * LinkedHashMap insertion order, so index i of one array matches index i of the other.
     */
    public static final LinkedHashMap<Integer, String> delayLabels;

    static {
        delayLabels = new LinkedHashMap<>();
        delayLabels.put(50, "0:02");
        delayLabels.put(10, "0:10");
        delayLabels.put(4, "0:30");
        delayLabels.put(2, "1:00");
        delayLabels.put(1, "1:30");
    }
    public final static Integer[] getDelayKeys() {
        return delayLabels.keySet().toArray(new Integer[0]);
    }
    public final static String[] getDelayLabels(){
        return delayLabels.values().toArray(new String[0]);
    }

    public static String getDelayLabel(Scene scene, String delayUnknownDescription)
    {
        final int delayIndex = indexOfDelay(scene.getFadeRate());
        return (delayIndex != -1) ? getDelayLabels()[delayIndex] : delayUnknownDescription;
    }

    /**
     * Returns the index of the first key that delay reaches, scanning from the largest. Delay 7
     * skips 50 and 10 and matches 4 at index 2, giving "0:30". Any delay of 50 or more matches
     * index 0, and a delay below 1 returns -1, which getDelayLabel turns into
     * delayUnknownDescription.
     */
    public static int indexOfDelay(int delay)
    {
        int i = 0;
        final Integer[] values = getDelayKeys();
        for(Integer value : values) {
            if(delay >= value)
                return i;
            i++;
        }
        return -1;
    }
    public static String getScheduleDescription(Scene scene) {
        return getScheduleDescription(scene, "");
    }

    /**
     * A frequency other than NONE, ONCE or EVERY_WEEK reaches the describe helpers and comes back
     * as "" rather than defaultDescription.
     */
    public static String getScheduleDescription(Scene scene, String defaultDescription) {
        String scheduleDescription = defaultDescription;
        // A scene with Frequency.NONE keeps defaultDescription whatever its trigger type.
        if (scene.getFrequency() != Scene.Frequency.NONE) {
            switch (scene.getTriggerType()) {
                case SUNRISE:
                case SUNSET:
                    scheduleDescription = describeSunTime(scene);
                    break;
                default:
                    scheduleDescription = describeFixedTime(scene);
                    break;
            }
        }
        return scheduleDescription;
    }

    private static String describeFixedTime(Scene scene) {
        String timeLabel = formatTime(scene);
        // The format string is filled with the date or weekday text first and the time second.
        String at = getAppContext().getString(R.string.date_at);
        String scheduleDescription = "";
        switch (scene.getFrequency()) {
            case ONCE:
                scheduleDescription = String.format(at, formatDate(scene), timeLabel);
                break;
            case EVERY_WEEK:
                scheduleDescription = String.format(at, formatWeekDays(scene), timeLabel);
                break;
            default:
                break;
        }
         return scheduleDescription;
    }

    private static String describeSunTime(Scene scene) {
        String dateTimeLabel = formatSunOffset(scene);
        String sunbasedDate = getAppContext().getString(R.string.sunbased_date);
        String scheduleDescription = "";
        switch (scene.getFrequency()) {
            case ONCE:
                scheduleDescription = String.format(sunbasedDate, formatDate(scene), dateTimeLabel);
                break;
            case EVERY_WEEK:
                scheduleDescription = String.format(sunbasedDate, formatWeekDays(scene), dateTimeLabel);
                break;
            default:
                break;
        }
        return scheduleDescription;
    }

    /**
     * The callback goes straight to the client dispatch, so the caller learns the outcome of the
     * delete through it.
     */
    private static void sendDeleteRequest(int sceneId, ResponseCallback callback) {
        Client client = Application.getInstance().getClient();
        client.dispatchCommand(new DeleteSceneCommand(sceneId), callback);
    }

    // Asks for confirmation only when a scene controller still references the scene.
    public static void confirmDeleteScene(Activity context, final Scene scene, final ResponseCallback callback)
    {
        // The break leaves only the bank loop; the outer loop keeps scanning controllers, which
        // does not change the result once referenced is true.
        boolean referenced = false;
        for (SceneController controller : Application.getInstance().getClient().getSceneControllerList()) {
            for (SceneControllerBank ref : controller.getBanks()) {
                if (ref.getSceneId() == scene.getSceneId()) {
                    referenced = true;
                    break;
                }
            }
        }
        if(referenced) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.scene_delete_confirmation)
                    .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining reports a failure with null arguments, so the caller can
                            // tell the delete did not happen; a null callback is skipped here.
                            if (callback != null)
                                callback.onFailure(null, null);
                        }
                    })
                    .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendDeleteRequest(scene.getSceneId(), callback);
                        }
                    })
                    .show();
        }
        else
            sendDeleteRequest(scene.getSceneId(), callback);
    }
    public static String getTimeLabel(Scene scene) {
        String timeLabel;
        // Gives the same time part that getScheduleDescription embeds, without the date or
        // weekday.
        switch (scene.getTriggerType()) {
            case SUNRISE:
            case SUNSET:
                timeLabel = formatSunOffset(scene);
                break;
            default:
                timeLabel = formatTime(scene);
                break;
        }
        return timeLabel;
    }
    private static Context getAppContext() {
        return Application.getInstance();
    }
    public static String formatTime(Scene scene) {
        // Trigger time is stored in seconds and scaled to milliseconds; getTimeFormat formats it
        // in the device's default zone and follows the user's 12/24-hour setting.
        final long triggerMillis =  scene.getTriggerTime() * 1000L;
        return DateFormat.getTimeFormat(getAppContext()).format(triggerMillis);
    }

    public static String formatDate(Scene scene) {
        long triggerMillis =  scene.getTriggerTime() * 1000L;
        Calendar now = Calendar.getInstance();  // normal device TZ
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(triggerMillis);
        // Whole local dates are compared (days since the epoch), so December 31st versus January
        // 1st is tomorrow too.
        switch ((int) (FormatUtils.localDay(when) - FormatUtils.localDay(now))) {
            case 0:  return getAppContext().getString(R.string.scene_schedule_today);
            case 1:  return getAppContext().getString(R.string.scene_schedule_tomorrow);
            default: return DateFormat.getMediumDateFormat(getAppContext()).format(triggerMillis);
        }
    }

    // e.g. 5 hr 30 min before/after sunrise/sunset
    public static String formatSunOffset(Scene scene){
        // Delta is in minutes and is negative before the sun event. For example, delta -330 gives
        // -330/60 = -5 and -330%60 = -30. Both are shown as absolute values (5 hours, 30 minutes),
        // joined by the hours-and-minutes format and wrapped in the before format.
        int delta = scene.getDelta();
        String sunlabel = "";
        switch (scene.getTriggerType()) {
            case SUNRISE:
                sunlabel = getAppContext().getString(R.string.scene_schedule_sunrise);
                break;
            case SUNSET:
                sunlabel = getAppContext().getString(R.string.scene_schedule_sunset);
                break;
            // Clock-time scenes have no sun offset, so they return "" before any offset text is
            // built; any other unlisted trigger type continues with an empty sun label.
            case REGULAR_TIME:
                return "";
            default:

        }
        String deltaHoursStr = "";
        if (delta /  60 != 0) {
            deltaHoursStr = String.format(getAppContext().getString(R.string.scene_schedule_hours), Math.abs(delta / 60));
        }
        String deltaMinutesStr = "";
        if (delta % 60 != 0) {
            deltaMinutesStr = String.format(getAppContext().getString(R.string.scene_schedule_minutes), Math.abs(delta % 60));
        }
        String deltaTimeStr = "";
        // When only one part is non-empty it is used alone; when delta is 0 both stay empty, and
        // that case takes the at format instead of before or after.
        if (deltaHoursStr.length() > 0 && deltaMinutesStr.length() > 0) {
            deltaTimeStr = String.format(getAppContext().getString(R.string.scene_schedule_hours_and_minutes), deltaHoursStr, deltaMinutesStr);
        } else {
            if (deltaHoursStr.length() > 0) deltaTimeStr = deltaHoursStr;
            else if (deltaMinutesStr.length() > 0) deltaTimeStr = deltaMinutesStr;
        }
        String deltaRelative = "";
        if (delta > 0) {
            // after delta, sunrise
            deltaRelative = String.format(getAppContext().getString(R.string.scene_schedule_sunbased_after), deltaTimeStr, sunlabel);
        } else if (delta < 0) {
            // before delta, sunrise
            deltaRelative = String.format(getAppContext().getString(R.string.scene_schedule_sunbased_before), deltaTimeStr, sunlabel);
        } else {
            // at delta, sunrise
            deltaRelative = String.format(getAppContext().getString(R.string.scene_schedule_sunbased_at), sunlabel);
        }

        return deltaRelative;
    }

    public static String formatWeekDays(Scene scene) {
        Scene.DayBits days = scene.getDayBits();
        // Bit i stands for dayNames[i]. The whole-set cases are matched first: 127 is all seven
        // bits, 65 is bits 0 and 6, and 62 is bits 1 to 5.
        switch (days.getBits()) {
            case 0:   return getAppContext().getString(R.string.scene_schedule_none);
            case 127: return getAppContext().getString(R.string.scene_schedule_everyday);
            case 65:  return getAppContext().getString(R.string.scene_schedule_weekends);
            case 62:  return getAppContext().getString(R.string.scene_schedule_week_days);
            default:
                StringBuilder sb = new StringBuilder();
                final String[] dayNames = getAppContext().getResources().getStringArray(R.array.scene_schedule_days_short);
                // These junit asserts throw if the resource array is missing or does not have
                // exactly seven entries, because the loop indexes it by bit number 0 to 6.
                Assert.assertNotNull(dayNames);
                Assert.assertEquals(7, dayNames.length);
                for (int i = 0; i < 7; ++i) {
                    if ((days.getBits() & (1 << i)) != 0) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(dayNames[i]);
                    }
                }
                // The every prefix is inserted after the loop, so the separator check above sees
                // only day names. For example, bits 5 (bits 0 and 2) give the every text, then
                // dayNames[0], then ", " and dayNames[2].
                sb.insert(0, getAppContext().getString(R.string.scene_schedule_every));
                return sb.toString();
        }
    }
}

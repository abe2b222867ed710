/*
 * Lets the user pick the calendar date of a scene's one-time trigger. The trigger time is stored
 * in seconds, so it is turned into milliseconds to set up the picker, and each date change writes
 * a new seconds value back to the item. The time of day already in the trigger is kept and only
 * the year, month and day are replaced.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.ItemFragment;

public class ScheduleDateFragment extends ItemFragment<Scene> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scene_schedule_date, container, false);
    }

    private final DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
            // The trigger is in seconds; the 1000L multiplier keeps the math in long range.
            Date dateFromTrigger = new Date(getItem().getTriggerTime() * 1000L);

            Calendar newDateComponents = Calendar.getInstance();
            newDateComponents.setTime(dateFromTrigger);
            // Replaces only the date fields, so a trigger at 18:30 stays at 18:30 on the new day.
            newDateComponents.set(year, month, day);

            // Dividing by 1000 drops the milliseconds and returns to the scene's seconds unit.
            long newTriggerTime = newDateComponents.getTimeInMillis() /  1000;
            getItem().setTriggerTime(newTriggerTime);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the current date on the scene
        Date dateFromTrigger = new Date(getItem().getTriggerTime() * 1000L);

        Calendar datePickerCalendar = Calendar.getInstance();
        datePickerCalendar.setTime(dateFromTrigger);

        DatePicker dp = (DatePicker) view.findViewById(R.id.date);

        try {
            // Dates before about one minute from now cannot be picked. A device that rejects the
            // minimum date only logs the error, and the picker still works without one.
            dp.setMinDate(System.currentTimeMillis() + 1000 * 60);
        } catch (IllegalArgumentException ex) {
            Log.e("ScheduleDate", "Could not set minDate on this device", ex);
        }


        // The listener is attached only through init, after the minimum date is set, so setting up
        // the picker does not write back to the scene.
        dp.init(datePickerCalendar.get(Calendar.YEAR), datePickerCalendar.get(Calendar.MONTH), datePickerCalendar.get(Calendar.DAY_OF_MONTH),
            dateChangedListener);
    }

    @Override
    protected Object getTitle() {
        return R.string.scene_schedule_date;
    }
}

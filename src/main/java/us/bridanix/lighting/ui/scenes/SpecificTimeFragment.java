/*
 * Edits the hour and minute of a scene's trigger time, which the scene stores as seconds since the
 * epoch. onViewCreated turns the stored seconds into a Calendar in the default time zone to set
 * the TimePicker. The listener changes only the hour and minute of the stored moment, then writes
 * it back as seconds.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.ItemFragment;

public class SpecificTimeFragment extends ItemFragment<Scene> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scene_schedule_time_specific, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        long time = getItem().getTriggerTime();
        // The stored value is in seconds; time is a long, so multiplying by 1000 gives
        // milliseconds without int overflow.
        Date d = new Date(time * 1000);
        Calendar c = Calendar.getInstance();
        c.setTime(d);

        TimePicker picker = (TimePicker) view.findViewById(R.id.time);
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));
        // The listener is attached after the picker is set, so setting the initial time does not
        // write back into the scene.
        picker.setOnTimeChangedListener(timeListener);
    }

    private final TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            // The moment is rebuilt from the scene on each change, so the date and seconds that
            // are stored are kept. For example, a stored 07:30 moved to 18:05 keeps its day, then
            // / 1000 turns it back into seconds.
            Date d = new Date(getItem().getTriggerTime() * 1000L);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);

            long seconds = c.getTimeInMillis() / 1000;
            getItem().setTriggerTime(seconds);
        }
    };
}

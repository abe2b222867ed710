/*
 * Edits a scene's trigger time relative to sunrise or sunset with three NumberPickers. The pickers
 * set the size of the offset, whether it comes before, at or after the event, and which event it
 * is. The scene stores only a signed delta and a trigger type, so onViewCreated maps those two
 * values onto picker positions, and each listener maps a picker change back into the scene.
 * onResume shows the pickers only while the system location property holds nonzero coordinates.
 * Otherwise it shows an info view and a button that opens LocationActivity.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.DmsLocation;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.edit.ItemFragment;
import us.bridanix.lighting.ui.settings.LocationActivity;

public class RelativeTimeFragment extends ItemFragment<Scene> {
    private NumberPicker deltaPicker;
    private NumberPicker relativityPicker;
    private NumberPicker typePicker;
    private View pickersContainer;
    private View disabledInfo;
    private Button locationButton;

    /**
     * Picker values are indexes from 0 to length minus 1 into the string array, and the array
     * entries are what the user sees. The array needs at least one entry, or the maximum drops
     * below the minimum.
     */
    private void setupPicker(NumberPicker picker, int stringArrayId) {
        String[] array = getResources().getStringArray(stringArrayId);
        picker.setMinValue(0);
        picker.setMaxValue(array.length - 1);
        picker.setDisplayedValues(array);
    }

    private final NumberPicker.OnValueChangeListener deltaListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Picker index n stands for (n + 1) * 5 minutes; the sign of the current delta is kept.
                    int delta = (newVal + 1) * 5;
                    // Only the sign of the old delta is read. With before at -10 and newVal 3, the
                    // new delta is -20. With a delta of 0, the result is positive, but this picker
                    // is hidden while the relativity is 0.
                    int before = getItem().getDelta();
                    if (before < 0) {
                        delta = -delta;
                    }
                    getItem().setDelta(delta);
                }
            };

    private final NumberPicker.OnValueChangeListener relativityListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // The offset is the one the delta picker shows (index n is (n + 1) * 5 minutes,
                    // at least 5), also when it was hidden while "at" was chosen.
                    int absDelta = (deltaPicker.getValue() + 1) * 5;

                    // Index 0 makes the delta negative, index 1 clears it, and index 2 makes it
                    // positive. INVISIBLE rather than GONE keeps the picker's space, so the other
                    // pickers do not shift.
                    switch (newVal) {
                        case 0:
                            deltaPicker.setVisibility(View.VISIBLE);
                            getItem().setDelta(-absDelta);
                            break;
                        case 1:
                            deltaPicker.setVisibility(View.INVISIBLE);
                            getItem().setDelta(0);
                            break;
                        case 2:
                            deltaPicker.setVisibility(View.VISIBLE);
                            getItem().setDelta(absDelta);
                            break;
                    }
                }
            };

    private final NumberPicker.OnValueChangeListener typeListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // Index 0 is SUNRISE and every other index is SUNSET, matching the two-entry
                    // mapping onViewCreated uses to set the picker.
                    if (newVal == 0) {
                        getItem().setTriggerType(Scene.TriggerType.SUNRISE);
                    } else {
                        getItem().setTriggerType(Scene.TriggerType.SUNSET);
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scene_schedule_time_relative, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setValue on a NumberPicker does not call its change listener, so attaching the listeners
        // before the values are restored below does not write back into the scene.
        deltaPicker = (NumberPicker) view.findViewById(R.id.deltas);
        setupPicker(deltaPicker, R.array.scene_schedule_relative_deltas);
        deltaPicker.setOnValueChangedListener(deltaListener);

        relativityPicker = (NumberPicker) view.findViewById(R.id.relativities);
        setupPicker(relativityPicker, R.array.scene_schedule_relative_relativities);
        relativityPicker.setOnValueChangedListener(relativityListener);

        typePicker = (NumberPicker) view.findViewById(R.id.types);
        setupPicker(typePicker, R.array.scene_schedule_relative_types);
        typePicker.setOnValueChangedListener(typeListener);

        pickersContainer = view.findViewById(R.id.pickers);
        disabledInfo = view.findViewById(R.id.disabled_info);
        locationButton = (Button) view.findViewById(R.id.set_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LocationActivity.class));
            }
        });

        Scene scene = getItem();
        // REGULAR_TIME has no entry of its own and shows the sunrise position. TimeTypeFragment
        // sets SUNRISE or SUNSET before this fragment is shown, so normally only those two arrive
        // here.
        switch (scene.getTriggerType()) {
            case REGULAR_TIME:
                typePicker.setValue(0);
                break;
            case SUNRISE:
                typePicker.setValue(0);
                break;
            case SUNSET:
                typePicker.setValue(1);
                break;
        }

        int delta = scene.getDelta();
        // This reverses the listener mapping: delta -15 gives relativity 0 and picker index 15 / 5
        // - 1 = 2. A delta of 0 hides the delta picker and leaves its index as it was, and that
        // index is what relativityListener uses if before or after is chosen next.
        if (delta == 0) {
            deltaPicker.setVisibility(View.INVISIBLE);
            relativityPicker.setValue(1);
        } else if (delta < 0) {
            deltaPicker.setVisibility(View.VISIBLE);
            relativityPicker.setValue(0);
            deltaPicker.setValue((-delta / 5) - 1);
        } else {
            deltaPicker.setVisibility(View.VISIBLE);
            relativityPicker.setValue(2);
            deltaPicker.setValue((delta / 5) - 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, not once in onViewCreated, so returning from
        // LocationActivity updates which views are visible.
        Property prop = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.location.getKey());

        boolean showPickers = false;
        // The pickers stay hidden if the property is missing, is not a JSON object, fails to parse
        // (the JSONException is logged), or has a latitude or longitude of exactly 0.
        if (prop != null && prop.getValue() instanceof JSONObject) {
            try {
                DmsLocation loc = new DmsLocation(prop.asJsonObject());
                if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                    showPickers = true;
                }
            } catch (JSONException e) {
                Log.e("ScheduleTimeRelative", "Could not get system location", e);
            }
        }

        pickersContainer.setVisibility(showPickers ? View.VISIBLE : View.GONE);
        disabledInfo.setVisibility(showPickers ? View.GONE : View.VISIBLE);
    }
}

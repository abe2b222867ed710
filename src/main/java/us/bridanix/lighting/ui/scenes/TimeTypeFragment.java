/*
 * Lets the user choose between a specific clock time and a time relative to sunrise or sunset, and
 * hosts the matching editor in R.id.time_content. The radio listener sets the scene's trigger type
 * and swaps the child fragment. timeMode remembers whether the scene used sunrise or sunset.
 * Because of that, switching to a specific time and back restores the same event instead of always
 * falling back to sunrise.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.ItemFragment;

public class TimeTypeFragment extends ItemFragment<Scene> {
    @Override
    protected Object getTitle() {
        return R.string.scene_schedule_time;
    }

    private Scene.TriggerType timeMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scene_schedule_time, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Scene s = getItem();
        RadioGroup group = (RadioGroup) view.findViewById(R.id.time_group);
        // The listener is attached before check because RadioGroup.check calls it, which loads the
        // first child editor. timeMode is read before check so that call already sees the scene's
        // sunrise or sunset choice.
        group.setOnCheckedChangeListener(checkListener);
        timeMode = s.getTriggerType();
        switch (timeMode) {
            case REGULAR_TIME:
                group.check(R.id.time_specifc);
                break;
            case SUNRISE:
                group.check(R.id.time_relative);
                break;
            case SUNSET:
                group.check(R.id.time_relative);
                break;
        }
    }

    private final RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            Scene s = getItem();
            boolean enableSpecificTime = id == R.id.time_specifc;
            ItemFragment<Scene> fragment;

            if (enableSpecificTime) {
                // timeMode is saved before the scene is set to REGULAR_TIME. For example, SUNSET
                // followed by a tap on specific stores SUNSET here, and a later tap on relative
                // sets SUNSET back.
                timeMode = s.getTriggerType();
                s.setTriggerType(Scene.TriggerType.REGULAR_TIME);
                Log.d("SceneEditActivity", "Pressed specific time button");
                fragment = new SpecificTimeFragment();
            } else {
                // When timeMode holds REGULAR_TIME, or anything else not SUNSET, the relative
                // choice starts at SUNRISE.
                if (timeMode == Scene.TriggerType.SUNSET) {
                    s.setTriggerType(Scene.TriggerType.SUNSET);
                } else {
                    s.setTriggerType(Scene.TriggerType.SUNRISE);
                }
                Log.d("SceneEditActivity", "Pressed relative time button");
                fragment = new RelativeTimeFragment();
            }

            // The trigger type is set before the child editor is created, so RelativeTimeFragment
            // reads SUNRISE or SUNSET rather than REGULAR_TIME when it sets up its pickers.
            getChildFragmentManager().beginTransaction().replace(R.id.time_content, fragment).commit();
        }
    };
}

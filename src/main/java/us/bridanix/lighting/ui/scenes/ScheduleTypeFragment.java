/*
 * Lets the user choose a scene's frequency with a radio group and shows the matching editor below
 * it. Three static maps tie the radio ids, the Scene.Frequency values and the editor classes
 * together. onViewCreated checks the button for the scene's current frequency. The check listener
 * stores the chosen frequency in the scene, creates the editor class by reflection and places it
 * in R.id.schedule_content through the child fragment manager. The scene comes from the hosting
 * SceneEditActivity, so the fragment needs that activity as its host.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.HashMap;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.ItemFragment;

public class ScheduleTypeFragment extends ItemFragment<Scene> {
    /**
     * typeById and idByType are inverses of each other over the same three pairs, so a frequency
     * or radio id added to one must also be added to the other and to fragmentByType.
     */
    private static final HashMap<Integer, Scene.Frequency> typeById = new HashMap<>();
    private static final HashMap<Scene.Frequency, Integer> idByType = new HashMap<>();
    /**
     * Each class is created with newInstance, so it needs an accessible no-argument constructor.
     */
    private static final HashMap<Scene.Frequency, Class<? extends Fragment>> fragmentByType = new HashMap<>();

    static {
        typeById.put(R.id.schedule_none, Scene.Frequency.NONE);
        typeById.put(R.id.schedule_once, Scene.Frequency.ONCE);
        typeById.put(R.id.schedule_every_week, Scene.Frequency.EVERY_WEEK);

        idByType.put(Scene.Frequency.NONE, R.id.schedule_none);
        idByType.put(Scene.Frequency.ONCE, R.id.schedule_once);
        idByType.put(Scene.Frequency.EVERY_WEEK, R.id.schedule_every_week);

        fragmentByType.put(Scene.Frequency.NONE, NeverScheduleFragment.class);
        fragmentByType.put(Scene.Frequency.ONCE, OnceScheduleFragment.class);
        fragmentByType.put(Scene.Frequency.EVERY_WEEK, EveryWeekFragment.class);
    }

    @Override
    protected Object getTitle() {
        return R.string.scene_edit_repeat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scene_schedule_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Scene s = ((SceneEditActivity) getActivity()).getItem();
        RadioGroup group = (RadioGroup) view.findViewById(R.id.schedule_group);
        // The listener is attached before check because RadioGroup.check calls it, and that call
        // loads the first editor for the scene's current frequency. The listener field is
        // initialized at construction, so it is not null here even though it is declared further
        // down.
        group.setOnCheckedChangeListener(checkListener);
        group.check(idByType.get(s.getFrequency()));
    }

    private final RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            Scene s = ((SceneEditActivity) getActivity()).getItem();
            Scene.Frequency f = typeById.get(id);
            s.setFrequency(f);
            Log.d("SceneEditActivity", "Pressed schedule type " + f.name());

            try {
                // When newInstance fails, the error is logged and the old editor is left in
                // schedule_content, while the scene keeps the frequency set above.
                Fragment fragment = fragmentByType.get(f).newInstance();
                getChildFragmentManager().beginTransaction()
                    .replace(R.id.schedule_content, fragment)
                    .commit();
            } catch (java.lang.InstantiationException e) {
                Log.e("SceneEditActivity", "Could not create schedule fragment", e);
            } catch (IllegalAccessException e) {
                Log.e("SceneEditActivity", "Could not create schedule fragment (no default constructor)", e);
            }
        }
    };
}

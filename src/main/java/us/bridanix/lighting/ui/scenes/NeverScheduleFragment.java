/*
 * Shows the fixed layout for a scene that has no schedule; nothing in the scene is read or changed
 * here.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.edit.ItemFragment;

public class NeverScheduleFragment extends ItemFragment<Scene> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.scene_schedule_never, container, false);
    }
}

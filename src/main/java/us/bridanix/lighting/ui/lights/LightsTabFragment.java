package us.bridanix.lighting.ui.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.ToolbarTitleFragment;

/**
 * Container tab that hosts LightsFragment in its own child fragment area, so detail views can
 * replace it inside the tab.
 */
public class LightsTabFragment extends ToolbarTitleFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.lights_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A LightsFragment is added only when the tab holds none yet; after recreation, or when
        // the tab's view comes back, the restored fragment (or the screen above it) stays.
        if (getChildFragmentManager().findFragmentById(R.id.lights_tab_content) == null)
            getChildFragmentManager().beginTransaction().replace(R.id.lights_tab_content, new LightsFragment()).commit();
    }

    @Override
    protected Object getTitle()
    {
        return R.string.tab_lights;
    }
}

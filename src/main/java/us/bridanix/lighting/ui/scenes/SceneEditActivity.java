/*
 * Edits a Scene through the EditActivity hooks. loadItem returns Scene.copy of the client's scene
 * for the id, createNewItem returns a fresh Scene, and createListFragment returns a
 * SceneEditFragment. All six ZoneController methods forward to delegate. onCreate also moves a
 * one-time scene's trigger time forward when it lies in the past.
 */
package us.bridanix.lighting.ui.scenes;

import android.os.Bundle;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.BaseDetailFragment;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.edit.EditListFragment;

/**
 * Scene editor; the ZoneController calls are forwarded to the first fragment, which is set in
 * onPostCreate.
 */
public class SceneEditActivity extends EditActivity<Scene> implements BaseDetailFragment.ZoneController
{
    /**
     * Null until onPostCreate, so any ZoneController call made before then throws a
     * NullPointerException.
     */
    private BaseDetailFragment.ZoneController delegate;

    public static void start(android.support.v4.app.Fragment fragment, int itemId, Mode mode, int requestCode)
    {
        startForResult(SceneEditActivity.class, fragment, itemId, mode, requestCode);
    }

    @Override
    public int setZoneLevel(int itemId, int level, boolean throttle)
    {
        return delegate.setZoneLevel(itemId, level, throttle);
    }

    @Override
    public int setZoneOn(int itemId, boolean on)
    {
        return delegate.setZoneOn(itemId, on);
    }

    @Override
    public Zone getZone(int itemId)
    {
        return delegate.getZone(itemId);
    }

    @Override
    public void registerListener()
    {
        delegate.registerListener();
    }

    @Override
    public void unregisterListener()
    {
        delegate.unregisterListener();
    }

    @Override
    public boolean isEditable()
    {
        return delegate.isEditable();
    }

    /**
     * An unknown id gives null. Otherwise the editor works on the result of Scene.copy, not on the
     * instance the client holds.
     */
    protected Scene loadScene(int id)
    {
        Scene scene = Application.getInstance().getClient().getScene(id);
        if (scene != null)
        {
            scene = Scene.copy(scene);
        }
        return scene;
    }

    @Override
    protected Scene loadItem(int id)
    {
        return loadScene(id);
    }

    protected Scene newScene()
    {
        return new Scene();
    }

    @Override
    protected EditListFragment<Scene> createListFragment()
    {
        return new SceneEditFragment();
    }

    @Override
    protected Scene createNewItem()
    {
        return newScene();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Whole seconds, matching the units the trigger time is compared in. For example, at now =
        // 1000 a one-time trigger of 900 becomes 1060; a repeating scene keeps its time.
        long now = System.currentTimeMillis() / 1000;

        // move a past trigger of a one-time scene to one minute from now
        if (getItem().getFrequency() == Scene.Frequency.NONE &&
            getItem().getTriggerTime() < now)
        {
            getItem().setTriggerTime(now + 60);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Assumes the first fragment managed by the activity implements ZoneController; a different
        // fragment order would throw a ClassCastException.
        delegate = (BaseDetailFragment.ZoneController)getSupportFragmentManager().getFragments().get(0);
    }
}

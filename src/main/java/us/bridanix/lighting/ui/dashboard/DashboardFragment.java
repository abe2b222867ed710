/*
 * Dashboard screen that lists recent or upcoming scenes, shows group buttons for lights and
 * shades, and plays a particle animation while lights are on. onResume registers three local
 * broadcast receivers and runs the zone and scene receivers once to load current data. The zone
 * receiver decides which group buttons exist, and the scene receiver refills the shared scenes
 * list that SceneAdapter renders. The segment control picks which loader runs and which row class
 * the adapter builds. The toggle button reports back through onStateChanged, which switches the
 * background and the particles; particles start only after the emitter container has been laid
 * out, and onPause undoes it all.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.PropertyBroadcastReceiver;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.client.command.RunSceneCommand;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.ui.ActionBarValueFragment;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.utils.ScreenUtils;
import us.bridanix.lighting.utils.ViewUtils;

public class DashboardFragment extends ActionBarValueFragment implements
        GroupControlButtonFragment.OnStateChangeListener {
    /**
     * FrameLayout that reports each layout pass to a single listener after its own children are
     * placed, so the listener sees the final bounds; the fragment uses it as the parent container
     * for the particles.
     */
    public static class EmitterContentView extends FrameLayout {
        public interface LayoutChangedListener {
            public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom);
        }

        private LayoutChangedListener listener;

        public EmitterContentView(Context context) {
            super(context);
        }

        public EmitterContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EmitterContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            if (listener != null) {
                listener.onLayoutChanged(changed, left, top, right, bottom);
            }
        }

        public void setOnLayoutChangedListener(LayoutChangedListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Runs the delayed particle start and the 5-second upcoming refresh; onPause removes both from
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Shared between the loaders, which clear and refill it, and SceneAdapter, which reads it by
     * position.
     */
    private final ArrayList<Scene> scenes = new ArrayList<>();
    private final SceneAdapter sceneAdapter = new SceneAdapter();

    private DashboardSegmentControl segmentControl;

    /**
     * layoutReady keeps startParticles from doing anything until the emitter container has
     * finished a layout pass; lightsOn remembers the last toggle state so particles can be
     * restarted after a relayout.
     */
    private boolean layoutReady = false, lightsOn = false;
    private View emitterView;
    private EmitterContentView emitterContent;
    /**
     * startParticles creates both emitters together and stopParticles clears them together, so a
     * null emitterA means no particles are running.
     */
    private com.plattysoft.leonids.ParticleSystem emitterA, emitterB;

    /**
     * Each button is null while it is not attached; updateControls and onPause add and remove
     * them.
     */
    private GroupControlButtonFragment toggleFragment = null,
            openShadesFragment = null, closeShadesFragment = null;

    /**
     * Builds one Leonids particle system whose particles are drawn inside emitterContent, located
     * by the id assigned in onViewCreated. Particle scale varies from 0.5 to 3 times, speed is
     * fixed at 0.01, rotation runs at 90 to 180 degrees per second, and each particle fades out
     * over its last 200 ms.
     */
    private com.plattysoft.leonids.ParticleSystem createParticles(int drawableResId, int maxParticles,
                                          long timeToLive) {
        return new com.plattysoft.leonids.ParticleSystem(getActivity(), maxParticles, drawableResId, timeToLive, emitterContent.getId())
                .setScaleRange(0.5f, 3f)
                .setSpeedRange(0.01f, 0.01f)
                .setRotationSpeedRange(90f, 180f)
                .setFadeOut(200L, new AccelerateInterpolator());
    }

    /**
     * Adds a group button and runs executePendingTransactions so the fragment exists before the
     * caller sets its controlled types.
     */
    private GroupControlButtonFragment addFragment(GroupControlButtonFragment.ButtonMode mode, int resId,
                                                   int offLabel, int onLabel,
                                                   GroupControlButtonFragment.OnStateChangeListener listener) {
        FragmentManager fm = getChildFragmentManager();
        GroupControlButtonFragment fragment = new GroupControlButtonFragment();
        fragment.configure(mode, offLabel, onLabel, listener);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(resId, fragment);
        ft.commit();
        fm.executePendingTransactions();

        return fragment;
    }

    private void removeFragment(GroupControlButtonFragment fragment) {
        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        ft.commit();
        // Applies the removal immediately rather than leaving it queued for a later pass.
        fm.executePendingTransactions();
    }

    /**
     * Renders the shared scenes list; the row class depends on the segment state at the moment a
     * new row is built.
     */
    private class SceneAdapter extends BaseAdapter {
        public Scene getSceneAt(int index) {
            return scenes.get(index);
        }

        @Override
        public int getCount() {
            return scenes != null ? scenes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getSceneAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DashboardSceneRow v;

            // Any recycled DashboardSceneRow is reused as-is. segmentListener therefore resets the
            // adapter on every segment switch, so rows of the other class are not recycled into
            // this list.
            if (convertView instanceof DashboardSceneRow) {
                v = (DashboardSceneRow)convertView;
            } else {
                if (segmentControl.getState() == DashboardSegmentControl.SegmentState.UPCOMING_SCENES) {
                    v = new UpcomingSceneRow(getActivity());
                } else {
                    v = new RecentSceneRow(getActivity());
                }
            }

            v.setScene(getSceneAt(position));

            return v;
        }
    }

    /**
     * Appends the scenes listed by getRunScenes that the client still knows, skipping unknown ids.
     * In remote mode nothing is added, so the list stays empty. The caller must clear scenes
     * first.
     */
    private void loadRecentScenes() {
        Application app = Application.getInstance();

        for (Integer sceneId : app.getRunScenes()) {
            final Scene scene = app.getClient().getScene(sceneId);

            if (scene != null && !MainActivity.remoteMode) {
                scenes.add(scene);
            }
        }
    }

    private void loadUpcomingScenes() {
        // Times are seconds since the epoch, and the window runs from now to two days ahead; e.g.
        // now = 1,000 gives maxTime = 1,000 + 172,800 = 173,800.
        long currentTime = (new Date().getTime()) / 1000;
        long maxTime = currentTime + 86400 * 2;

        for (Scene scene : Application.getInstance().getClient().getSceneList()) {
            // Scenes with no repeat frequency are never listed as upcoming.
            if (scene.getFrequency() == Scene.Frequency.NONE) {
                continue;
            }

            long eventTime = scene.getTriggerTime();
            // Both bounds are inclusive; as with recent scenes, remote mode adds nothing.
            if (eventTime >= currentTime && eventTime <= maxTime && !MainActivity.remoteMode) {
                scenes.add(scene);
            }
        }

        if (!scenes.isEmpty()) {
            // Orders by trigger time, earliest first; e.g. triggers 500, 200 and 900 become 200,
            // 500, 900.
            Collections.sort(scenes, new Comparator<Scene>() {
                @Override
                public int compare(Scene lhs, Scene rhs) {
                    return (int)(lhs.getTriggerTime() - rhs.getTriggerTime());
                }
            });
        }
    }

    /**
     * Re-anchors a help dialog that is already showing, found by the tag showHelp gives it, to the
     * all-lights toggle once the next global layout completes. If no help dialog is showing,
     * nothing is registered.
     */
    private void attachHelpOnLayout() {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("fragment_help");

        if (fragment instanceof HelpDialogFragment) {
            final HelpDialogFragment helpFragment = (HelpDialogFragment)fragment;

            final ViewTreeObserver vto = getView().getViewTreeObserver();

            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (toggleFragment != null) {
                        helpFragment.anchorTo(toggleFragment.getView());
                    }
                    // One-shot: the listener removes itself so later layouts do not keep moving
                    // the dialog.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    /**
     * Shows the help dialog pointing at the all-lights button when that view exists, and tags it
     * so attachHelpOnLayout can find it again.
     */
    private void showHelp() {
        HelpDialogFragment helpFragment = new HelpDialogFragment();

        if (getView() != null) {
            View toAnchor = getView().findViewById(R.id.all_lights_button);
            if (toAnchor != null) {
                helpFragment.anchorTo(toAnchor);
            }
        }

        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(helpFragment, "fragment_help");
            // Allowing state loss lets the dialog be added even after the activity has saved its
            // state. Any IllegalStateException still thrown is logged and sent to the error screen
            // instead of crashing.
            ft.commitAllowingStateLoss();
        } catch(IllegalStateException e) {
            Log.e("DashboardFragment", "*bw* Dashboard: showHelp would have crashed!\n" + e);
            ErrorManager.getInstance().showErrorActivity(1400, "Dashboard Internal Error", "Exception: " + e, false, getActivity());
        }

    }

    /**
     * Runs when emitterContent's bounds change. Running particles were placed for the old bounds,
     * so they are stopped. A one-shot layout listener then marks the layout ready and, if lights
     * are on, restarts them after startParticles' 1-second delay.
     */
    private void onEmitterLayoutChanged() {
        layoutReady = false;
        stopParticles();

        final ViewTreeObserver vto = getView().getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutReady = true;

                if (lightsOn) {
                    startParticles(true);
                }

                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Posted by startParticles(true); once the delay expires it performs the immediate start.
     */
    private final Runnable particleStarter = new Runnable() {
        @Override
        public void run() {
            startParticles(false);
        }
    };

    private void stopParticles() {
        // Cancels any pending delayed start first, so a start scheduled before this call cannot
        // recreate the emitters afterwards.
        handler.removeCallbacks(particleStarter);

        if (emitterA != null) {
            emitterA.stopEmitting();
            emitterB.stopEmitting();
            emitterA = null;
            emitterB = null;
        }
    }

    /**
     * Latest sorted zone list from the client. updateControls needs it to be non-null, and
     * zonesReceiver assigns it before onResume calls updateControls.
     */
    private IdentifiedList<Zone> devices = null;

    /**
     * Adds or removes group buttons to match the zones: any Shade or ShadeGroup zone brings in the
     * open and close shade buttons, and any other zone brings in the all-lights toggle. E.g. two
     * dimmers and no shades give count 2 and shadeCount 0, so the shade buttons are removed and
     * the toggle is kept or added. Buttons already present are left in place, so repeated calls do
     * not duplicate them.
     */
    private void updateControls() {
        int count = 0;
        int shadeCount = 0;
        for (Zone device : devices) {
            if (device.getDeviceType() == Zone.DeviceType.Shade
                    || device.getDeviceType() == Zone.DeviceType.ShadeGroup){
                shadeCount++;
            }
            else {
                count++;
            }
        }

        if(shadeCount > 0){
            if(openShadesFragment == null){
                // Shade buttons get no second label and no listener, so only the toggle reports
                // state back to this fragment.
                openShadesFragment = addFragment(GroupControlButtonFragment.ButtonMode.GROUP_BUTTON_ON,
                        R.id.open_all_shades_button, R.string.open_all_shades, 0, null);
                openShadesFragment.addControlledType(Zone.DeviceType.Shade);
                openShadesFragment.addControlledType(Zone.DeviceType.ShadeGroup);
            }
            if(closeShadesFragment == null){
                closeShadesFragment = addFragment(GroupControlButtonFragment.ButtonMode.GROUP_BUTTON_OFF,
                        R.id.close_all_shades_button, R.string.close_all_shades, 0, null);
                closeShadesFragment.addControlledType(Zone.DeviceType.Shade);
                closeShadesFragment.addControlledType(Zone.DeviceType.ShadeGroup);
            }
        }
        else {
            if (closeShadesFragment != null) {
                removeFragment(closeShadesFragment);
                closeShadesFragment = null;
            }
            if (openShadesFragment != null) {
                removeFragment(openShadesFragment);
                openShadesFragment = null;
            }
        }

        if (count > 0) {
            if (toggleFragment == null) {
                // The toggle takes this fragment as its listener, which is what drives
                // onStateChanged.
                toggleFragment = addFragment(GroupControlButtonFragment.ButtonMode.GROUP_BUTTON_TOGGLE,
                        R.id.all_lights_button, R.string.turn_all_lights_on,
                        R.string.turn_all_lights_off, this);
                toggleFragment.addControlledType(Zone.DeviceType.Switch);
                toggleFragment.addControlledType(Zone.DeviceType.Dimmer);
            }
        } else if (toggleFragment != null) {
            removeFragment(toggleFragment);
            toggleFragment = null;
        }
    }

    /**
     * Refreshes devices but rebuilds the buttons only when the id hash changes, with a null list
     * counted as hash 0; a change that keeps the same ids leaves the buttons untouched.
     */
    private final Client.IntentReceiver zonesReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            final int oldHash = (devices != null) ? devices.idHash() : 0;
            devices = Application.getInstance().getClient().getSortedZones();
            final int newHash = (devices != null) ? devices.idHash() : 0;

            if (oldHash != newHash) {
                updateControls();
            }
        }
    };

    /**
     * Reloads the list for the current segment; it clears first because both loaders only append.
     */
    private final Client.IntentReceiver scenesReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            scenes.clear();

            if (segmentControl.getState() == DashboardSegmentControl.SegmentState.UPCOMING_SCENES) {
                loadUpcomingScenes();
            } else {
                loadRecentScenes();
            }

            sceneAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reacts only to changes of the effective time zone property, and only re-binds the visible
     * rows without reloading the list.
     */
    private final BroadcastReceiver propertiesReceiver = new PropertyBroadcastReceiver(SystemPropertyKeys.effectiveTimeZone.getKey()) {
        @Override
        protected void onPropertiesChanged(PropertyList properties) {
            sceneAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs on every segment switch, and from onResume for the current state. Resetting the adapter
     * drops recycled rows of the other row class, and then the list is reloaded. The refresher is
     * cancelled and rescheduled only for upcoming scenes, so at most one is pending. The choice is
     * saved for onViewCreated to restore.
     */
    private final DashboardSegmentControl.CheckedChangeListener segmentListener = new DashboardSegmentControl.CheckedChangeListener() {
        @Override
        public void onStateChanged(DashboardSegmentControl segmentControl, DashboardSegmentControl.SegmentState state) {
            setListAdapter(sceneAdapter);
            scenesReceiver.onClientIntent(getActivity(), new Client.ClientIntent());

            handler.removeCallbacks(upcomingRefresher);
            if (state == DashboardSegmentControl.SegmentState.UPCOMING_SCENES) {
                handler.postDelayed(upcomingRefresher, 5000);
            }

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("DashboardPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("UpcomingScenesSelectedKey", state == DashboardSegmentControl.SegmentState.UPCOMING_SCENES);
            editor.apply();
        }
    };

    /**
     * Every 5 seconds while upcoming scenes are shown, reloads the list as soon as any listed
     * scene's trigger time has passed, which drops that scene from the window. It stops reposting
     * itself once another segment is selected.
     */
    private final Runnable upcomingRefresher = new Runnable() {
        @Override
        public void run() {
            if (segmentControl.getState() == DashboardSegmentControl.SegmentState.UPCOMING_SCENES) {
                final long currentTime = (new Date().getTime()) / 1000;

                for (Scene scene : scenes) {
                    if (currentTime >= scene.getTriggerTime()) {
                        // One reload covers every passed scene, so the loop stops at the first
                        // one.
                        scenesReceiver.onClientIntent(getActivity(), new Client.ClientIntent());
                        break;
                    }
                }

                handler.postDelayed(upcomingRefresher, 5000);
            }
        }
    };

    @Override
    protected Object getDefaultTitle() {
        return R.string.tab_dashboard;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return false;
    }

    /**
     * Teardown that mirrors onResume: stops timers and receivers and removes the group buttons so
     * onResume can add them again.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopParticles();
        handler.removeCallbacks(upcomingRefresher);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zonesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scenesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(propertiesReceiver);

        if (toggleFragment != null) {
            removeFragment(toggleFragment);
            toggleFragment = null;
        }

        if (openShadesFragment != null) {
            removeFragment(openShadesFragment);
            openShadesFragment = null;
        }

        if (closeShadesFragment != null) {
            removeFragment(closeShadesFragment);
            closeShadesFragment = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The remote button is shown only in remote mode.
        ImageButton remoteButton =
                (ImageButton) getView().findViewById(R.id.clickRemote);

        if (MainActivity.remoteMode){
            remoteButton.setVisibility(View.VISIBLE);
        }
        else {
            remoteButton.setVisibility(View.GONE);
        }

        segmentControl = (DashboardSegmentControl)view.findViewById(R.id.scenes_segment_control);
        // The listener is installed before the saved state is restored, so restoring upcoming
        // scenes through setState also fires it.
        segmentControl.setOnCheckedChangeListener(segmentListener);

        final SharedPreferences preferences = getActivity().getSharedPreferences("DashboardPreferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("UpcomingScenesSelectedKey", false)) {
            segmentControl.setState(DashboardSegmentControl.SegmentState.UPCOMING_SCENES);
        }

        setListAdapter(sceneAdapter);

        ImageButton helpButton = (ImageButton)view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

        // Help opens automatically only while the flag is unset, i.e. on the first view creation;
        // the flag is saved before the dialog is shown.
        if (!preferences.getBoolean("HelpDisplayedKey", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("HelpDisplayedKey", true);
            editor.apply();

            showHelp();
        }

        emitterView = view.findViewById(R.id.emitter);

        emitterContent = (EmitterContentView)view.findViewById(R.id.emitter_content);
        // Gives the container an id from ViewUtils.nextId; createParticles passes this id to
        // locate the particles' parent view.
        emitterContent.setId(ViewUtils.nextId());
        emitterContent.setOnLayoutChangedListener(new EmitterContentView.LayoutChangedListener() {
            @Override
            public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
                // Only layouts that change the container's bounds restart the particles.
                if (changed) {
                    onEmitterLayoutChanged();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position indexes straight into the shared scenes list, since the adapter's ids are
        // positions.
        final Scene scene = sceneAdapter.getSceneAt(position);

        // Send the run scene request
        Application.getInstance().getClient()
                .dispatchCommand(new RunSceneCommand(scene.getSceneId()),
                        new ResponseCallback(this, "DashboardFragment"));
    }

    /**
     * Called by the all-lights toggle. Turning on asks for particles without delay, though
     * startParticles does nothing until the layout is ready; lightsOn is stored so
     * onEmitterLayoutChanged can restart them later.
     */
    @Override
    public void onStateChanged(boolean newState) {
        if (newState) {
            getView().setBackgroundResource(R.drawable.dashboard_lights_on_background);
            startParticles(false);
        } else {
            getView().setBackgroundResource(R.drawable.dashboard_lights_off_background);
            stopParticles();
        }

        lightsOn = newState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On smaller screens the help dialog is re-anchored after a configuration change; large
        // screens do this in onResume.
        if (!ScreenUtils.isLargeScreen(getActivity())) {
            attachHelpOnLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each receiver is run once right after registering so current data loads without waiting
        // for a broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zonesReceiver,
                new IntentFilter("ACTION_ZONES_CHANGED"));
        zonesReceiver.onClientIntent(getActivity(), new Client.ClientIntent());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scenesReceiver,
                new IntentFilter("ACTION_SCENES_CHANGED"));
        scenesReceiver.onClientIntent(getActivity(), new Client.ClientIntent());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(propertiesReceiver,
                new IntentFilter("ACTION_SYSTEM_PROPERTIES_CHANGED"));

        // Runs the segment logic directly because onPause cancelled the refresher and the adapter
        // needs the row class for the current state.
        segmentListener.onStateChanged(segmentControl, segmentControl.getState());

        if (ScreenUtils.isLargeScreen(getActivity())) {
            attachHelpOnLayout();
        }

        // Called unconditionally because onPause removed the buttons while devices kept its old
        // list. zonesReceiver then sees an unchanged hash and would not rebuild them.
        updateControls();
    }

    // Particle system
    private void startParticles(boolean delayed) {
        // Nothing starts before emitterContent's layout is ready; onEmitterLayoutChanged calls
        // again once it is.
        if (!layoutReady) {
            return;
        }

        // Existing emitters are kept, so repeated calls never stack particle systems; a pending
        // delayed start is replaced.
        if (emitterA == null) {
            handler.removeCallbacks(particleStarter);

            if (delayed) {
                handler.postDelayed(particleStarter, 1000);
            } else {
                emitterA = createParticles(R.drawable.particle_a, 20, 10000);
                // Both emitters use emitterView as their source with gravity value 0 and 2
                // particles per second. They differ only in drawable and lifetime, 10 s and 9 s.
                emitterA.emitWithGravity(emitterView, 0, 2);
                emitterB = createParticles(R.drawable.particle_b, 20, 9000);
                emitterB.emitWithGravity(emitterView, 0, 2);
            }
        }
    }
}

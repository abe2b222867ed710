/*
 * Lists scenes, runs one when tapped, and switches to editing when asked. The scene list is
 * reloaded from the client on each "ACTION_SCENES_CHANGED" broadcast and once straight away in
 * onResume. A system property change only redraws the rows, for when the effective time zone
 * changes what they show. A local editMode flag, together with the remote-mode flag, decides which
 * menu actions are visible and what a row tap does. With no scenes, a paged empty view is shown:
 * two pages with arrow buttons in normal mode, or a single page in remote mode.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.PropertyBroadcastReceiver;
import us.bridanix.lighting.client.command.RunSceneCommand;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.edit.EditActivity.Mode;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.SceneScheduleFormatter;

public class ScenesFragment extends ListFragment {
    private boolean editMode = false;
    private ImageButton arrowLeft;
    private ImageButton arrowRight;

    /**
     * Reloads the sorted scenes, then rebuilds the menu, since Edit depends on there being scenes,
     * and the rows.
     */
    private final BroadcastReceiver sceneChangeReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            scenes = Application.getInstance().getClient().getSortedScenes();
            getActivity().invalidateOptionsMenu();
            getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Listens for the effective time zone property and only redraws, which refreshes the schedule
     * text in the rows.
     */
    private final BroadcastReceiver timeZoneChangeReceiver = new PropertyBroadcastReceiver(SystemPropertyKeys.effectiveTimeZone.getKey()) {
        @Override
        protected void onPropertiesChanged(PropertyList properties) {
            getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Null until the first reload in onResume; the menu code treats null the same as an empty
     * list.
     */
    private List<Scene> scenes = null;

    private void setEditMode(boolean isEditing) {
        // Acts only on a real change, then updates both the menu actions and the rows' isEditing
        // state.
        if(isEditing != editMode) {
            editMode = isEditing;
            getActivity().invalidateOptionsMenu();
            getAdapter().notifyDataSetChanged();
        }
    }

    private View createRemoteEmptyView() {
        View view = View.inflate(getActivity(), R.layout.remote_scenes_empty_view, null);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // A single-page adapter that hands back the page view already in the inflated layout
        // instead of creating one, so isViewFromObject can just compare identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return pager.findViewById(R.id.page_one);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });


        return view;
    }

    private View createScenesEmptyView() {
        View view = View.inflate(getActivity(), R.layout.scenes_empty_view, null);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // Kept in fields so onPageSelected can show or hide the arrows.
        arrowLeft = (ImageButton) view.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });

        arrowRight = (ImageButton) view.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });

        pager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Positions 0 and 1 map to the two page views already in the layout; getCount
                // keeps other positions from being asked for.
                int resId = 0;
                switch (position) {
                    case 0: resId = R.id.page_one; break;
                    case 1: resId = R.id.page_two; break;
                }
                return pager.findViewById(resId);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int i) { }
            public void onPageScrolled(int i, float v, int j) { }

            @Override
            public void onPageSelected(int position) {
                // With 2 pages, position 0 hides the left arrow and shows the right one, and
                // position 1 shows the left arrow and hides the right one, since 1 >= 2 - 1.
                arrowLeft.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                arrowRight.setVisibility(position >= pager.getAdapter().getCount() -1 ? View.GONE : View.VISIBLE);
            }
        };
        pager.addOnPageChangeListener(listener);

        // Called by hand so the arrows are correct for the first page before any page change
        // happens.
        listener.onPageSelected(0);
        return view;
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("ACTION_SCENES_CHANGED");
        // Registered before the direct call, so a change that arrives just after the manual reload
        // is still handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sceneChangeReceiver, filter);
        // Calls the receiver directly with an empty intent to load the scenes and refresh at once,
        // without waiting for a broadcast.
        sceneChangeReceiver.onReceive(getActivity(), new Client.ClientIntent());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timeZoneChangeReceiver, new IntentFilter("ACTION_SYSTEM_PROPERTIES_CHANGED"));

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers are unregistered here to pair with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sceneChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timeZoneChangeReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // In remote mode the context menu gets no scene actions.
        if(!MainActivity.remoteMode) {
            // regular scenes.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.scenes_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Asserts that the long-pressed item is a SceneRow in the adapter list before casting, so
        // the scene can be read from the row.
        Assert.assertTrue(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Assert.assertTrue(adapterMenuInfo.targetView instanceof SceneRow);
        SceneRow row = (SceneRow) adapterMenuInfo.targetView;

        Assert.assertNotNull(row.getScene());
        Scene scene = row.getScene();

        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                SceneEditActivity.start(this, scene.getSceneId(), Mode.Edit, 0);
                break;

            case R.id.action_duplicate:
                // Duplicate opens the editor with the source scene's id, and the editor saves the
                // result as a new scene.
                SceneEditActivity.start(this, scene.getSceneId(), Mode.Duplicate, 0);
                break;

            case R.id.action_remove:
                SceneScheduleFormatter.confirmDeleteScene(getActivity(), scene, new ResponseCallback(this, "Scenes"));
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Leaves edit mode without redrawing anything itself; the base onReset runs first.
        editMode = false;
    }

    @Override
    protected Object getDefaultTitle() {
        return !MainActivity.remoteMode ? R.string.tab_scenes : R.string.ra_tab_remote_scenes;
    }

    @Override
    protected View getEmptyView() {
        return !MainActivity.remoteMode ? createScenesEmptyView() : createRemoteEmptyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_fragment_with_dividers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        registerForContextMenu(getListView());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Edit mode only stays on while there are scenes and the app is not in remote mode, so
        // deleting the last scene turns it off. The & binds before && here.
        editMode = editMode & scenes != null && scenes.isEmpty() == false && !MainActivity.remoteMode;
        // Exactly one of Edit and Done is visible. Add is shown outside edit mode in normal mode,
        // even when there are no scenes.
        menu.findItem(R.id.action_edit).setVisible(!editMode && scenes != null && scenes.isEmpty() == false && !MainActivity.remoteMode);
        menu.findItem(R.id.action_add).setVisible(!editMode && !MainActivity.remoteMode);
        menu.findItem(R.id.action_done).setVisible(editMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scenes_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_edit:
                setEditMode(true);
                break;

            case R.id.action_done:
                setEditMode(false);
                break;

            case R.id.action_add:
                // -1 is passed as the scene id for a new scene.
                SceneEditActivity.start(this, -1, Mode.Add, 0);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rows = new ArrayList<RowItem>();

        for(final Scene s : scenes) {
            rows.add(new SceneRowItem(new SceneRowItem.SceneRowData(s) {
                @Override
                public boolean isEditing() {
                    // Read each time the row asks, so a rebuild after setEditMode switches every
                    // row at once.
                    return editMode;
                }

                @Override
                public void runRowAction(Context context, RowLayout row) {
                    super.runRowAction(context, row);
                    // In edit mode a tap opens the editor; otherwise it runs the scene straight
                    // away through the client.
                    if(editMode) {
                        SceneEditActivity.start(ScenesFragment.this, s.getSceneId(), Mode.Edit, 0);
                    } else {
                        Application.getInstance().getClient().dispatchCommand(new RunSceneCommand(s.getSceneId()), new ResponseCallback(ScenesFragment.this, "Scenes"));
                    }

                }
            }));
        }

        return rows;
    }
}

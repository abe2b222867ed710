/*
 * Base for fragments that show a list of RowItems from the subclass through a RowAdapter. The
 * adapter is created in onViewCreated and calls getItems() again on every notifyDataSetChanged,
 * which onResume triggers, so the rows are rebuilt each time the fragment resumes. A global layout
 * listener tells RowLayout rows to adjust when the root width changes. A row click is handed to
 * the clicked item's config.
 */
package us.bridanix.lighting.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.widgets.rows.RowAdapter;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;

public abstract class ListFragment extends ActionBarValueFragment {
    /**
     * Root width from the last handled layout pass. It starts at 0, so the first pass with a
     * nonzero width adjusts the rows.
     */
    private int lastWidth = 0;
    private View rootView = null;

    protected abstract List<RowItem> getItems();

    protected boolean hasDividers() {
        return false;
    }

    protected int getLayoutId() {
        // The layout is chosen from hasDividers(), so subclasses that want dividers only override
        // that hook.
        return hasDividers() ?
                R.layout.list_fragment_with_dividers : R.layout.list_fragment;
    }

    protected View getEmptyView() {
        return null;
    }

    protected boolean isEditing() {
        return false;
    }

    protected void onReset() {
    }

    protected RowAdapter createAdapter() {
        return new RowAdapter(getActivity()) {
            @Override
            public void notifyDataSetChanged() {
                // Refetching here means every notifyDataSetChanged call, including the one in onResume(),
                // rebuilds the rows from getItems().
                setItems(ListFragment.this.getItems());
                super.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must be set before getListView() use below, and before onResume calls
        // getAdapter().
        setListAdapter(createAdapter());

        View emptyView = getEmptyView();
        getListView().setEmptyView(emptyView);
        if (emptyView != null) {
            // The empty view is added to the list's parent and fills it, so the list can swap
            // between itself and the empty view.
            View parent = (View)getListView().getParent();
            ((ViewGroup)parent).addView(emptyView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        rootView = view;
        // The listener fires on every layout pass; comparing widths limits the row adjustment to
        // real width changes, for example a root going from 720 to 1280 on rotation adjusts once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = rootView.getWidth();
                        if (width != lastWidth) {
                            // getListView() can throw IllegalStateException while the list view is not
                            // available; that pass is skipped but the width is still recorded.
                            try {
                                ListView listView = getListView();
                                int childCount = listView.getChildCount();
                                for (int n = 0; n < childCount; n++) {
                                    View child = listView.getChildAt(n);
                                    // Only RowLayout children can adjust their width; other child
                                    // views are skipped.
                                    if (child instanceof RowLayout) {
                                        ((RowLayout) child).adjustWidth();
                                    }
                                }
                            } catch (IllegalStateException e) {
                                // Ignore
                            }
                            // The width is recorded even when the adjustment was skipped, so that
                            // width is not retried.
                            lastWidth = width;
                        }
                    }
                });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        RowAdapter adapter = getAdapter();

        // Handle an event.
        RowItem item = adapter.getItemAt(position);
        // Assumes each row view is a RowLayout; the item's config, not this fragment, decides what
        // a click does.
        item.getConfig().onRowClick(getActivity(), (RowLayout)v);
    }

    public RowAdapter getAdapter() {
        // Safe only because onViewCreated installs a RowAdapter through createAdapter().
        return (RowAdapter)super.getListAdapter();
    }

    @Override
    public ListAdapter getListAdapter() {
        // Routes the framework getter through the typed one, so both return the same adapter.
        return getAdapter();
    }


    @Override
    public void onResume() {
        super.onResume();

        RowAdapter adapter = getAdapter();
        // Through the overridden notifyDataSetChanged, this reloads getItems() each time the
        // fragment resumes.
        adapter.notifyDataSetChanged();
    }
}

/*
 * List fragment that releases the views of its RowAdapter when it is torn down or when its adapter
 * is replaced. Adapters of other types, and null, are ignored. onPause() releases rows only when getActivity() is
 * null or finishing, and onDestroy() always does, so releaseViews may be called twice on the same adapter.
 */
package us.bridanix.lighting.ui;

import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import us.bridanix.lighting.ui.widgets.rows.RowAdapter;

/**
 * A list fragment that renders row components and releases the views of its row adapter
 * when the fragment is torn down.
 */
public class BaseListFragment extends ListFragment {

    /**
     * Releases the views held by a row adapter.
     */
    private void releaseAdapterViews(ListAdapter adapter) {
        // The instanceof check also filters out a null adapter.
        if (adapter instanceof RowAdapter) {
            RowAdapter rowAdapter = (RowAdapter) adapter;
            rowAdapter.releaseViews();
        }
    }

    /**
     * Releases row views when the parent activity is gone or finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Rows are released here only when getActivity() is missing or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            releaseRowViews();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        releaseRowViews();
    }

    /**
     * Releases the views of the previous adapter before a new one is set.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Setting the same adapter again keeps its views; only a replaced adapter is released.
        if (adapter != getListAdapter()) {
            releaseAdapterViews(getListAdapter());
        }
        super.setListAdapter(adapter);
    }

    /**
     * Releases the row views of the current adapter.
     */
    protected void releaseRowViews() {
        // This acts on the current adapter, which is still set afterwards.
        releaseAdapterViews(getListAdapter());
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}

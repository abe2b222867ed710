/*
 * List fragment that releases the views of its RowAdapter when it is torn down or when its adapter
 * is replaced. Adapters of other types, and null, are ignored. A() releases rows only when n() is
 * null or finishing, and B() always does, so releaseViews may be called twice on the same adapter.
 */
package us.bridanix.lighting.ui;

import android.support.v4.app.t;
import android.widget.ListAdapter;

import us.bridanix.lighting.ui.widgets.rows.RowAdapter;

/**
 * A list fragment that renders row components and releases the views of its row adapter
 * when the fragment is torn down.
 */
public class BaseFragment2 extends t {

    /**
     * Releases the views held by a row adapter.
     */
    private void refreshAdapter(ListAdapter adapter) {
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
    public void A() {
        super.A();
        // Rows are released here only when n() is missing or finishing.
        if (n() == null || n().isFinishing()) {
            refreshRows();
        }
    }

    @Override
    public final void B() {
        super.B();
        refreshRows();
    }

    /**
     * Releases the views of the previous adapter before a new one is set.
     */
    @Override
    public void a(ListAdapter adapter) {
        // Setting the same adapter again keeps its views; only a replaced adapter is released.
        if (adapter != c()) {
            refreshAdapter(c());
        }
        super.a(adapter);
    }

    /**
     * Releases the row views of the current adapter.
     */
    protected void refreshRows() {
        // This acts on the current adapter, which is still set afterwards.
        refreshAdapter(c());
    }

    @Override
    public final void i() {
        super.i();
    }
}

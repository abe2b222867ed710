/*
 * Base fragment whose subclasses release resources in closeIfFinishing. onPause() calls it only when getActivity()
 * is null or finishing, and onDestroy() always calls it. Implementations may therefore run twice and must
 * tolerate repeated calls.
 */
package us.bridanix.lighting.ui;

/**
 * Base class inherited by Lighting fragments. Calls {@link #closeIfFinishing()} when the
 * fragment is torn down or the parent activity is finishing.
 *
 * @see us.bridanix.lighting.ui.BaseActivity
 */
public class BaseFragment extends android.support.v4.app.Fragment {

    /**
     * Override this callback to release resources when the parent activity is finished or the
     * current fragment is closed.
     */
    protected void closeIfFinishing() {
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hook runs here only when getActivity() is missing or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            closeIfFinishing();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This call is unconditional, so the hook always runs at least once here.
        closeIfFinishing();
    }
}

/*
 * Base dialog fragment whose subclasses release resources in closeIfFinished. onPause() calls the hook
 * only when getActivity() is null or reports finishing, and onDestroy() always calls it. An implementation can
 * therefore run twice and should tolerate that.
 */
package us.bridanix.lighting.ui;

/**
 * Base class inherited by Lighting dialog fragments. Calls {@link #closeIfFinished()} when the
 * fragment is torn down or the parent activity is finishing.
 *
 * @see us.bridanix.lighting.ui.BaseActivity
 */
public class BaseDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Override this callback to release resources when the parent activity is finished or the
     * current fragment is closed.
     */
    protected void closeIfFinished() {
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
            closeIfFinished();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This call is unconditional, so cleanup always happens here even if onPause() skipped it.
        closeIfFinished();
    }
}

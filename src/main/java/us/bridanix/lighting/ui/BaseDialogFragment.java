/*
 * Base dialog fragment whose subclasses release resources in closeIfFinished. A() calls the hook
 * only when n() is null or reports finishing, and B() always calls it. An implementation can
 * therefore run twice and should tolerate that.
 */
package us.bridanix.lighting.ui;

/**
 * Base class inherited by Lighting dialog fragments. Calls {@link #closeIfFinished()} when the
 * fragment is torn down or the parent activity is finishing.
 *
 * @see us.bridanix.lighting.ui.BaseActivity
 */
public class BaseDialogFragment extends android.support.v4.app.g {

    /**
     * Override this callback to release resources when the parent activity is finished or the
     * current fragment is closed.
     */
    protected void closeIfFinished() {
    }

    @Override
    public final void i() {
        super.i();
    }

    @Override
    public void A() {
        super.A();
        // The hook runs here only when n() is missing or finishing.
        if (n() == null || n().isFinishing()) {
            closeIfFinished();
        }
    }

    @Override
    public final void B() {
        super.B();
        // This call is unconditional, so cleanup always happens here even if A() skipped it.
        closeIfFinished();
    }
}

/*
 * Base fragment whose subclasses release resources in closeIfFinishing. A() calls it only when n()
 * is null or finishing, and B() always calls it. Implementations may therefore run twice and must
 * tolerate repeated calls.
 */
package us.bridanix.lighting.ui;

/**
 * Base class inherited by Lighting fragments. Calls {@link #closeIfFinishing()} when the
 * fragment is torn down or the parent activity is finishing.
 *
 * @see us.bridanix.lighting.ui.BaseActivity
 */
public class BaseFragment extends android.support.v4.app.h {

    /**
     * Override this callback to release resources when the parent activity is finished or the
     * current fragment is closed.
     */
    protected void closeIfFinishing() {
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
            closeIfFinishing();
        }
    }

    @Override
    public void B() {
        super.B();
        // This call is unconditional, so the hook always runs at least once here.
        closeIfFinishing();
    }
}

/*
 * Shows a dialog built elsewhere through a DialogFragment: onCreateDialog hands that dialog back,
 * and cancel events go to an optional listener. Create it with newInstance, since the plain
 * constructor leaves both fields null.
 */
package com.amazon.geo.mapsv2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class MapErrorDialogFragment extends DialogFragment {
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog dialog;

    public static MapErrorDialogFragment newInstance(final Dialog dialog, final DialogInterface.OnCancelListener cancelListener) {
        final MapErrorDialogFragment result = new MapErrorDialogFragment();
        result.dialog = dialog;
        result.cancelListener = cancelListener;
        // Retaining keeps this instance, and so its unsaved fields, across activity recreation.
        // Without it, a rebuilt fragment would have no dialog to return.
        result.setRetainInstance(true);

        return result;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // The listener is optional; when it is null, a cancel does nothing here.
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return this.dialog;
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        super.show(manager, tag);
    }
}

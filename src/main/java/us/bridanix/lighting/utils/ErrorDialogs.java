/*
 * Decides whether a server Response signals an error and, when the context is a live Activity,
 * shows the error in an alert dialog with a single OK button. It returns true for an error and
 * false for a null or successful response. Without a usable Activity it returns the same result
 * but shows nothing.
 */
package us.bridanix.lighting.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.ErrorCodes;
import us.bridanix.lighting.client.Response;

public class ErrorDialogs {
    public static boolean showErrorDialog(Context context, Response response) {
        boolean error = true;

        if (response == null) {
            error = false;
        } else if (context == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            error = response.hasError() || ErrorCodes.isFailure(response.getStatus());
        } else if (response.hasError()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            // An explicit error takes priority and its message is built with the context; a
            // failing status alone uses getErrorText instead.
            dialog.setMessage(response.getErrorMessage(context));
            dialog.setNeutralButton(R.string.ok, null);
            dialog.show();
        } else if (ErrorCodes.isFailure(response.getStatus())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setMessage(response.getErrorText());
            dialog.setNeutralButton(R.string.ok, null);
            dialog.show();
        } else {
            error = false;
        }

        return error;
    }
}

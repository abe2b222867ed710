/*
 * Builds non-cancelable alert dialogs and keeps every dialog shown through showDialog in a static
 * concurrent map, keyed by dialog, with the Context that showed it as the value. A dismiss
 * listener removes the entry whenever the dialog closes. dismissDialog and dismissAllDialogs only
 * close dialogs registered under the same Context, so a caller can clear its own dialogs without
 * touching another's. showToast posts a long toast through the main activity instance.
 */
package us.bridanix.lighting.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import us.bridanix.lighting.ui.MainActivity;

public class DialogHelper {
    /**
     * Shared across all callers for the life of the process; an entry goes away on dismissDialog
     * or through the dismiss listener set in showDialog.
     */
    private static ConcurrentHashMap<AlertDialog, Context> openDialogs = new ConcurrentHashMap<AlertDialog, Context>();

    public static AlertDialog.Builder createDialog(int title, int message, Context context)
    {
        return createDialog(context.getString(title),context.getString(message),context);
    }

    public static AlertDialog.Builder createDialog(String title, String message, Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Back presses and outside touches won't close the dialog, so callers must add buttons or
        // close it through dismissDialog.
        dialog.setCancelable(false);
        return dialog;
    }

    public static AlertDialog showDialog(AlertDialog.Builder builder, final Context context)
    {
        AlertDialog dialog = builder.create();
        // The listener removes the entry however the dialog closes, whether by a button,
        // dismissDialog or anything else, so closed dialogs don't stay in the map.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (openDialogs.containsKey(dialog)) {
                    Log.d("popup", "*dlg* showDialogBox: OnDismissListener - removing from map - " + dialog);
                    openDialogs.remove(dialog);
                }
            }
        });
        Log.d("popup", "*dlg* showDialogBox: showing - adding to map - " + dialog);
        openDialogs.put(dialog, context);
        dialog.show();
        return dialog;
    }

    public static void dismissDialog(AlertDialog dialog, Context context)
    {
        if (dialog != null && openDialogs.containsKey(dialog))
        {
            // Compares by reference: a dialog shown with activity A is left alone when activity B
            // asks for it to be dismissed.
            if (context == openDialogs.get(dialog))
            {
                Log.d("popup", "*dlg* dismissDialogBox: context match - removing from map - " + dialog + ", isShowing/dismissing = " + dialog.isShowing());
                // Removed before dismiss(), so when the listener runs it finds no key and skips
                // its own removal.
                openDialogs.remove(dialog);
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }
    }

    public static void dismissAllDialogs(Context context)
    {
        Log.d("popup", "*dlg* dismissAllDialogBox: called w/ context = " + context);
        // Removing entries from a ConcurrentHashMap while iterating it doesn't throw; the iterator
        // is weakly consistent.
        for (Map.Entry<AlertDialog, Context> entry : openDialogs.entrySet()) {
            dismissDialog(entry.getKey(), context);
        }
    }

    public static void showToast(String error) {
        Toast.makeText(MainActivity.getInstance(), error, Toast.LENGTH_LONG).show();

    }
}

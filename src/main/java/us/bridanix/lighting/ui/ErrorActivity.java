/*
 * Fills an error screen from intent extras, using string resources for any missing text and -1 for
 * a missing number. It logs the error and hands the full extras bundle to ErrorManager for its
 * file log. When the intent has no extras, nothing is filled in and the dismiss button gets no
 * handler, so only a long press on the title closes the screen.
 */
package us.bridanix.lighting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import us.bridanix.lighting.R;
import us.bridanix.lighting.error.ErrorManager;

/*
 * Shows an error with its title, number and message. Back navigation is only
 * allowed when the "AllowBack" extra is set; otherwise back goes to the home screen.
 * Long pressing the title or pressing the dismiss button closes this screen.
 */
public class ErrorActivity extends BaseActivity {
    private static final String LOG_TAG = ErrorActivity.class.getSimpleName();

    /**
     * Set only from the "AllowBack" extra, and stays false when the intent has no extras.
     */
    private boolean allowBack;

    @Override
    public void onBackPressed() {
        if (allowBack) {
            super.onBackPressed();
        } else {
            // disallow back
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_error_activity);

        // Marks this screen to be finished on the close event, with the same flag the other
        // screens set.
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);

        // Touches outside the window do not close this screen.
        setFinishOnTouchOutside(false);

        TextView tv = (TextView) findViewById(R.id.error_title);
        tv.setClickable(true);
        tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                finish();
                return true;
            }
        });

        Bundle bun = getIntent().getExtras();
        if (null != bun) {

            String errorToolTitle = bun.getString("ErrorToolTitle", getString(R.string.ra_error));
            String errorTitle = bun.getString("ErrorTitle", getString(R.string.ra_general_error));
            String errorMessage = bun.getString("ErrorMessage", getString(R.string.ra_err_fatal));
            String backMessage = bun.getString("BackMessage", getString(R.string.ra_back_to_retry));
            int errorNum = bun.getInt("ErrorNum", -1);

            allowBack = bun.getBoolean("AllowBack", false);

            Log.d(LOG_TAG, "*bw* ErrorActivity: #"+errorNum + " - " + errorTitle + " - " + errorMessage);

            ErrorManager.getInstance().logErrorToFile(bun, this);

            // writing values
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(errorToolTitle);

            TextView errorTitleText = (TextView) findViewById(R.id.error_title);
            errorTitleText.setText(errorTitle);

            TextView errorText = (TextView) findViewById(R.id.error_number);
            // Formats the number into the support-reference text; the default of -1 is shown as it
            // is.
            errorText.setText(String.format(getString(R.string.ra_err_num_support_ref), errorNum));

            TextView errorBodyText = (TextView) findViewById(R.id.error_message);
            errorBodyText.setText(errorMessage);

            TextView errorBackText = (TextView) findViewById(R.id.error_back);
            // The back hint is blanked when back is not allowed, which matches onBackPressed.
            errorBackText.setText(allowBack ? backMessage : "");

            Button dismiss = (Button) findViewById(R.id.dismiss_error_button);
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

}

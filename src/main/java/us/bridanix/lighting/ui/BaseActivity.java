/*
 * Base activity for the app's screens. It locks phones to portrait, lets CustomViewFactory build
 * views before the default inflater, and installs the layout's toolbar when there is one.
 * Activities started with EXTRA_FINISH_ON_CLOSE_EVENT finish on an ACTION_FINISH_MODALS local
 * broadcast. They also finish when they are restored with a saved start time different from the
 * current application's. releaseResources undoes the registration and reports the window as
 * dismissed through reflection. It runs from finish, from onPause while finishing and from
 * onDestroy, so it may run more than once for one activity.
 */
package us.bridanix.lighting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.widgets.CustomViewFactory;
import us.bridanix.lighting.utils.ScreenUtils;

/**
 * Base class inherited by Lighting activities.
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    private final BroadcastReceiver closeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A second close event, or one arriving after finish was called, is ignored.
            if (!BaseActivity.this.isFinishing()) {
                Log.i("LightingActivity", "Closing activity on close event: " + BaseActivity.this);
                BaseActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only non-tablets are forced to portrait; tablets keep the default orientation.
        if (!ScreenUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // A null result from the factory means it does not handle this tag, so the standard
        // inflation path is used.
        View result = CustomViewFactory.createView(name, context, attrs);
        if (result == null) {
            result = super.onCreateView(parent, name, context, attrs);
        }
        return result;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View result = CustomViewFactory.createView(name, context, attrs);
        if (result == null) {
            result = super.onCreateView(name, context, attrs);
        }
        return result;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        Log.d("LightingActivity", "*bw* LightingActivity: onDestroy");
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resources are released here only when the activity is finishing, not on an ordinary
        // pause.
        if (isFinishing()) releaseResources();
    }

    @Override
    public void finish() {
        super.finish();
        // Calling releaseResources from finish as well as onDestroy lets it run before destruction
        // completes.
        releaseResources();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; layouts without R.id.toolbar are left as they are.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (shouldFinishOnClose()) {

            // close out of any redundant activities on app restart
            if (savedInstanceState != null
                    && savedInstanceState.containsKey("PARAM_APPLICATION_INSTANCE_ID")
                    && savedInstanceState.getLong("PARAM_APPLICATION_INSTANCE_ID") != Application.getInstance().getStartTime()) {

                Log.i("LightingActivity", "Closing activity on app instance id change: " + this);
                // An activity finished here never registers the receiver, but releaseResources
                // still unregisters it.
                finish();
            } else {
                // close this activity when modals are asked to finish
                Log.i("LightingActivity", "Registering activity for close events: " + this);
                IntentFilter filter = new IntentFilter("ACTION_FINISH_MODALS");
                android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(closeEventReceiver, filter);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the app start time to end the activity on restart
        if (shouldFinishOnClose()) {
            // This value is compared in onPostCreate after a restore to detect a different
            // application run.
            long appId = Application.getInstance().getStartTime();
            Log.i("LightingActivity", "Saving current application instance id: " + appId);
            outState.putLong("PARAM_APPLICATION_INSTANCE_ID", appId);
        }
    }

    /**
     * Whether this activity finishes on close events, as requested by its intent extra.
     */
    protected boolean shouldFinishOnClose() {
        return getIntent().getBooleanExtra("EXTRA_FINISH_ON_CLOSE_EVENT", false);
    }

    protected void releaseResources() {

        if (shouldFinishOnClose()) {
            Log.i("LightingActivity", "Unregistering activity from close events: " + this);
            // Unregistering happens whenever the flag is set, even when onPostCreate finished
            // early without registering.
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(closeEventReceiver);
        }

        // tell the input method manager, via reflection, that this window is gone
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Class<?> immClass = Class.forName("android.view.inputmethod.InputMethodManager");
            // The lookup and call are reflective; any of the four failures below is logged and
            // teardown goes on.
            Method method = immClass.getMethod("windowDismissed", new Class[]{IBinder.class});
            IBinder windowToken = getWindow().getDecorView().getWindowToken();
            method.invoke(imm, windowToken);
        } catch (ClassNotFoundException e) {
            Log.w("LightingActivity", "Could not dismiss window of InputMethodManager", e);
        } catch (NoSuchMethodException e) {
            Log.w("LightingActivity", "Could not dismiss window of InputMethodManager", e);
        } catch (InvocationTargetException e) {
            Log.w("LightingActivity", "Could not dismiss window of InputMethodManager", e);
        } catch (IllegalAccessException e) {
            Log.w("LightingActivity", "Could not dismiss window of InputMethodManager", e);
        }
    }
}

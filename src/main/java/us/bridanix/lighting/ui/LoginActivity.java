/*
 * Runs the cloud-account sign-in and remote-setup flows in one activity, picking the flow from the
 * Login_Mode extra in onCreate. Sign-in first tries stored tokens. Failing that, it opens the
 * accounts authorize page in an external browser or the embedded WebView and reads the tokens from
 * the redirect URI in handleAuthRedirect or handleRedirect. Remote setup walks numbered steps 0 to
 * 6 in runRemoteSetupStep, storing the step both in app preferences and on the hub so the two
 * copies can be compared and resumed. Cloud helpers return Integer status codes or result objects.
 * The fastForward flag with loginFailureReason turns later calls into quick exits and decides how
 * finishLogin ends the activity.
 */
package us.bridanix.lighting.ui;

import cloud.artik.api.DevicesApi;
import cloud.artik.api.TokensApi;
import cloud.artik.api.UsersApi;
import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.client.Configuration;
import cloud.artik.client.auth.OAuth;
import cloud.artik.model.Device;
import cloud.artik.model.DeviceArray;
import cloud.artik.model.DeviceEnvelope;
import cloud.artik.model.DevicesEnvelope;
import cloud.artik.model.RefreshTokenResponse;
import cloud.artik.model.TokenInfoSuccessResponse;
import cloud.artik.model.UserEnvelope;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.HubController;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.utils.AppConfiguration;
import us.bridanix.lighting.utils.HashGenerator;
import us.bridanix.lighting.utils.PreferenceUtils;
import us.bridanix.lighting.utils.SystemPropertyUtils;

public class LoginActivity extends BaseActivity {
    private static final String logTag = LoginActivity.class.getSimpleName();
    /**
     * Always null, so buildAuthUrl never adds an account_type parameter.
     */
    private static final String accountType = null;
    /**
     * Percent of the token lifetime after which the refresh timer fires. With expiresIn 1,000,000
     * s, the first refresh is due 70,000 s after the token was issued. Each failed refresh adds 3,
     * and only this class writes it. Being static, a raised value carries over to later instances
     * of this activity.
     */
    private static int tokenRefreshProgress = 7;

    /**
     * Set while the sign-in thread body runs. It is static, so a second activity instance cannot
     * start another thread. handleAuthRedirect reads it to hand new tokens to the waiting thread
     * instead of fetching the profile itself.
     */
    private static boolean remoteSignInRunning = false;
    /**
     * Guards that keep promptRemoteSetup and promptUserLogin from stacking a second dialog. A Yes
     * or cancel choice clears its guard, and setRemoteAcctSetup(true) clears both. Later and Never
     * leave them set, so further prompts in this process go straight to continueLocally.
     */
    private static boolean remoteSetupPrompted = false;
    private static boolean loginPromptShown = false;

    /**
     * Why the last attempt ended early. It is set together with fastForward, then read once and
     * reset by finishLogin, where only NoInternet gets its own handling.
     */
    private enum LoginFailureReason {
        None,
        ErrorScreen,
        BadConnection,
        NoNetwork,
        NoInternet
    }

    // last known connectivity
    private static int lastConnectionCategory = -1;

    /**
     * Handler of the thread that built the activity. It only posts tokenExpirationTimer, which
     * hands the blocking refresh to a new thread, so no network call runs on this handler's
     * thread.
     */
    private Handler tokenTimerHandler = new Handler();
    /**
     * Runs on its own thread. A successful refresh has already re-armed the expiration timer
     * inside refreshUserToken, so here it only rebuilds an open cloud connection with the new
     * token. On failure the refresh point moves 3 percent later and the timer is re-armed: from 7
     * percent, the 32nd failure pushes it to 103 and clears all tokens instead. When that later
     * point has already passed, getRefreshDelay gives 0 and the retry runs at once.
     */
    private Runnable refreshTokenRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "*bw* RefreshTokenThread BG Instance: "
                    + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI") + ", "
                    + this);
            // Lowers this thread's priority because the refresh is background work that can block
            // on the network.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (refreshUserToken()) {
                if (isRemoteCloudConnected()) {
                    remoteCloudDisconnect();
                    remoteCloudConnect();
                }
            } else {
                tokenRefreshProgress += 3;
                if (tokenRefreshProgress <= 100) {
                    startTokenExpirationTimer();
                } else {
                    clearTokens();
                }
            }
        }
    };
    /**
     * Fires when the refresh delay ends. It starts refreshTokenRunnable on a new thread because
     * the refresh makes blocking cloud calls.
     */
    private Runnable tokenExpirationTimer = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, "*bw* RefreshTokenTimer: User Token about to Expire: "
                    + HashGenerator.sha1(Client.accessToken)
                    + "\nTime since refresh: " + getTokenAgeSeconds()
                    + ", Time left: " + (Client.expiresIn - getTokenAgeSeconds()));
            new Thread(refreshTokenRunnable).start();
        }
    };

    /**
     * Shows the splash and, once its button is pressed, opens the authorize page in the external
     * browser with no extra parameters. The redirect then returns through onNewIntent as a remote
     * sign-in, because isLocalOnly is false. When haveLoginConnection fails or fastForward is
     * already set, it calls finishLogin and returns false, and the sign-in thread then treats the
     * token wait as cancelled.
     */
    private boolean signInWithWebPage() {
        Log.d(logTag, "*bw* signinWithWebPage");
        boolean requesting = false;
        if (haveLoginConnection()) {
            // haveLoginConnection may have just set fastForward for codes 10, 11 or 12, so this
            // check sees that result as well.
            if (!fastForward) {
                setContentView(R.layout.login_activity);
                showSplash(new Runnable() {
                    @Override
                    public void run() {
                        loadWebPage("authorize", true, false, true, "");
                    }
                });
                requesting = true;
            }
        }
        if (!requesting) {
            finishLogin();
        }
        return requesting;
    }

    /**
     * When the MACs match, the hub's step wins and is copied into the app's preference: app 3 and
     * hub 5 gives 5 and stores 5 locally. When the MACs differ, the hub's step is not read and the
     * app's own step is returned unchanged.
     */
    private int getRemoteSetupState() {
        int appState = getAppRss();
        if (!getAppMacAddress().equals(getHubMacAddress())) {
            Log.d(logTag, "*bw* getRemoteSetupState: mac mismatch - step = " + appState);
        } else {
            int hubState = getHubRss();
            int state = appState;
            if (hubState != appState) {
                setAppRss(hubState);
                state = hubState;
            }
            Log.d(logTag, "*bw* getRemoteSetupState: " + state + ", app: " + appState + ", hub: " + hubState);
            appState = state;
        }
        return appState;
    }

    /**
     * Posts setupTimeoutRunnable from the main thread, so it runs there even when step 5 is
     * started from a worker thread.
     */
    private Handler setupHandler = new Handler();
    /**
     * Armed for 10 seconds when step 5 starts. If the step is still 5 when it fires, no new
     * refresh token has come from the hub, and step 5's error screen is shown.
     * statusUpdateReceiver removes it when the token arrives.
     */
    private Runnable setupTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getRemoteSetupState() == 5) {
                showSetupError(5);
            }
        }
    };
    /**
     * Listens for the ACTION_STATUS_UPDATE broadcasts registered in onCreate. A
     * SystemPropertiesChanged update carrying a non-empty refresh-token property completes the
     * hand-off when setup is at step 5 and MainActivity.remoteMode is false: the timeout is
     * cancelled and setup resumes at step 6. Updates without the property, with an empty value, or
     * in remote mode change nothing.
     */
    private Client.IntentReceiver statusUpdateReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            Response response = intent.getStatusUpdate();
            if (response != null) {
                if (response.getService().equals("SystemPropertiesChanged")) {
                    try {
                        JSONObject props = response.getJSONObject(SystemPropertyKeys.propertyList.getKey());
                        if (props.has(SystemPropertyKeys.samsungRefreshToken.getKey())) {
                            String token = props.getString(SystemPropertyKeys.samsungRefreshToken.getKey());
                            Log.d(logTag, "*bw* mStatusUpdateReceiver - refresh token updated: "
                                    + HashGenerator.sha1(token));
                            // An empty token value does not count as the hand-off finishing.
                            if (!token.equals("")) {
                                if (getRemoteSetupState() == 5) {
                                    if (!MainActivity.remoteMode) {
                                        setupHandler.removeCallbacks(setupTimeoutRunnable);
                                        resumeRemoteSetup(6);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any JSONException from reading the property list or the token drops the
                        // update with only a log.
                        Log.e(logTag, "Invalid status update: " + response);
                    }
                }
            } else {
                Log.e(logTag, "Invalid status update: " + response);
            }
        }
    };

    /**
     * Read by the sign-in thread after waitForTokens returns. signalTokenWait sets it to false
     * only for signalTokenWait(true), which handleAuthRedirect sends after storing tokens.
     */
    private boolean tokenWaitCancelled = true;
    /**
     * Monitor the sign-in thread waits on and signalTokenWait notifies.
     */
    private Boolean tokenWaitLock = true;
    /**
     * Singletons fetched when this activity object is created, so they refer to the MainActivity
     * and ErrorManager current at that moment.
     */
    private MainActivity mainActivity = MainActivity.getInstance();
    private ErrorManager errorManager = ErrorManager.getInstance();

    /**
     * Always false, so startRemoteSignInThread is gated only by remoteSignInRunning.
     */
    private boolean isRemoteSignInBlocked() {
        return false;
    }

    /**
     * Blocks the calling sign-in thread until signalTokenWait notifies the lock. The flag starts
     * as cancelled before waiting, so an interrupt, a failed web sign-in or signalTokenWait(false)
     * from releaseResources all return false. Only signalTokenWait(true) returns true.
     */
    private boolean waitForTokens() {
        tokenWaitCancelled = true;
        synchronized (tokenWaitLock) {
            try {
                tokenWaitLock.wait();
            } catch (InterruptedException e) {
            }
        }
        return !tokenWaitCancelled;
    }

    private void startRemoteSignIn() {
        startRemoteSignInThread();
    }

    /**
     * Starts the background sign-in for mode 30. A call while an earlier thread still runs shows
     * the unrecoverable error screen (step 13) and finishes instead.
     */
    private void startRemoteSignInThread() {
        if (remoteSignInRunning) {
            showErrorAndFinish(13, "\nRemote Sign-in Thread - reentry attempted");
        } else {
            if (!isRemoteSignInBlocked()) {
                remoteSignInRunning = true;
                remoteSignInThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "*bw* RemoteSigninThread BG Instance: "
                                + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI")
                                + ", " + this);
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // Stored tokens that validate and yield a profile finish the login inside
                        // trySignInWithTokens. Everything below handles the case without usable
                        // tokens.
                        if (!trySignInWithTokens()) {
                            // For connection codes 10, 11 and 12, haveLoginConnection has set
                            // fastForward, so finishLogin takes its failure path here.
                            if (!haveLoginConnection()) {
                                Log.d(logTag, "*bw* RemoteSigninThread - exiting w/ no internet");
                                finishLogin();
                            } else {
                                // The splash and browser launch must run on the UI thread, while
                                // this thread goes on to block in waitForTokens.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(logTag, "*bw* RemoteSigninThread UI Instance: "
                                                + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI")
                                                + ", " + this);
                                        // signInWithWebPage returning false has already called
                                        // finishLogin. Signalling false releases this thread's
                                        // wait so it exits without tokens.
                                        if (!signInWithWebPage()) {
                                            signalTokenWait(false);
                                        }
                                    }
                                });
                                Log.d(logTag, "*bw* RemoteSigninThread - waiting for tokens");
                                // True only once handleAuthRedirect has stored new tokens and
                                // woken this thread with signalTokenWait(true).
                                if (waitForTokens()) {
                                    Log.d(logTag, "*bw* RemoteSigninThread - getting user profile");
                                    int status = fetchUserProfileAndSave();
                                    // 0 and 1 count as a usable profile. 10 and 11 are connection
                                    // outcomes and get no error screen. Any other code shows step
                                    // 15's no-user-data error, and finishLogin runs in every case.
                                    if (status == 0 || status == 1) {
                                        showAccountInfo();
                                        // Stores the MAC parsed from the cloud hub device's name
                                        // as the app's MAC, tying this app to that hub.
                                        LoginActivity.saveMacAddress(getDeviceMacAddress());
                                    } else {
                                        if (status != 10 && status != 11) {
                                            showSetupError(15);
                                        }
                                    }
                                    finishLogin();
                                } else {
                                    Log.d(logTag, "*bw* RemoteSigninThread - exiting with no tokens");
                                }
                            }
                        }
                        Log.d(logTag, "*bw* RemoteSigninThread - finished");
                        // Reached on every normal exit of the thread body, since none of the
                        // branches return early, so a later sign-in can start.
                        remoteSignInRunning = false;
                    }
                });
                remoteSignInThread.start();
            }
        }
    }

    /**
     * Succeeds when the saved tokens are valid, refreshed if needed, and the profile call ends in
     * a recoverable code. The account is then shown and the activity finished here. Codes 10 and
     * 11 also count, so a lost connection ends the login here instead of opening the web page.
     */
    private boolean trySignInWithTokens() {
        boolean connected = false;
        if (checkTokenValid()) {
            int status = fetchUserProfileAndSave();
            if (isRecoverableCode(status)) {
                connected = true;
                showAccountInfo();
                finishLogin();
            } else {
                Log.e(logTag, "Error getting user profile in Sign-in");
            }
        }
        return connected;
    }

    /**
     * Loads the saved tokens. A token the cloud rejects is refreshed, and so is a valid token
     * whose refresh point has passed; otherwise only the expiration timer is started. A failed
     * refresh returns false, and with no saved tokens it returns false at once. Under fastForward
     * both checks pass without network calls.
     */
    private boolean checkTokenValid() {
        boolean valid = false;
        if (PreferenceUtils.recallTokens(getApplicationContext())) {
            if (!validateToken()) {
                Log.d(logTag, "*bw* Token exipred / not valid - Refresh");
                if (!refreshUserToken()) {
                    return valid;
                }
            } else if (!hasTimeUntilRefresh()) {
                Log.d(logTag, "*bw* Token getting close to expiration - Refresh");
                if (!refreshUserToken()) {
                    return valid;
                }
            } else {
                Log.d(logTag, "*bw* Saved tokens are good - start the exp timer");
                startTokenExpirationTimer();
            }
            valid = true;
        }
        return valid;
    }

    /**
     * In remote mode this connects the hub controller, queues pending action 1 on MainActivity and
     * logs hashed account details. It returns false only in local mode with fastForward clear;
     * under fastForward it does nothing and returns true.
     */
    private boolean showAccountInfo() {
        boolean shown = true;
        if (!fastForward) {
            if (MainActivity.remoteMode) {
                remoteCloudConnect();
                mainActivity.setPendingResumeAction(1);
                UserSession userSession = UserSession.getInstance();
                // Days left are expiresIn minus the seconds since tokenTime, divided by 86400 and
                // rounded to two decimals. A token with 2,592,000 s lifetime issued 172,800 s ago
                // gives 28.0.
                float daysLeft = Math.round((Client.expiresIn - (System.currentTimeMillis() / 1000L - Client.tokenTime))
                        / 86400.0f * 100.0f) / 100.0f;
                String info = "User Name: " + HashGenerator.sha1(userSession.getUserName());
                info = info + "\nUser Email: " + HashGenerator.sha1(userSession.getUserEmail());
                info = info + "\nUser ID: " + HashGenerator.sha1(userSession.getUserId());
                info = info + "\nUser Token: " + HashGenerator.sha1(Client.accessToken);
                info = info + "\nRefresh Token: " + HashGenerator.sha1(Client.refreshToken);
                info = info + "\nTime Remaining: " + daysLeft + " days";
                Log.d(logTag, "*bw* Account Info\n" + info);
            } else {
                shown = false;
            }
        }
        return shown;
    }

    private Thread remoteSignInThread;
    private WebView webView;
    /**
     * Created lazily by showLoginCompleting and then reused. Because every post uses the same
     * object, one removeCallbacks in hideLoginCompleting cancels every pending copy.
     */
    Runnable completingTimeoutRunnable;
    /**
     * Created in onCreate; the completing overlay methods post on it and need it to exist.
     */
    Handler completingHandler;

    /**
     * Registers an error code and title and message resources in ErrorManager for each Login step
     * number passed to showSetupError or showErrorAndFinish. Steps 2 to 5 map to 1100 to 1103, 11
     * to 1106, 15 to 1107, 12 to 1108, 13 to 1109 and 14 to 1110. No other step number is
     * registered here.
     */
    private void registerErrorMessages() {
        errorManager.registerErrorResource("Login", 2, 1100, R.string.ra_err_ttl_remote_setup,
                R.string.ra_err_msg_account_setup, false, this);
        errorManager.registerErrorResource("Login", 3, 1101, R.string.ra_err_ttl_remote_setup,
                R.string.ra_err_msg_account_verify, false, this);
        errorManager.registerErrorResource("Login", 4, 1102, R.string.ra_err_ttl_remote_setup,
                R.string.ra_err_msg_create_hub, false, this);
        errorManager.registerErrorResource("Login", 5, 1103, R.string.ra_err_ttl_remote_setup,
                R.string.ra_err_msg_commission_hub, false, this);
        errorManager.registerErrorResource("Login", 11, 1106, R.string.ra_err_ttl_cloud_down,
                R.string.ra_err_msg_login_page, false, this);
        errorManager.registerErrorResource("Login", 15, 1107, R.string.ra_error_type_authentication_failure,
                R.string.ra_error_no_user_data, false, this);
        errorManager.registerErrorResource("Login", 12, 1108, R.string.ra_error_type_authentication_failure,
                R.string.ra_err_msg_account_verify, false, this);
        errorManager.registerErrorResource("Login", 13, 1109, R.string.ra_err_ttl_login_error,
                R.string.ra_err_msg_unrecoverable, false, this);
        errorManager.registerErrorResource("Login", 14, 1110, R.string.ra_err_ttl_login_error,
                R.string.ra_err_msg_unknown, false, this);
    }

    /**
     * Posts the expiration timer after getRefreshDelay's milliseconds; a delay of 0 fires it at
     * the next loop turn. Under fastForward no timer is armed.
     */
    private void startTokenExpirationTimer() {
        if (!fastForward) {
            long delay = getRefreshDelay();
            Log.d(logTag, "*bw* startTokenExpirationTimer: " + (delay));
            tokenTimerHandler.postDelayed(tokenExpirationTimer, delay);
        }
    }

    /**
     * True when the refresh point still lies ahead, meaning the delay is above 0, and always true
     * under fastForward. A delay of 0 means the token is due for refresh now.
     */
    private boolean hasTimeUntilRefresh() {
        boolean hasTime = false;
        if (fastForward) {
            hasTime = true;
        } else {
            long delay = getRefreshDelay();
            hasTime = delay > 0;
        }
        return hasTime;
    }

    /**
     * Fades the splash out over one second. The listener sets GONE when the fade ends, because an
     * alpha animation alone would show the view again afterwards.
     */
    private void animateSplashOut() {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(1000);

        final View v = findViewById(R.id.SplashLayout);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Tolerates a layout without the toolbar; only then is the title and action bar left unset.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.webview_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.ra_remote_access_button);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Needs login_activity as the content view, since it looks up the splash views there. Only the
     * button runs onContinue, after starting the fade. Taps elsewhere on the splash are consumed
     * and only logged, so they do not reach views beneath it.
     */
    private void showSplash(final Runnable onContinue) {
        Log.d(logTag, "*bw* Splash!");
        ((Button) findViewById(R.id.button_splash)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fade starts before onContinue because onContinue may leave the app for the
                // browser.
                animateSplashOut();
                onContinue.run();
            }
        });
        View splash = findViewById(R.id.SplashLayout);
        splash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == findViewById(R.id.SplashLayout)) {
                    Log.v(logTag, "Please touch the button to continue");
                }
            }
        });
        splash.setVisibility(View.VISIBLE);
        setupToolbar();
    }

    /**
     * Teardown hook from BaseActivity. Waking the token wait with false lets a blocked sign-in
     * thread exit with no tokens instead of staying blocked. It also cancels the overlay fallback,
     * removes the WebView and dialogs, and resets the failure state.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        Log.d(logTag, "*bw* " + logTag + ": releaseResources");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusUpdateReceiver);
        signalTokenWait(false);
        hideLoginCompleting();
        destroyWebView();
        DialogHelper.dismissAllDialogs(this);
        fastForward = false;
        loginFailureReason = LoginFailureReason.None;
    }

    /**
     * When the WebView has focus and history, steps back through the embedded pages. Otherwise it
     * sends the user to the home screen without calling finish, so this activity stays in its
     * task.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "*bw* LoginActivity: back button!");
        boolean backPressed = false;
        if (webView != null) {
            if (webView.isFocused() && webView.canGoBack()) {
                webView.goBack();
                backPressed = true;
            }
        }
        if (!backPressed) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Posted to the UI thread because callers run on various threads and WebView must be used on
     * the UI thread. The view is emptied and detached from its parent before destroy(). The field
     * is then nulled so onBackPressed and later calls skip it.
     */
    private void destroyWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    Log.d(logTag, "*bw* destroyWebView: webView destroyed");
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.loadUrl("about:blank"); // clears webview contents
                    ViewGroup vg = (ViewGroup) (webView.getParent());
                    if (vg != null) {
                        vg.removeView(webView);
                    }
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

    /**
     * Once set, the cloud helpers return 10 without network calls, the token checks pass, no
     * refresh timer is armed, and finishLogin treats the login as failed. Connection checks and
     * error screens set it; finishLogin, releaseResources and onCreate clear it.
     */
    private boolean fastForward = false;
    private LoginFailureReason loginFailureReason = LoginFailureReason.None;

    /**
     * Without fastForward it just finishes. With it, the flag and reason are consumed first.
     * NoInternet clears the access token and shows the cloud-not-responding dialog on the UI
     * thread, keeping the activity open until the user picks. Every other reason calls
     * setPendingResumeAction(6) on MainActivity before finishing.
     */
    private void finishLogin() {
        Log.d(logTag, "*bw* loginFinish: fastforward = " + fastForward);
        if (fastForward) {
            fastForward = false;
            LoginFailureReason failureReason = loginFailureReason;
            // Reset before the branch so a retry from the dialog starts from a clean state and
            // finishLogin then simply finishes.
            loginFailureReason = LoginFailureReason.None;
            Log.d(logTag, "*bw* loginFinish - Login failed: Reason = " + failureReason);
            if (failureReason == LoginFailureReason.NoInternet) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "*bw* loginFinish UI Instance: "
                                + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI")
                                + ", " + this);
                        Client.accessToken = null;
                        showCloudNotRespondingDialog();
                    }
                });
                return;
            }
            mainActivity.setPendingResumeAction(6);
        }
        finish();
    }

    /**
     * Shows the completing overlay and arms a 20-second fallback. The fallback opens the last
     * loaded path again in the external browser with its saved parameters and hides the overlay.
     * If the current layout has no overlay view, nothing is shown or armed.
     */
    private void showLoginCompleting() {
        View completing = findViewById(R.id.login_completing);
        if (completing != null) {
            Log.d(logTag, "Show login completing...");
            completing.setVisibility(View.VISIBLE);
            if (completingTimeoutRunnable == null) {
                completingTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "Removing login completing screen, it's been up way too long");
                        loadWebPage(loadedUrl, true, false, true, extraParams);
                        hideLoginCompleting();
                    }
                };
            }
            completingHandler.postDelayed(completingTimeoutRunnable, 20000);
        }
    }

    /**
     * Last path and parameters given to an embedded web view, used by the completing-screen
     * fallback.
     */
    private String loadedUrl = "";
    private String extraParams = "";

    /**
     * Cancels any pending fallback before hiding, so a hidden overlay cannot trigger a reload
     * later.
     */
    private void hideLoginCompleting() {
        if (completingTimeoutRunnable != null) {
            completingHandler.removeCallbacks(completingTimeoutRunnable);
        }
        View completing = findViewById(R.id.login_completing);
        if (completing != null) {
            Log.d(logTag, "Hide login completing");
            completing.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Name of the hub device in the cloud: the ra_my_hub string, an underscore, then the hub MAC.
     * getDeviceMacAddress parses the MAC back out of this form.
     */
    private String getHubDeviceName() {
        return getString(R.string.ra_my_hub) + "_" + getHubMacAddress();
    }

    private boolean isRemoteCloudConnected() {
        boolean connected = HubController.getInstance().isConnected();
        Log.d(logTag, "*bw* isRemoteCloudConnected: " + connected);
        return connected;
    }

    /**
     * Looks up the user's cloud device with the fixed dtid. It returns the text after the
     * ra_my_hub prefix and underscore when that text is exactly 17 characters, the length of a
     * colon-separated MAC such as 00:11:22:33:44:55. A missing device, a failed lookup, or any
     * other name yields a fixed placeholder string.
     */
    private String getDeviceMacAddress() {
        String mac;
        Object result = checkDeviceExists("dt65f25a11090349de9dc95c408b7a6b36", new ApiException());
        if (result instanceof Device) {
            Device device = (Device) result;
            String name = device.getName();
            if (name == null || name.equals("")) {
                mac = "bad empty dev mac";
            } else {
                String prefix = getString(R.string.ra_my_hub) + "_";
                // indexOf returning 0 accepts the prefix only at the very start of the name.
                if (name.indexOf(prefix) == 0) {
                    mac = name.substring(prefix.length());
                    if (mac.length() != 17) {
                        // not valid mac address
                        mac = "bad empty dev mac";
                    }
                } else {
                    mac = "bad empty dev mac";
                }
            }
        } else {
            mac = "bad empty dev mac";
        }
        Log.d(logTag, "*bw* Device MAC Address: " + mac);
        return mac;
    }

    /**
     * Returns 0 when the hub device already has the expected name, or after a successful rename or
     * add, which both return a String id. A device with another name is renamed. A lookup result
     * of 1 (nothing matching) adds the device. Any other lookup status, or a non-String result
     * from add or rename, is returned as the status.
     */
    private int ensureDeviceRegistered() {
        int rc = 0;
        ApiException exception = new ApiException();
        Object result = checkDeviceExists("dt65f25a11090349de9dc95c408b7a6b36", exception);
        if (result instanceof Device) {
            Device existingDevice = (Device) result;
            if (!existingDevice.getName().equals(getHubDeviceName())) {
                Object deviceId = renameDevice(existingDevice.getDtid(), getHubDeviceName(), existingDevice.getId(), exception);
                if (!(deviceId instanceof String)) {
                    rc = (Integer) deviceId;
                }
            }
        } else {
            Integer error = (Integer) result;
            if (error == 1) {
                Object deviceId = addDevice("dt65f25a11090349de9dc95c408b7a6b36", getHubDeviceName(), exception);
                if (!(deviceId instanceof String)) {
                    rc = (Integer) deviceId;
                }
            } else {
                rc = error;
            }
        }
        return rc;
    }

    /**
     * Classifies ErrorManager's connection state. 0 and 1 are usable. 10 records NoInternet, and
     * 11 or 12 record NoNetwork; each also sets fastForward, so later cloud calls short-circuit
     * and finishLogin reports the failure. Any other value returns false without touching
     * fastForward.
     */
    private boolean haveLoginConnection() {
        boolean good = false;
        int connected = ErrorManager.getInstance().getConnectionState(this);
        switch (connected) {
            case 10:
                loginFailureReason = LoginFailureReason.NoInternet;
                fastForward = true;
                break;
            case 0:
                good = true;
                break;
            case 1:
                good = true;
                break;
            case 11:
            case 12:
                loginFailureReason = LoginFailureReason.NoNetwork;
                fastForward = true;
                break;
        }
        Log.d(logTag, "*bw* haveLoginConnection: rc = " + good + ", current = " + connected + ", last = " + lastConnectionCategory);
        // Only kept for the next log line; no decision reads the previous value.
        lastConnectionCategory = connected;
        return good;
    }

    /**
     * Exchanges the refresh token for a new token set, stores it and re-arms the expiration timer.
     * Under fastForward or without a connection it returns true without refreshing, so callers
     * carry on with the old tokens. HTTP 400 returns false. Other API errors go through
     * processApiException and count as success when the code is 0, 1, 10 or 11.
     */
    private boolean refreshUserToken() {
        boolean rc = false;
        if (fastForward) {
            rc = true;
        } else {
            // Refresh access_token
            Log.d(logTag, "*bw* Refresh User Token: " + HashGenerator.sha1(Client.accessToken));
            // Puts the current access token on the OAuth entry of the shared default API client,
            // which the no-argument TokensApi constructor uses.
            OAuth oauth = (OAuth) Configuration.getDefaultApiClient().getAuthentication("artikcloud_oauth");
            oauth.setAccessToken(Client.accessToken);
            TokensApi tokensApi = new TokensApi();
            RefreshTokenResponse response = new RefreshTokenResponse();
            long jsonStartTime = System.currentTimeMillis();
            if (!haveLoginConnection()) {
                rc = true;
            } else {
                try {
                    response = tokensApi.refreshToken("refresh_token", Client.refreshToken);
                    long jsonEndTime = System.currentTimeMillis();
                    Log.d(logTag, "*bw* Refresh token response API took: " + (jsonEndTime - jsonStartTime) + " msec");
                    Log.d(logTag, "*bw* Refresh token response received");
                    // All three values come from the same response and are stored together before
                    // the timer is re-armed, so getRefreshDelay sees the new expiresIn.
                    Client.accessToken = response.getAccessToken();
                    Client.refreshToken = response.getRefreshToken();
                    Client.expiresIn = response.getExpiresIn();
                    PreferenceUtils.storeTokens(getApplicationContext());
                    startTokenExpirationTimer();
                    rc = true;
                } catch (ApiException ex) {
                    if (ex.getCode() != 400) {
                        rc = isRecoverableCode(processApiException(ex));
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Asks the cloud for token info with the current access token, and a successful call means
     * valid. HTTP 401 means invalid, which makes checkTokenValid refresh. Other errors count as
     * valid when processApiException's code is recoverable. Offline or under fastForward the token
     * is taken as valid.
     */
    private boolean validateToken() {
        boolean valid = false;
        if (fastForward) {
            valid = true;
        } else {
            OAuth oauth = (OAuth) Configuration.getDefaultApiClient().getAuthentication("artikcloud_oauth");
            oauth.setAccessToken(Client.accessToken);
            TokensApi tokensApi = new TokensApi();
            TokenInfoSuccessResponse response = new TokenInfoSuccessResponse();
            long jsonStartTime = System.currentTimeMillis();
            if (!haveLoginConnection()) {
                valid = true;
            } else {
                try {
                    response = tokensApi.tokenInfo();
                    long jsonEndTime = System.currentTimeMillis();
                    Log.d(logTag, "*bw* Token Info response API took: " + (jsonEndTime - jsonStartTime) + " msec");
                    Log.v(logTag, "*bw* Token Info response: " + response);
                    valid = true;
                } catch (ApiException ex) {
                    if (ex.getCode() != 401) {
                        valid = isRecoverableCode(processApiException(ex));
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Maps an API error to a status through ErrorManager's category. Category 0 gives 0 and 1
     * gives 1. Category 3 gives 5, adds to failureCount and shows screen 12. Category 4 gives 11
     * and sets fastForward with BadConnection. Categories 2 and 6 give 12 and show screen 13. Any
     * other category gives 14 and shows screen 14. Every branch that shows a screen also finishes
     * the activity through showErrorAndFinish.
     */
    private int processApiException(ApiException e) {
        int status = 1;
        int code = e.getCode();
        int category = ErrorManager.getInstance().classifyErrorCode(code, this);
        Log.d(logTag, "*bw* processApiException - error cat: " + category + ", error code: " + code + ", msg: " + e.getMessage() + "\n" + e.toString());
        e.printStackTrace();
        switch (category) {
            case 3:
                failureCount++;
                showSetupError(12);
                status = 5;
                break;
            case 4:
                Log.d(logTag, "*bw* processApiException - error cat: CEC_ERR_NO_CONNECTION");
                fastForward = true;
                loginFailureReason = LoginFailureReason.BadConnection;
                status = 11;
                break;
            case 2: // no break by design
            case 6:
                Log.d(logTag, "*bw* processApiException - error cat: CEC_ERR_UNRECOVERABLE");
                showErrorAndFinish(13, "\nAPI Exception: " + code + "\n" + e.getMessage());
                status = 12;
                break;
            case 1:
                Log.d(logTag, "*bw* processApiException - error cat: CEC_ERR_IGNORABLE");
                break;
            case 0:
                status = 0;
                break;
            default:
                showSetupError(14);
                status = 14;
                break;
        }
        return status;
    }

    /**
     * Static token check usable without an activity instance. It returns the token's expires_in
     * from token info, or -1 when the call fails. It sets the token on the same shared OAuth entry
     * that refreshUserToken and validateToken use.
     */
    public static int checkTokenStatus(String userId, String userToken) {
        int status = -1;
        OAuth oauth = (OAuth) Configuration.getDefaultApiClient().getAuthentication("artikcloud_oauth");
        oauth.setAccessToken(userToken);
        TokensApi tokensApi = new TokensApi();
        TokenInfoSuccessResponse response = new TokenInfoSuccessResponse();
        long jsonStartTime = System.currentTimeMillis();
        try {
            response = tokensApi.tokenInfo();
            long jsonEndTime = System.currentTimeMillis();
            Log.d(logTag, "*bw* Token Info response API took: " + (jsonEndTime - jsonStartTime) + " msec");
            Log.d(logTag, "*bw* Token Info response: " + response);
            status = response.getData().getExpiresIn();
        } catch (ApiException ex) {
            int code = ex.getCode();
            Log.d(logTag, "*bw* Check token local error: " + code + "\n" + ex.toString());
        }
        return status;
    }

    /**
     * Returns the user's first device whose dtid matches. Otherwise it returns an Integer: 1 when
     * nothing matches or the list is empty, 10 under fastForward, 11 offline, or
     * processApiException's code when listing fails. Callers tell the cases apart with instanceof.
     */
    private Object checkDeviceExists(String dtid, ApiException exception) {
        Object rc;
        if (fastForward) {
            rc = 10;
        } else {
            Integer notFound = 1;
            ApiClient apiClient = new ApiClient();
            apiClient.setAccessToken(Client.accessToken);
            apiClient.setDebugging(false);
            UsersApi deviceApi = new UsersApi(apiClient);
            // Checked after the client is built; a false result may also set fastForward for later
            // calls.
            if (!haveLoginConnection()) {
                rc = 11;
            } else {
                DevicesEnvelope listResponse;
                try {
                    listResponse = deviceApi.getUserDevices(UserSession.getInstance().getUserId(), null, null, false);
                } catch (ApiException e) {
                    rc = processApiException(e);
                    Log.w(logTag, "There was a problem checking if device exists " + e.getCode() + " : " + e.getMessage());
                    return rc;
                }
                DeviceArray deviceList = listResponse.getData();
                rc = notFound;
                if (deviceList != null) {
                    for (Device existingDevice : deviceList.getDevices()) {
                        if (existingDevice.getDtid().equals(dtid)) {
                            rc = existingDevice;
                            break;
                        }
                    }
                }
                Log.v(logTag, "Check if device type " + dtid + " exists: rc = " + rc);
            }
        }
        return rc;
    }

    /**
     * Creates a device with the given dtid and name for the current user. It returns the new
     * device id as a String. Otherwise it returns an Integer: 10 under fastForward, 11 offline, 12
     * for a null response, or processApiException's code.
     */
    private Object addDevice(String dtid, String name, ApiException exception) {
        Object rc;
        if (fastForward) {
            rc = 10;
        } else {
            ApiClient apiClient = new ApiClient();
            apiClient.setAccessToken(Client.accessToken);
            apiClient.setDebugging(false);
            DevicesApi deviceManagementApi = new DevicesApi(apiClient);
            Device deviceToAdd = new Device();
            deviceToAdd.setDtid(dtid);
            deviceToAdd.setUid(UserSession.getInstance().getUserId());
            deviceToAdd.setName(name);
            if (!haveLoginConnection()) {
                rc = 11;
            } else {
                DeviceEnvelope response;
                try {
                    response = deviceManagementApi.addDevice(deviceToAdd);
                } catch (ApiException e) {
                    rc = processApiException(e);
                    Log.w(logTag, "There was a problem adding a device " + e.getCode() + " : " + e.getMessage());
                    return rc;
                }
                if (response != null) {
                    String addedId = response.getData().getId();
                    rc = addedId;
                    Log.d(logTag, "Device successfully added:\n" + response.toString());
                } else {
                    rc = 12;
                    Log.w(logTag, "Unable to add device" + name);
                }
            }
        }
        return rc;
    }

    /**
     * Updates the device with id did to the given dtid, user and name. Results follow addDevice:
     * the device id String on success, otherwise an Integer status.
     */
    private Object renameDevice(String dtid, String name, String did, ApiException exception) {
        Object rc;
        if (fastForward) {
            rc = 10;
        } else {
            ApiClient apiClient = new ApiClient();
            apiClient.setAccessToken(Client.accessToken);
            apiClient.setDebugging(false);
            DevicesApi deviceManagementApi = new DevicesApi(apiClient);
            Device deviceToAdd = new Device();
            deviceToAdd.setDtid(dtid);
            deviceToAdd.setUid(UserSession.getInstance().getUserId());
            deviceToAdd.setName(name);
            if (!haveLoginConnection()) {
                rc = 11;
            } else {
                DeviceEnvelope response;
                try {
                    response = deviceManagementApi.updateDevice(did, deviceToAdd);
                } catch (ApiException e) {
                    rc = processApiException(e);
                    Log.w(logTag, "*bw* There was a problem renaming device " + e.getCode() + " : " + e.getMessage());
                    return rc;
                }
                if (response != null) {
                    String addedId = response.getData().getId();
                    rc = addedId;
                    Log.d(logTag, "*bw* Device successfully renamed:\n" + response.toString());
                } else {
                    rc = 12;
                    Log.w(logTag, "*bw* Unable to rename device" + name);
                }
            }
        }
        return rc;
    }

    /**
     * Static profile read with an explicit token; returns null on any API error so callers without
     * an activity can test for null.
     */
    public static UserEnvelope fetchUserProfile(String userToken) {
        // Read user profile API
        ApiClient apiConfig = new ApiClient();
        apiConfig.setAccessToken(userToken);
        apiConfig.setDebugging(false);
        UsersApi userApi = new UsersApi(apiConfig);
        UserEnvelope response = new UserEnvelope();
        try {
            response = userApi.getSelf();
            Log.d(logTag, "*bw* getUserProfile Envelope:\n" + response);
        } catch (ApiException error) {
            int code = error.getCode();
            Log.d(logTag, "*bw* Artik API Exception: " + code + ", message: " + error.getMessage());
            error.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Returns the UserEnvelope, or an Integer: 10 under fastForward, 11 offline, 12 when the call
     * returns null, otherwise processApiException's code. HTTP 403 gives 6 directly and skips
     * processApiException, so no error screen is shown for it.
     */
    private Object getUserProfile(ApiException exception) {
        Object rc;
        Log.d(logTag, "*bw* getUserProfile: fastForward = " + fastForward);
        if (fastForward) {
            rc = 10;
        } else {
            ApiClient apiConfig = new ApiClient();
            apiConfig.setAccessToken(Client.accessToken);
            apiConfig.setDebugging(false);
            UsersApi userApi = new UsersApi(apiConfig);
            if (!haveLoginConnection()) {
                rc = 11;
            } else {
                rc = 12;
                try {
                    UserEnvelope response = userApi.getSelf();
                    if (response != null) {
                        rc = response;
                    }
                } catch (ApiException e) {
                    Log.d(logTag, "*bw* getUserProfile: ApiException = " + e);
                    int status = e.getCode();
                    if (status == 403) {
                        rc = 6;
                    } else {
                        rc = processApiException(e);
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Copies id, email, full name and creation time from the profile into UserSession, saves it
     * and returns 0. Otherwise it returns getUserProfile's Integer unchanged. The sign-in, setup
     * and redirect paths all treat 0 and 1 as success and 10 and 11 as connection outcomes.
     */
    private int fetchUserProfileAndSave() {
        int rc;
        Log.d(logTag, "*bw* getUserProfileAndSave: fastForward = " + fastForward);
        Object result = getUserProfile(new ApiException());
        if (result instanceof UserEnvelope) {
            UserEnvelope response = (UserEnvelope) result;
            UserSession userSession = UserSession.getInstance();
            userSession.setUserId(response.getData().getId());
            userSession.setUserEmail(response.getData().getEmail());
            userSession.setUserName(response.getData().getFullName());
            userSession.setCreatedOn(response.getData().getCreatedOn());
            userSession.save(getApplicationContext());
            rc = 0;
        } else {
            rc = (Integer) result;
        }
        return rc;
    }

    /**
     * Codes 0 (success), 1 (ignorable or not found), 10 (fastForward) and 11 (no connection) are
     * recoverable. The error-screen codes 5, 12 and 14 and the 403 code 6 are not.
     */
    private boolean isRecoverableCode(int code) {
        return code == 0 || code == 1 || code == 10 || code == 11;
    }

    /**
     * Steps up to 2 first ask the user through promptRemoteSetup; later steps resume directly.
     * Always returns true.
     */
    private boolean startSetupStep(final int step) {
        boolean rc = true;
        if (step > 2) {
            resumeRemoteSetup(step);
        } else {
            promptRemoteSetup(new Runnable() {
                @Override
                public void run() {
                    resumeRemoteSetup(step);
                }
            });
        }
        return rc;
    }

    private Handler connectionCheckHandler = new Handler();
    /**
     * Posted 500 ms after the reachability check starts, so the checking-connection toast only
     * appears when the check is slow. It is removed as soon as the result is in.
     */
    private Runnable checkingConnectionToast = new Runnable() {
        @Override
        public void run() {
            DialogHelper.showToast(getString(R.string.ra_toast_checking_connection));
        }
    };

    /**
     * Runs the blocking reachability check on a new thread, then the success or failure runnable
     * on the UI thread. Failure also disconnects the hub controller before running.
     */
    private void checkInternetAndRun(final Runnable success, final Runnable failure) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "*bw* internetCheckThread: "
                        + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI")
                        + ", " + this);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                connectionCheckHandler.postDelayed(checkingConnectionToast, 500);
                long pingStart = System.currentTimeMillis();
                final boolean pingOk = ErrorManager.getInstance().isCloudReachable();
                Log.d(logTag, "*bw* internetCheckThread: Ping time = "
                        + (System.currentTimeMillis() - pingStart) + " msec");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pingOk) {
                            Log.d(logTag, "*bw* internetCheckThread: Success");
                            connectionCheckHandler.removeCallbacks(checkingConnectionToast);
                            success.run();
                        } else {
                            Log.d(logTag, "*bw* internetCheckThread: Failed");
                            connectionCheckHandler.removeCallbacks(checkingConnectionToast);
                            remoteCloudDisconnect();
                            failure.run();
                        }
                    }
                });
            }
        }).start();
    }

    // the state sent with the last authorize request: local or not, and a random part a redirect must bring back
    private static String authState = null;

    /**
     * With launchBrowser, this makes a fresh authState of the form true_<uuid> or false_<uuid>
     * from isLocalOnly. For a path, the state is appended to the authorize URL before the page
     * opens in an external viewer; onNewIntent later picks the redirect handler from that prefix.
     * Without launchBrowser the page loads in the embedded WebView, with the local or remote
     * redirect handler.
     */
    private void loadWebPage(final String url, boolean isPath, boolean isLocalOnly, boolean launchBrowser, String params) {
        if (launchBrowser) {
            authState = isLocalOnly + "_" + UUID.randomUUID();
            String loadUrl = isPath ? (buildAuthUrl(url, params) + "&state=" + authState) : url;
            Log.d(logTag, "loadWebPage: " + loadUrl);
            Uri uri = Uri.parse(loadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the browser page out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } else {
            if (isLocalOnly) {
                loadLocalWebView(url, params);
            } else {
                loadWebView(url, isPath, params);
            }
        }
    }

    /**
     * Sets up the embedded WebView for the remote flow. Redirects go to handleAuthRedirect, page
     * starts drive the completing overlay, and load errors either retry or end the login. It
     * remembers the path and parameters for the overlay's fallback.
     */
    private void loadWebView(final String url, boolean isPath, final String params) {
        Log.v(logTag, "*bw* loadWebView: " + url);
        loadedUrl = url;
        extraParams = params;
        webView = (WebView) findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                Log.d(logTag, "loadWebView: uri: " + uri);
                // Returning true stops the WebView from loading the redirect URI and the two
                // account-site pages that handleAuthRedirect claims.
                if (handleAuthRedirect(uri, view)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, uri);
                }
            }

            @Override
            public void onPageStarted(WebView view, String uri, Bitmap buffer) {
                Log.d(logTag, "*bw* webview onPageStarted:\n" + uri);
                View completing = findViewById(R.id.login_completing);
                if (completing.getVisibility() == View.VISIBLE) {
                    // The overlay is hidden when a /sign page without client_id or a /grant page
                    // starts loading while it is shown. A /startSign page shows it again and
                    // re-arms the 20-second fallback.
                    if ((uri.contains("/sign") && !uri.contains("client_id=")) || uri.contains("/grant")) {
                        Log.d(logTag, "*bw* webview onPageStarted: Hide the finish");
                        hideLoginCompleting();
                    }
                }
                if (uri.contains("/startSign")) {
                    Log.d(logTag, "*bw* webview onPageStarted: Show the finish...");
                    showLoginCompleting();
                }
                super.onPageStarted(view, uri, buffer);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(logTag, "*bw* webview error: " + errorCode + "\n" + description + "\n" + failingUrl);
                // ERROR_UNKNOWN retries by loading the authorize URL built from the original path
                // and parameters.
                if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                    String loadUrl = buildAuthUrl(url, params);
                    view.loadUrl(loadUrl);
                } else {
                    view.setVisibility(View.GONE);
                    // haveLoginConnection runs first. When it fails, isBadConnectionError is
                    // skipped and finishLogin ends the login. With a working connection and any
                    // other error, the error screen is step 2 when MainActivity.remoteMode is
                    // false and step 11 when it is true.
                    if (haveLoginConnection() && !(isBadConnectionError(errorCode))) {
                        if (!MainActivity.remoteMode) {
                            showSetupError(2);
                        } else {
                            showSetupError(11);
                        }
                    } else {
                        Log.d(logTag, "*bw* webview error: with connection error - haveLoginConnection = "
                                + haveLoginConnection());
                        finishLogin();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        String loadUrl = isPath ? buildAuthUrl(url, params) : url;
        Log.d(logTag, "*bw* webview loading url: " + loadUrl);
        webView.loadUrl(loadUrl);
    }

    /**
     * Connect, SSL handshake, host lookup, I/O and timeout errors count as bad connections. They
     * also set fastForward with BadConnection, so the following finishLogin calls
     * setPendingResumeAction(6). Other codes return false with no side effect.
     */
    private boolean isBadConnectionError(int errorCode) {
        boolean bad = true;
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_TIMEOUT:
                fastForward = true;
                loginFailureReason = LoginFailureReason.BadConnection;
                break;
            default:
                bad = false;
        }
        return bad;
    }

    /**
     * Builds the accounts URL for a path. For path authorize with params prompt=login it gives
     * <accounts>/authorize?client=mobile&response_type=token&client_id=<id>&redirect_uri=<redirect>&prompt=login.
     * Empty params add nothing. response_type=token makes the server put the tokens in the
     * redirect itself, which is what the redirect handlers parse.
     */
    private String buildAuthUrl(String url, String params) {
        String accounts = AppConfiguration.getCloudAccountsUrl() + "/";
        String redirect = "exampleapp://rflc/mobile/app";
        String clientId = AppConfiguration.getClientId();
        String responseType = "token";
        String client = "mobile";

        String loadUrl = accounts
                + url
                + "?client=" + client
                + "&response_type=" + responseType
                + "&client_id=" + clientId
                + "&redirect_uri=" + redirect
                + (accountType == null ? "" : ("&account_type=" + accountType))
                + (params.equals("") ? "" : ("&" + params));
        return loadUrl;
    }

    /**
     * Handles the remote-flow redirect, from the WebView or from onNewIntent with a null view. The
     * URI is split on & and each piece is searched for the known keys, keeping the text after the
     * key. For <redirect>#access_token=abc&expires_in=3600, the pieces give abc and 3600. It
     * returns true for the redirect and for two account-site pages, and false for any other URL.
     */
    private boolean handleAuthRedirect(String url, WebView view) {
        boolean rc = false;
        long tokenStartTime = System.currentTimeMillis();
        if (url.startsWith("exampleapp://rflc/mobile/app")) {
            String[] tokens = url.split("&");
            String access_token = null;
            String refresh_token = null;
            String expires_in = null;
            String origin = null;
            String error = null;
            String status = null;
            for (String token : tokens) {
                String key = "access_token=";
                if (token.indexOf(key) != -1) {
                    String[] accessTokens = token.split(key);
                    access_token = accessTokens[1];
                    Log.i(logTag + " accessToken:", HashGenerator.sha1(access_token));
                }
                key = "refresh_token=";
                if (token.indexOf(key) != -1) {
                    String[] refreshTokens = token.split(key);
                    refresh_token = refreshTokens[1];
                    Log.i(logTag + " refreshToken:", HashGenerator.sha1(refresh_token));
                }
                key = "expires_in=";
                if (token.indexOf(key) != -1) {
                    String[] expiration = token.split(key);
                    expires_in = expiration[1];
                    Log.i(logTag + " expiresIn:", expires_in);
                }
                key = "origin=";
                if (token.indexOf(key) != -1) {
                    String[] tokenOrigin = token.split(key);
                    origin = tokenOrigin[1];
                    Log.i(logTag + " origin:", origin);
                }
                key = "status=";
                if (token.indexOf(key) != -1) {
                    String[] tokenStatus = token.split(key);
                    status = tokenStatus[1];
                    Log.i(logTag + " status:", status);
                }
                key = "error=";
                if (token.indexOf(key) != -1) {
                    String[] tokenError = token.split(key);
                    error = tokenError[1];
                    Log.i(logTag + " error:", error);
                }
            }
            // Tokens arrived and are stored. When MainActivity.remoteMode is false, setup at step
            // 2 moves on to step 3, and any other step is marked done at 6. In remote mode the
            // refresh timer starts. The profile is then fetched on a new thread, unless the
            // sign-in thread is running, in which case it is woken to do that work itself.
            if (access_token != null) {
                Client.accessToken = access_token;
                Client.refreshToken = refresh_token;
                // expires_in is stored as whole seconds and later drives getRefreshDelay.
                Client.expiresIn = Long.parseLong(expires_in);
                PreferenceUtils.storeTokens(getApplicationContext());

                if (!MainActivity.remoteMode) { // remote setup
                    if (getRemoteSetupState() == 2) {
                        resumeRemoteSetup(3);
                    } else {
                        setRemoteSetupState(6);
                    }
                } else {
                    startTokenExpirationTimer();
                    if (!remoteSignInRunning) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int result = fetchUserProfileAndSave();
                                if (result == 0 || result == 1) {
                                    showAccountInfo();
                                    saveMacAddress(getDeviceMacAddress());
                                } else {
                                    if (result != 10 && result != 11) {
                                        showSetupError(15);
                                    }
                                }
                                finishLogin();
                            }
                        }).start();
                    } else {
                        signalTokenWait(true);
                    }
                }
            } else if (origin != null && status != null) {
                if (status.equals("login_request")) {
                    if (view != null) {
                        String loadUrl = buildAuthUrl("authorize", "prompt=login");
                        view.loadUrl(loadUrl);
                    }
                    return true;
                }
            } else if (error != null) {
                if (!MainActivity.remoteMode) { // remote setup
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    showErrorAndFinish(2, error);
                } else {
                    showErrorAndFinish(11, error);
                }
                return true;
            } else {
                if (!MainActivity.remoteMode) { // remote setup
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    showSetupError(2);
                } else {
                    showSetupError(11);
                }
            }
            long tokenEndTime = System.currentTimeMillis();
            Log.d(logTag, "*bw* Auth Redirect APIs took: " + (tokenEndTime - tokenStartTime) + " msec");
            rc = true;
        } else if (url.contains("account.samsung.com/mobile/account/popUpContactUs")) {
            rc = true;
            Log.d(logTag, "*bw* Contact US - reload WebView");
        } else if (url.contains("account.samsung.com/membership")) {
            rc = true;
            Log.d(logTag, "*bw* Login Timeout / Membership Page - reload WebView");
        }
        return rc;
    }

    /**
     * Local-setup counterpart of loadWebView. Redirects go to handleRedirect, and any
     * non-connection load error shows step 2. The URL is always built as an authorize path from
     * url and params.
     */
    private void loadLocalWebView(final String url, final String params) {
        Log.v(logTag, "*bw* localLoadWebView: " + url);
        loadedUrl = url;
        extraParams = params;
        webView = (WebView) findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String uri) {
                Log.d(logTag, "localLoadWebView: uri: " + uri);
                if (handleRedirect(uri, view)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, uri);
                }
            }

            @Override
            public void onPageStarted(WebView view, String uri, Bitmap buffer) {
                Log.d(logTag, "*bw* localLoadWebView onPageStarted:\n" + uri);
                View completing = findViewById(R.id.login_completing);
                if (completing.getVisibility() == View.VISIBLE) {
                    if ((uri.contains("/sign") && !uri.contains("client_id=")) || uri.contains("/grant")) {
                        Log.d(logTag, "*bw* localLoadWebView onPageStarted: Hide the finish");
                        hideLoginCompleting();
                    }
                }
                if (uri.contains("/startSign")) {
                    Log.d(logTag, "*bw* localLoadWebView onPageStarted: Show the finish...");
                    showLoginCompleting();
                }
                super.onPageStarted(view, uri, buffer);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(logTag, "*bw* localLoadWebView error: " + errorCode + "\n" + description + "\n" + failingUrl);
                if (errorCode == WebViewClient.ERROR_UNKNOWN) {
                    String loadUrl = buildAuthUrl(url, params);
                    view.loadUrl(loadUrl);
                } else {
                    view.setVisibility(View.GONE);
                    if (haveLoginConnection() && !(isBadConnectionError(errorCode))) {
                        showSetupError(2);
                    } else {
                        Log.d(logTag, "*bw* localLoadWebView error: with connection error - haveLoginConnection = "
                                + haveLoginConnection());
                        finishLogin();
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        String loadUrl = buildAuthUrl(url, params);
        Log.d(logTag, "*bw* localLoadWebView loading url: " + loadUrl);
        webView.loadUrl(loadUrl);
    }

    /**
     * Handles the local-setup redirect. It fetches the profile with blocking network calls, and
     * onNewIntent runs it on a worker thread. A usable profile (0 or 1) sets the app's step to 6
     * and records the hub's MAC as the app's. Codes other than 10 and 11 show error 3. Except
     * after a login_request or an error parameter, the view is then hidden and continueLocally
     * finishes.
     */
    private boolean handleRedirect(String url, WebView view) {
        boolean rc = false;
        if (url.startsWith("exampleapp://rflc/mobile/app")) {
            String[] tokens = url.split("&");
            String access_token = null;
            String refresh_token = null;
            String expires_in = null;
            String origin = null;
            String error = null;
            String status = null;
            for (String token : tokens) {
                String key = "access_token=";
                if (token.indexOf(key) != -1) {
                    String[] accessTokens = token.split(key);
                    access_token = accessTokens[1];
                    Log.i(logTag + " accessToken:", HashGenerator.sha1(access_token));
                }
                key = "refresh_token=";
                if (token.indexOf(key) != -1) {
                    String[] refreshTokens = token.split(key);
                    refresh_token = refreshTokens[1];
                    Log.i(logTag + " refreshToken:", HashGenerator.sha1(refresh_token));
                }
                key = "expires_in=";
                if (token.indexOf(key) != -1) {
                    String[] expiration = token.split(key);
                    expires_in = expiration[1];
                    Log.i(logTag + " expiresIn:", expires_in);
                }
                key = "origin=";
                if (token.indexOf(key) != -1) {
                    String[] tokenOrigin = token.split(key);
                    origin = tokenOrigin[1];
                    Log.i(logTag + " origin:", origin);
                }
                key = "status=";
                if (token.indexOf(key) != -1) {
                    String[] tokenStatus = token.split(key);
                    status = tokenStatus[1];
                    Log.i(logTag + " status:", status);
                }
                key = "error=";
                if (token.indexOf(key) != -1) {
                    String[] tokenError = token.split(key);
                    error = tokenError[1];
                    Log.i(logTag + " error:", error);
                }
            }
            if (access_token != null) {
                Client.accessToken = access_token;
                Client.refreshToken = refresh_token;
                Client.expiresIn = Long.parseLong(expires_in);
                PreferenceUtils.storeTokens(getApplicationContext());
                int result = fetchUserProfileAndSave();
                if (result == 0 || result == 1) {
                    // Only the app's copy of the step becomes 6 here; the hub keeps its stored
                    // step.
                    setAppRss(6);
                    saveMacAddress(getHubMacAddress());
                } else {
                    if (result != 10 && result != 11) {
                        showSetupError(3);
                        finishLogin();
                    }
                }
            } else if (origin != null && status != null) {
                if (status.equals("login_request")) {
                    if (view != null) {
                        String loadUrl = buildAuthUrl("authorize", "prompt=login");
                        view.loadUrl(loadUrl);
                    }
                    return true;
                }
            } else if (error != null) {
                showErrorAndFinish(11, error);
                return true;
            } else {
                // With nothing usable in the redirect, error 11 is shown and the code below still
                // hides the view and continues locally.
                showSetupError(11);
                finishLogin();
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            continueLocally();
            rc = true;
        } else if (url.contains("account.samsung.com/mobile/account/popUpContactUs")) {
            rc = true;
            Log.d(logTag, "*bw* Contact US - reload WebView");
        } else if (url.contains("account.samsung.com/membership")) {
            rc = true;
            Log.d(logTag, "*bw* Login Timeout / Membership Page - reload WebView");
        }
        return rc;
    }

    /**
     * Asks whether to sign in to the hub's account. Yes starts localLogin, Later continues
     * locally, and Never turns remote setup off and continues locally. Cancelling clears the guard
     * and continues locally. With remote setup off, or while loginPromptShown is set, it goes
     * straight to continueLocally.
     */
    private void promptUserLogin() {
        if (!isRemoteSetupEnabled()) {
            continueLocally();
        } else {
            if (!loginPromptShown) {
                loginPromptShown = true;
                AlertDialog.Builder alertDialog = DialogHelper.createDialog(R.string.ra_dialog_ttl_user_not_logged_in, R.string.ra_dialog_want_to_login_to_hub_acct, this);
                alertDialog.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginPromptShown = false;
                        localLogin();
                    }
                });
                alertDialog.setNegativeButton(R.string.ra_dialog_choice_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueLocally();
                    }
                });
                alertDialog.setNeutralButton(R.string.ra_dialog_choice_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.setRemoteAcctSetup(false);
                        continueLocally();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loginPromptShown = false;
                        continueLocally();
                    }
                });
                DialogHelper.showDialog(alertDialog, this);
            } else {
                continueLocally();
            }
        }
    }

    /**
     * Returns true when the two step values and the MAC match call for a dialog, a login prompt or
     * a fresh start; false lets onCreate resume at getRemoteSetupState's step. For example, app 6
     * and hub 4 with different MACs asks about the hub. App 1 and hub 6 prompts for login. App 3
     * and hub 2 with different MACs clears tokens and restarts at step 0.
     */
    private boolean manageSetupStateDifferences() {
        boolean handled = true;
        int mobileState = getAppRss();
        int hubState = getHubRss();
        String mobileAddress = getAppMacAddress();
        String hubAddress = getHubMacAddress();
        if (mobileAddress == null) {
            mobileAddress = "mismatch";
        }
        if (mobileState == 6 && hubState < 6 && !mobileAddress.equals(hubAddress)) {
            // app finished, hub did not, and the app was set up against another hub
            promptRemoteSetup(new Runnable() {
                @Override
                public void run() {
                    showHubNeedsSetupDialog();
                }
            });
        } else if (((mobileState <= 2) && (hubState == 6)) ||
                ((mobileState == 6) && (hubState == 6) &&
                        (!mobileAddress.equals(hubAddress) || !PreferenceUtils.recallTokens(getApplicationContext())))) {
            // hub finished, but this app is not logged in to its account
            promptUserLogin();
        } else if ((mobileState < 6) && (hubState < 6)) {
            if (!mobileAddress.equals(hubAddress)) {
                // neither finished and the app belongs to another hub: start over
                clearTokens();
                // Marker stored in place of a MAC, so the app no longer matches this hub until
                // setup saves the hub's MAC again.
                saveMacAddress("flushed-prob4");
                startSetupStep(0);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * After a successful reachability check it shows the splash. Its button clears all WebView
     * cookies, then opens the authorize page in the external browser with isLocalOnly true and
     * prompt=login, so the redirect is routed to handleRedirect.
     */
    private void localLogin() {
        Log.d(logTag, "*bw* localLogin: Login to acct");
        runWhenInternetAvailable(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.login_activity);
                final Runnable login = new Runnable() {
                    @Override
                    public void run() {
                        loadWebPage("authorize", true, true, true, "prompt=login");
                    }
                };
                Runnable clear = new Runnable() {
                    @Override
                    public void run() {
                        // The browser launch is passed as the continuation so it runs only after
                        // the cookies are gone.
                        clearCookies(login);
                    }
                };
                showSplash(clear);
            }
        });
    }

    /**
     * Needs the cloud to be reachable. Revocation runs on a worker thread and its failures are
     * only logged. Afterwards, on the UI thread, local tokens, the user session and cookies are
     * cleared either way, and pending action 4 is queued before finishing.
     */
    private void logout(Context context) {
        runWhenInternetAvailable(new Runnable() {
            @Override
            public void run() {
                remoteCloudDisconnect();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!revokeToken(Client.accessToken)) {
                            Log.e(logTag, "Error revoking access token");
                        }
                        if (!revokeToken(Client.refreshToken)) {
                            Log.e(logTag, "Error revoking refresh token");
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearTokens();
                                clearCookies(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoginActivity.setLoggedIn(false);
                                        mainActivity.setPendingResumeAction(4);
                                        finishLogin();
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Marks the login as failed and disconnects the hub controller. It remembers the step for
     * onResume only when ErrorManager allows going back from it. It then shows that step's error
     * and finishes.
     */
    private void showErrorAndFinish(int step, String error) {
        fastForward = true;
        loginFailureReason = LoginFailureReason.ErrorScreen;
        remoteCloudDisconnect();
        if (errorManager.allowsBack("Login", step, this)) {
            pendingSetupStep = step;
        } else {
            pendingSetupStep = -1;
        }
        errorManager.showRemoteError("Login", step, error, this);
        finish();
    }

    private void showSetupError(int step) {
        showErrorAndFinish(step, null);
    }

    /**
     * -1 means nothing to resume; onResume consumes any other value once.
     */
    private int pendingSetupStep = -1;

    /**
     * Writes the same step to app preferences and to the hub, so both copies compared by
     * getRemoteSetupState and manageSetupStateDifferences agree.
     */
    private void setRemoteSetupState(int step) {
        setAppRss(step);
        setHubRss(step);
    }

    /**
     * Sets expiresIn to -1 and stores the cleared tokens, then clears id, name and email in the
     * session and saves it. The creation time set by fetchUserProfileAndSave is left as it is.
     */
    private void clearTokens() {
        Client.accessToken = null;
        Client.refreshToken = null;
        Client.expiresIn = -1;
        PreferenceUtils.storeTokens(getApplicationContext());
        UserSession.getInstance().setUserId((String) null);
        UserSession.getInstance().setUserName((String) null);
        UserSession.getInstance().setUserEmail(null);
        UserSession.getInstance().save(getApplicationContext());
    }

    /**
     * Calls setPendingResumeAction(2) and finishes. Under fastForward, finishLogin then also sets
     * action 6 or shows the no-internet dialog.
     */
    private void continueLocally() {
        mainActivity.setPendingResumeAction(2);
        finishLogin();
    }

    /**
     * Sets the result before notifying so the woken thread reads it. true means tokens were
     * stored, false means the wait was given up. Always returns true.
     */
    private boolean signalTokenWait(boolean extend) {
        tokenWaitCancelled = !extend;
        synchronized (tokenWaitLock) {
            tokenWaitLock.notify();
        }
        return true;
    }

    /**
     * POSTs {"token":"<token>"} as JSON to the accounts /revokeToken endpoint with 10-second
     * connect and read timeouts. Each stage runs only if the one before produced its object, so
     * any failure just logs and skips the rest. Success needs a body read from the normal input
     * stream. A body from the error stream, or none at all, returns false.
     */
    private boolean revokeToken(String userToken) {
        String baseURL = AppConfiguration.getCloudAccountsUrl();
        String revokeToken = "/revokeToken";
        String revokeUrl = baseURL + revokeToken;
        String jsonInputString = "{\"token\":\"" + userToken + "\"}";
        String jsonOutputString = null;

        Log.d(logTag, "HTTP POST URL: " + revokeUrl);
        URL url = null;
        try {
            url = new URL(revokeUrl);
        } catch (Exception e) {
            Log.e(logTag, "Error creating URL object: " + e.getMessage());
        }

        HttpURLConnection httpConnection = null;
        if (url != null) {
            try {
                httpConnection = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                Log.e(logTag, "Error opening URL connection: " + e.getMessage());
            }
        }

        OutputStream out = null;
        if (httpConnection != null) {
            try {
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(10000);
                httpConnection.setRequestProperty("Content-Type", "application/json");
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                out = httpConnection.getOutputStream();
            } catch (Exception e) {
                Log.e(logTag, "Error getting output stream: " + e.getMessage());
            }
        }

        boolean writeStatus = false;
        if (out != null) {
            try {
                OutputStreamWriter writer = new OutputStreamWriter(out);
                writer.write(jsonInputString);
                writer.flush();
                writeStatus = true;
            } catch (Exception e) {
                Log.e(logTag, "Error writing HTTP POST data: " + e.getMessage());
            }
        }

        InputStream in = null;
        InputStream err = null;
        InputStreamReader isReader = null;
        int responseCode = 0;
        if (writeStatus) {
            try {
                responseCode = httpConnection.getResponseCode();
                in = httpConnection.getInputStream();
            } catch (Exception e) {
                // getInputStream throws for HTTP error statuses, and the error stream then holds
                // the server's reply body.
                err = httpConnection.getErrorStream();
                Log.e(logTag, "Error getting input stream: " + e.getMessage());
            }
        }

        if (in != null) {
            try {
                isReader = new InputStreamReader(in);
            } catch (Exception e) {
                Log.e(logTag, "Error creating InputStreamReader: " + e.getMessage());
            }
        }
        if (err != null) {
            try {
                isReader = new InputStreamReader(err);
            } catch (Exception e) {
                Log.e(logTag, "Error creating InputStreamReader: " + e.getMessage());
            }
        }

        if (isReader != null) {
            BufferedReader buffer = new BufferedReader(isReader);
            StringBuilder response = new StringBuilder();
            String currentLine;
            try {
                while ((currentLine = buffer.readLine()) != null) {
                    response.append(currentLine + "\n");
                }
                jsonOutputString = response.toString();
            } catch (Exception e) {
                Log.e(logTag, "Error reading from BufferedReader: " + e.getMessage());
            }
        }

        // The connection is released whether or not a body was read.
        if (null != httpConnection) {
            httpConnection.disconnect();
        }

        boolean success = false;
        if (jsonOutputString != null) {
            Log.d(logTag, "HTTP POST response: " + responseCode + " - " + jsonOutputString);
            if (err == null) {
                success = true;
            }
        }

        return success;
    }

    /**
     * When the check fails, the action does not run. The user instead sees the remote or local
     * cloud-not-responding dialog, chosen by MainActivity.remoteMode.
     */
    private void runWhenInternetAvailable(final Runnable run) {
        checkInternetAndRun(new Runnable() {
            @Override
            public void run() {
                run.run();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (MainActivity.remoteMode) {
                    showCloudNotRespondingDialog();
                } else {
                    showLocalCloudNotRespondingDialog();
                }
            }
        });
    }

    /**
     * Calls setPendingResumeAction(7) on MainActivity and finishes.
     */
    private void retryLogin() {
        mainActivity.setPendingResumeAction(7);
        finishLogin();
    }

    /**
     * Retry calls retryLogin; Local and cancel both continue locally.
     */
    private void showLocalCloudNotRespondingDialog() {
        mainActivity.showConnectionErrorDialog();
        AlertDialog.Builder alertDialog = DialogHelper.createDialog(R.string.ra_dialog_ttl_local_artik_cloud_not_responding, R.string.ra_dialog_local_artik_cloud_not_responding, this);
        alertDialog.setPositiveButton(R.string.ra_dialog_choice_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryLogin();
            }
        });
        alertDialog.setNegativeButton(R.string.ra_dialog_choice_local, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueLocally();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                continueLocally();
            }
        });
        DialogHelper.showDialog(alertDialog, this);
    }

    /**
     * OK and cancel both call retryLogin; this dialog offers no local choice.
     */
    private void showCloudNotRespondingDialog() {
        mainActivity.showConnectionErrorDialog();
        AlertDialog.Builder alertDialog = DialogHelper.createDialog(R.string.ra_dialog_ttl_artik_cloud_not_responding, R.string.ra_dialog_artik_cloud_not_responding, this);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryLogin();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                retryLogin();
            }
        });
        DialogHelper.showDialog(alertDialog, this);
    }

    /**
     * Shown after Never in promptRemoteSetup. The message is formatted with the names of the
     * settings tab and rows, and OK or cancel continue locally.
     */
    private void showRemoteSetupLaterDialog() {
        AlertDialog.Builder alertDialog = DialogHelper.createDialog(
                getString(R.string.ra_settings_row_title_remote_setup),
                String.format(
                        getString(R.string.ra_dialog_run_remote_setup_later),
                        getString(R.string.tab_settings),
                        getString(R.string.ra_settings_row_title_remote_info),
                        getString(R.string.ra_settings_row_title_try_remote_setup)),
                this);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueLocally();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                continueLocally();
            }
        });
        DialogHelper.showDialog(alertDialog, this);
    }

    /**
     * Runs run only after all WebView cookies are removed. On Lollipop and newer it runs from the
     * async callback, which may come later. On older versions it runs right after the synchronous
     * call.
     */
    private void clearCookies(final Runnable run) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d(logTag, "*bw* Cookies removed: " + value);
                    run.run();
                }
            });
        } else {
            cookieManager.removeAllCookie();
            run.run();
        }
    }

    /**
     * New hub clears tokens and restarts setup at step 0. Replacement resumes at step 4, which
     * re-registers the cloud device under this hub's name when tokens and a saved session exist.
     * Cancel continues locally.
     */
    private void showHubNeedsSetupDialog() {
        AlertDialog.Builder alertDialog = DialogHelper.createDialog(R.string.ra_dialog_ttl_hub_setup_problem, R.string.ra_dialog_hub_needs_setup, this);
        alertDialog.setPositiveButton(R.string.ra_dialog_choice_hub_needs_setup_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearTokens();
                resumeRemoteSetup(0);
            }
        });
        alertDialog.setNegativeButton(R.string.ra_dialog_choice_hub_needs_setup_replacement, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resumeRemoteSetup(4);
            }
        });
        alertDialog.setNeutralButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueLocally();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                continueLocally();
            }
        });
        DialogHelper.showDialog(alertDialog, this);
    }

    /**
     * Yes clears the guard and runs setup. Later continues locally. Never turns remote setup off
     * and explains where to run it later. Cancel clears the guard and continues locally. With
     * remote setup off, or while the guard is set, it goes straight to continueLocally.
     */
    private void promptRemoteSetup(final Runnable setup) {
        if (!isRemoteSetupEnabled()) {
            continueLocally();
        } else {
            if (!remoteSetupPrompted) {
                remoteSetupPrompted = true;
                AlertDialog.Builder alertDialog = DialogHelper.createDialog(R.string.ra_settings_row_title_remote_setup, R.string.ra_dialog_remote_setup, this);
                alertDialog.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remoteSetupPrompted = false;
                        setup.run();
                    }
                });
                alertDialog.setNegativeButton(R.string.ra_dialog_choice_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueLocally();
                    }
                });
                alertDialog.setNeutralButton(R.string.ra_dialog_choice_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.setRemoteAcctSetup(false);
                        showRemoteSetupLaterDialog();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        remoteSetupPrompted = false;
                        continueLocally();
                    }
                });
                DialogHelper.showDialog(alertDialog, this);
            } else {
                continueLocally();
            }
        }
    }

    /**
     * Cases 0, 1, 3 and 4 store the following step once their work succeeds and fall into the next
     * case. Starting at 0 passes through 1 and 2 and stops at the account page. Starting at 3 runs
     * profile check, device registration and the hub hand-off in one pass. resumeRemoteSetup runs
     * steps 0 to 2 on the UI thread because they change the layout, and steps 3 to 5 on a worker
     * thread.
     */
    private void runRemoteSetupStep(int step) {
        switch (step) {
            case 0:
                Log.d(logTag, "*bw* Remote Setup: Initializing...");
                setRemoteSetupState(1);
                // no break intentionally so it falls into the next case
            case 1:
                Log.d(logTag, "*bw* Remote Setup: Need to run Local Setup ?");
                setRemoteSetupState(2);
                // no break intentionally so it falls into the next case
            case 2:
                Log.d(logTag, "*bw* Remote Setup: Create User Acct");
                setContentView(R.layout.login_activity);
                final Runnable login = new Runnable() {
                    @Override
                    public void run() {
                        // isLocalOnly is false, so handleAuthRedirect receives this redirect; with
                        // remoteMode false it moves step 2 on to step 3.
                        loadWebPage("authorize", true, false, true, "prompt=login");
                    }
                };
                Runnable clear = new Runnable() {
                    @Override
                    public void run() {
                        clearCookies(login);
                    }
                };
                showSplash(clear);
                break;
            case 3:
                Log.d(logTag, "*bw* Remote Setup: Checking User Profile");
                int status = fetchUserProfileAndSave();
                // 10 and 11 end quietly, leaving the stored step at 3 for a later resume.
                if (status == 10 || status == 11) {
                    return;
                }
                if (status != 0 && status != 1) {
                    showSetupError(3);
                    return;
                }
                setRemoteSetupState(4);
                // no break intentionally so it falls into the next step
            case 4:
                Log.d(logTag, "*bw* Remote Setup: Create an LC7001 hub");
                // Fails when the hub's reported MAC no longer matches the one saved when this
                // setup run began.
                if (!getAppMacAddress().equals(getHubMacAddress())) {
                    showSetupError(13);
                    return;
                }
                int deviceStatus = ensureDeviceRegistered();
                if (deviceStatus == 10 || deviceStatus == 11) {
                    return;
                }
                if (deviceStatus != 0 && deviceStatus != 1) {
                    showSetupError(4);
                    return;
                }
                setRemoteSetupState(5);
                // no break intentionally so it falls into the next step
            case 5:
                Log.d(logTag, "*bw* Remote Setup: Send Authorization to LC7001");
                // After mainActivity.restoreTokens, completion arrives either through
                // statusUpdateReceiver's refresh-token update or, after 10 seconds, as
                // setupTimeoutRunnable's error.
                mainActivity.restoreTokens();
                setupHandler.postDelayed(setupTimeoutRunnable, 10000);
                break;
            case 6:
                Log.d(logTag, "*bw* Remote Setup: Completed");
                // The cloud name is only checked when this app is tied to the hub. Registration
                // runs on a worker thread after the reachability check, and both outcomes end in
                // continueLocally.
                if (getAppMacAddress().equals(getHubMacAddress())) {
                    // make sure the hub device on the cloud carries the current name
                    checkInternetAndRun(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ensureDeviceRegistered();
                                    continueLocally();
                                }
                            }).start();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            continueLocally();
                        }
                    });
                } else {
                    continueLocally();
                }
                break;
        }
    }

    /**
     * Without hub firmware it continues locally and returns false. Steps 3 to 6 fall back when
     * their inputs are missing: no stored tokens gives 2, and tokens without a restorable user
     * session gives 3. So a resume at 5 after the session was lost restarts at 3. The chosen step
     * is written to app and hub, and steps below 6 also save the hub's MAC and wait for a
     * successful reachability check.
     */
    private boolean resumeRemoteSetup(int step) {
        Log.d(logTag, "*bw* Remote Setup - step : " + step);
        boolean succeed = true;
        if (!hasHubFirmware()) {
            continueLocally();
            succeed = false;
        } else {
            int startStep = step;
            if (startStep > 2 && startStep <= 6) {
                if (!PreferenceUtils.recallTokens(getApplicationContext())) {
                    startStep = 2;
                } else {
                    if (!UserSession.getInstance().restore(getApplicationContext())) {
                        startStep = 3;
                    }
                }
            }
            setRemoteSetupState(startStep);
            if (startStep < 6) {
                saveMacAddress(getHubMacAddress());
                final int setupStep = startStep;
                runWhenInternetAvailable(new Runnable() {
                    @Override
                    public void run() {
                        if (setupStep < 3) {
                            runRemoteSetupStep(setupStep);
                        } else {
                            new Thread(new Runnable() { // steps 3 and 4 call the cloud
                                @Override
                                public void run() {
                                    runRemoteSetupStep(setupStep);
                                }
                            }).start();
                        }
                    }
                });
            } else {
                runRemoteSetupStep(startStep);
            }
        }
        return succeed;
    }

    /**
     * A null firmware version means no hub data; onCreate mode 40 and resumeRemoteSetup then
     * continue locally.
     */
    public static boolean hasHubFirmware() {
        String hubFirmware = Application.getInstance().getClient().getSystemInfo().getFirmwareVersion();
        return hubFirmware != null;
    }

    /**
     * Stores the MAC this app's setup is tied to; always returns true.
     */
    public static boolean saveMacAddress(String mac) {
        PreferenceUtils.putString("macAddress", mac, Application.getInstance());
        Log.d(logTag, "*bw* setAppMacAddress: " + mac);
        return true;
    }

    /**
     * An empty or missing value becomes a placeholder that differs from getHubMacAddress's
     * placeholder, so two missing MACs never compare equal.
     */
    public static String getAppMacAddress() {
        String mac = PreferenceUtils.getString("macAddress", Application.getInstance());
        if (mac == null || mac.equals("")) {
            mac = "bad empty app mac";
        }
        Log.d(logTag, "*bw* getAppMacAddress: " + mac);
        return mac;
    }

    public static String getHubMacAddress() {
        String mac = Application.getInstance().getClient().getSystemInfo().getMacAddress();
        if (mac == null || mac.equals("")) {
            mac = "bad empty hub mac";
        }
        Log.d(logTag, "*bw* getHubMacAddress: " + mac);
        return mac;
    }

    /**
     * True when the app is tied to another hub or none, or when its stored step is below 6.
     */
    public static boolean needsSetup() {
        return !getAppMacAddress().equals(getHubMacAddress()) || getAppRss() < 6;
    }

    /**
     * Points the hub controller at the current MainActivity and loads the user's devices; always
     * returns true.
     */
    public static boolean remoteCloudConnect() {
        Log.d(logTag, "*bw* remoteCloudConnect");
        HubController.getInstance().setContext(MainActivity.getInstance());
        HubController.getInstance().loadUserDevices();
        return true;
    }

    public static boolean remoteCloudDisconnect() {
        Log.d(logTag, "*bw* remoteCloudDisconnect");
        HubController.getInstance().disconnect();
        return true;
    }

    public static boolean setAppRss(int step) {
        PreferenceUtils.putInt("RSS_", step, Application.getInstance());
        return true;
    }

    /**
     * A stored -1, or any value outside 0 to 6, is reset to 0 and written back, so setup restarts
     * from the beginning. The -1 case differs only in its log.
     */
    public static int getAppRss() {
        int step = PreferenceUtils.getInt("RSS_", Application.getInstance());
        if (step == -1) {
            setAppRss(0); // force to Start Remote Setup
            step = 0;
            Log.d(logTag, "*bw* getAppRSS: Mobile App Memory corrupt / modified - restart remote setup");
        } else if (step < 0 || step > 6) {
            setAppRss(0);
            step = 0;
        }
        Log.d(logTag, "*bw* getAppRSS: " + step);
        return step;
    }

    /**
     * The hub keeps the step as RSS_ followed by the number, for example RSS_4 for step 4.
     */
    public static boolean setHubRss(int step) {
        SystemPropertyUtils.setMobileAppData("RSS_" + step);
        return true;
    }

    /**
     * Returns 10 when the hub gives no value at all, and 0 for the fixed marker string without
     * rewriting it. A value of RSS_ followed by a step from 0 to 6 returns that step. Any other
     * value returns 0 after rewriting the hub's value to step 0. 10 is outside 0 to 6, so no
     * branch of manageSetupStateDifferences matches it.
     */
    public static int getHubRss() {
        int step = 0;
        String hubRemoteSetupString = SystemPropertyUtils.getMobileAppData();
        if (hubRemoteSetupString == null) {
            Log.d(logTag, "*bw* getHubRSS: hubValue is null - LC7001 FW upgrade needed");
            step = 10;
        } else if (hubRemoteSetupString.equals("SAMI")) {
            Log.e(logTag, "*bw* getHubRSS: Called in Remote Mode");
        } else {
            if (!hubRemoteSetupString.equals("")) {
                final String rssPrefix = "RSS_";
                if (hubRemoteSetupString.startsWith(rssPrefix)) {
                    String hubStep = hubRemoteSetupString.substring(rssPrefix.length());
                    step = Integer.parseInt(hubStep);
                    if (step < 0 || step > 6) {
                        setHubRss(0);
                        step = 0;
                    }
                } else {
                    setHubRss(0);
                    step = 0;
                }
            } else {
                setHubRss(0);
                step = 0;
            }
            Log.d(logTag, "*bw* getHubRSS: " + step);
        }
        return step;
    }

    /**
     * Either the in-memory flag or a stored accessToken preference is enough.
     */
    public static boolean isLoggedIn() {
        return loggedIn ||
                PreferenceUtils.getString("accessToken", Application.getInstance()) != null; // check to see if there are tokens available
    }

    /**
     * A missing preference is written as On and counts as enabled; only the exact value Off
     * disables.
     */
    public static boolean isRemoteSetupEnabled() {
        boolean isEnabled = true;
        String setup = PreferenceUtils.getString("remoteAcctSetup", Application.getInstance());
        if (setup == null) {
            setRemoteAcctSetup(true);
        } else {
            if (setup.equals("Off")) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * Turning setup on also clears both prompt guards so the next prompt can be shown.
     */
    public static void setRemoteAcctSetup(boolean setup) {
        String value = "Off";
        if (setup) {
            value = "On";
            remoteSetupPrompted = false;
            loginPromptShown = false;
        }
        PreferenceUtils.putString("remoteAcctSetup", value, Application.getInstance());
    }

    private static boolean loggedIn = false;

    public static void setLoggedIn(boolean set) {
        loggedIn = set;
    }

    /**
     * Increased by processApiException for category 3 errors; nothing in this class resets it.
     */
    private static int failureCount = 0;

    public static int getFailureCount() {
        return failureCount;
    }

    /**
     * Returns an empty string instead of null when no user is known.
     */
    public static String getCurrentUserId() {
        String id = UserSession.getInstance().getUserId();
        return id == null ? "" : id;
    }

    /**
     * Reads the userID preference rather than the in-memory UserSession, and also returns an empty
     * string for null.
     */
    public static String getStoredUserId() {
        String id = PreferenceUtils.getString("userID", Application.getInstance());
        return id == null ? "" : id;
    }

    /**
     * Milliseconds until the refresh point, which lies expiresIn times progress divided by 100
     * seconds after tokenTime, clamped at 0. With expiresIn 1,000,000, progress 7 and a token
     * 10,000 s old: 70,000 minus 10,000 is 60,000 s, or 60,000,000 ms. The long division drops
     * fractions of a second.
     */
    private long getRefreshDelay() {
        long tokenAge = getTokenAgeSeconds();
        long refreshDelay = Client.expiresIn * tokenRefreshProgress / 100;
        long delay = refreshDelay - tokenAge;
        delay = delay * 1000;
        if (delay < 0) {
            delay = 0;
        }
        Log.d(logTag, "*bw* Token Refresh time remaining: " + delay + " ("
                + (Math.round(delay / 86400000f * 100) / 100f) + " days)");
        return delay;
    }

    /**
     * tokenTime is kept in seconds, so the current time is cut to whole seconds before
     * subtracting.
     */
    private long getTokenAgeSeconds() {
        return (System.currentTimeMillis() / 1000) - Client.tokenTime;
    }

    /**
     * Lets onResume skip the resume right after onCreate, so a pending step resumes only when the
     * activity comes back later.
     */
    private boolean firstResume = true;

    /**
     * Resets per-instance state, registers error texts and the status receiver, then acts on the
     * Login_Mode extra. Mode 30 is remote sign-in, 40 remote setup, 50 logout, 55 clearing tokens
     * and resetting setup to step 0, and 60 a fixed page in the embedded WebView in remote mode. A
     * missing or unknown mode only logs and leaves the activity open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "*bw* " + logTag + ": onCreate");
        completingTimeoutRunnable = null;
        completingHandler = new Handler();

        registerErrorMessages();
        firstResume = true;
        fastForward = false;
        loginFailureReason = LoginFailureReason.None;
        Log.d(logTag, "*bw* LoginActivity onCreate Instance: "
                + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI")
                + ", " + this);
        Log.d(logTag, "*bw* MainActivity Instance:" + mainActivity);

        // Registered here and unregistered in releaseResources.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusUpdateReceiver, new IntentFilter("ACTION_STATUS_UPDATE"));
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            int mode = b.getInt("Login_Mode", -1);
            if (mode != -1) {
                Log.d(logTag, "*bw* Starting LoginActivity mode: " + mode);
                switch (mode) {
                    case 30:
                        Log.d(logTag, "*bw* Login: Remote Sign In");
                        startRemoteSignIn();
                        break;
                    case 40:
                        Log.d(logTag, "*bw* Login: Remote Setup");
                        if (!hasHubFirmware()) {
                            continueLocally();
                        } else {
                            // manageSetupStateDifferences handles the mismatch cases itself.
                            // Otherwise setup starts at getRemoteSetupState's step, asking first
                            // for steps up to 2.
                            if (!manageSetupStateDifferences()) {
                                int step = getRemoteSetupState();
                                Log.d(logTag, "*bw* Login: Remote Setup - Step: " + step);
                                startSetupStep(step);
                            } else {
                                Log.d(logTag, "*bw* Login: Remote Setup - manageSetupStateDifferences handled it");
                            }
                        }
                        break;
                    case 50:
                        Log.d(logTag, "*bw* Login: Logout Mode");
                        logout(this);
                        break;
                    case 55:
                        // Clears the tokens through MainActivity, sets both step copies to 0 and
                        // finishes, with no cloud calls.
                        mainActivity.clearTokens();
                        setRemoteSetupState(0);
                        finishLogin();
                        break;
                    case 60:
                        Log.d(logTag, "*bw* Login: Debug Login Mode");
                        remoteCloudDisconnect();
                        if (MainActivity.remoteMode) {
                            // launchBrowser false with isPath false loads the URL as given into
                            // the embedded WebView, with handleAuthRedirect for redirects. The
                            // splash is hidden by hand because showSplash is not used here.
                            final boolean launchBrowser = false;
                            setContentView(R.layout.login_activity);
                            View view = findViewById(R.id.SplashLayout);
                            view.setVisibility(View.GONE);
                            loadWebPage("http://www.samsung.com", false, false, launchBrowser, "");
                        } else {
                            mainActivity.setPendingResumeAction(4);
                            finishLogin();
                        }
                        break;
                    default:
                        Log.e(logTag, "*bw* Starting LoginActivity in unknown mode: " + mode);
                        break;
                }
                return; // all bundled modes are handled
            }
        }
        Log.e(logTag, "*bw* Starting LoginActivity without a mode / bad bundle: " + b);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Receives the browser's redirect back into this activity. A URI is processed only when its
     * state equals the last authState, so stale or foreign redirects are ignored. The state's
     * prefix picks the handler: true_<uuid> splits to true and runs handleRedirect on a worker
     * thread, and anything else runs handleAuthRedirect on this thread.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            Log.d(logTag, "onNewIntent: ERROR: intent is null");
        } else if (intent.getData() == null) {
            Log.d(logTag, "onNewIntent: ERROR: intent.getData() returned null");
        } else {
            String uri = intent.getData().toString();
            String[] tokens = uri.split("&");
            Boolean state = false;
            String stateString = null;
            for (String token : tokens) {
                String key = "state=";
                if (token.indexOf(key) != -1) {
                    String[] states = token.split(key);
                    stateString = states[1];
                    // new Boolean gives true only for the text true, ignoring case, so any other
                    // prefix selects handleAuthRedirect.
                    state = new Boolean(stateString.split("_")[0]);
                }
            }
            if (stateString == null || !stateString.equals(authState)) {
                Log.d(logTag, "onNewIntent: ERROR: redirect without the state of this app's sign-in request");
            } else if (state) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleRedirect(uri, null);
                    }
                }).start();
            } else {
                handleAuthRedirect(uri, null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Cancel hides the completing overlay and continues in local mode.
        if (item.getItemId() == R.id.cancel_action) {
            Log.d(logTag, "Cancelling login");
            hideLoginCompleting();
            continueLocally();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "*bw* " + logTag + ": onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(logTag, "*bw* " + logTag + ": onRestart");
    }

    /**
     * After an error screen that allowed going back, the saved step is resumed once when this
     * activity returns to the foreground; the field is cleared first so it does not repeat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "*bw* " + logTag + ": onResume");
        if (firstResume) {
            firstResume = false;
        } else {
            if (pendingSetupStep != -1) {
                Log.d(logTag, "*bw* Continue Remote Setup - Step: " + pendingSetupStep);
                int nextStep = pendingSetupStep;
                pendingSetupStep = -1;
                resumeRemoteSetup(nextStep);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(logTag, "*bw* " + logTag + ": onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "*bw* " + logTag + ": onStop");
    }
}

package us.bridanix.lighting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.cloud.StandInCloud;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.HubController;
import us.bridanix.lighting.utils.PreferenceUtils;

public class RemoteModeTest extends HubTestBase {
    /**
     * Set by tapRemote or by the test itself. openTab, listWith, tapRow and switchOf all read it,
     * so it must be set before they are called.
     */
    private ActivityController<MainActivity> main;

    @After
    public void leaveRemoteMode() {
        // These are static and keep their values between tests. Without this reset, a later test
        // could start in remote mode, signed in, or holding this test's tokens.
        MainActivity.remoteMode = false;
        Client.discovering = false;
        LoginActivity.setLoggedIn(false);
        HubController.getInstance().disconnect();
        Client.accessToken = null;
        Client.refreshToken = null;
    }

    @Test
    public void signsInWithTheRightPasswordAndListsTheHubsLightsThroughTheCloud() throws Exception {
        signIn("owner-pass-1");
        assertNotNull(StandInCloud.get().tokenInfo(PreferenceUtils.getString("accessToken", null)));
        openTab("lights");
        // listWith waits until the lights list shows Kitchen, and then the other zone rows must be
        // on screen too.
        assertTrue(visibleTexts(listWith("Kitchen")).containsAll(java.util.Arrays.asList("Porch", "Blind")));
    }

    @Test
    public void aWrongPasswordLeavesTheAppSignedOutWithItsOwnError() throws Exception {
        // With a wrong password the sign-in ends in ErrorActivity with ErrorNum 1106. The login
        // screen finishes and no access token is kept, either in preferences or in Client.
        ActivityController<LoginActivity> login = tapRemote();
        enterPassword(login, "owner-pass-2");
        Intent error = nextStarted();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(1106, error.getIntExtra("ErrorNum", 0));
        assertTrue(login.get().isFinishing());
        assertNull(PreferenceUtils.getString("accessToken", null));
        assertNull(Client.accessToken);
    }

    @Test
    public void aLightSwitchedRemotelyChangesInTheCloudAndComesBack() throws Exception {
        signIn("owner-pass-1");
        openTab("lights");
        // The switch comes from the Kitchen row. After the click, the cloud's z-kitchen state
        // turns true first, and then client zone 0 reports power on.
        CompoundButton kitchen = switchOf("Kitchen");
        assertFalse(kitchen.isChecked());
        kitchen.performClick();
        waitFor("the cloud's kitchen on", () -> Boolean.TRUE.equals(StandInCloud.get().getState("z-kitchen").get("state")));
        waitFor("the change back in the app", () -> Application.getInstance().getClient().getZone(0).isPowerOn());
        // Looked up again rather than reusing kitchen, so the assertion reads the row on screen
        // after the update.
        assertTrue(switchOf("Kitchen").isChecked());
    }

    @Test
    public void setsALevelAndRunsASceneThroughTheCloud() throws Exception {
        signIn("owner-pass-1");
        openTab("lights");
        // Tapping the row opens the light's screen. One level-down click must show up as level 99
        // in the cloud and then in zone 0's power level.
        tapRow("Kitchen");
        waitFor("the light's screen", () -> main.get().findViewById(R.id.level_down_button) != null);
        main.get().findViewById(R.id.level_down_button).performClick();
        waitFor("the cloud's kitchen at 99", () -> Integer.valueOf(99).equals(StandInCloud.get().getState("z-kitchen").get("level")));
        waitFor("the level back in the app", () -> Application.getInstance().getClient().getZone(0).getPowerLevel() == 99);
        // Back to the tabs, then the Evening scene. It must set the cloud's kitchen level to 40,
        // and the app must then show zone 0 at 40 with zone 1 off.
        main.get().onBackPressed();
        openTab("scenes");
        tapRow("Evening");
        waitFor("the scene's level in the cloud", () -> Integer.valueOf(40).equals(StandInCloud.get().getState("z-kitchen").get("level")));
        waitFor("the scene's levels back in the app", () -> Application.getInstance().getClient().getZone(0).getPowerLevel() == 40
                && !Application.getInstance().getClient().getZone(1).isPowerOn());
    }

    @Test
    public void installsAFirmwareUpdateThroughTheCloud() throws Exception {
        signIn("owner-pass-1");
        // Emits the release notes and a Ready update state for hub-1 as cloud events. The Updates
        // row in settings must then show the install button, and the notes must reach the client's
        // update state.
        StandInCloud.get().emit("hub-1", java.util.Collections.singletonMap("newFirmwareReleaseNotes", (Object) "Faster, safer"));
        StandInCloud.get().emit("hub-1", java.util.Collections.singletonMap("updateFirmwareState", (Object) "Ready"));
        openTab("settings");
        tapRow(main.get().getString(R.string.settings_row_title_updates));
        waitFor("the install button", () -> main.get().findViewById(R.id.install) != null && main.get().findViewById(R.id.install).isShown());
        assertEquals("Faster, safer", Application.getInstance().getClient().getSystemInfo().getUpdateState().getReleaseNotes());
        // Installing must change hub-1's firmwareVersion in the cloud to 3.2.0, then the app's
        // system info, and then show content_none.
        main.get().findViewById(R.id.install).performClick();
        waitFor("the new firmware in the cloud", () -> "3.2.0".equals(StandInCloud.get().getState("hub-1").get("firmwareVersion")));
        waitFor("the new firmware in the app", () -> "3.2.0".equals(Application.getInstance().getClient().getSystemInfo().getFirmwareVersion())
                && main.get().findViewById(R.id.content_none).isShown());
    }

    @Test
    public void theUpdateActivityClosedRightAfterInstallShowsNoHubError() throws Exception {
        signIn("owner-pass-1");
        StandInCloud.get().emit("hub-1", java.util.Collections.singletonMap("updateFirmwareState", (Object) "Ready"));
        // Built on its own and torn down right after the install tap. This checks that a callback
        // arriving after destroy does not show the hub-not-responding alert.
        ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class).setup();
        waitFor("the install button", () -> update.get().findViewById(R.id.install).isShown());
        update.get().findViewById(R.id.install).performClick();
        update.pause().stop().destroy();
        waitFor("the new firmware in the app", () -> "3.2.0".equals(Application.getInstance().getClient().getSystemInfo().getFirmwareVersion()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // past the install timeout
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was ever shown or when the latest one has a different message.
        assertTrue(latest == null || !"The hub is not responding.".equals(shadowOf(latest).getMessage().toString()));
    }

    @Test
    public void theDebugScreenShowsTheRemoteSetupStateInRemoteMode() throws Exception {
        // discovering is set before sign-in. The Remote Debug list is awaited by its SAMI row
        // before the RSS row is tapped.
        Client.discovering = true;
        signIn("owner-pass-1");
        openTab("settings");
        tapRow("Remote Debug");
        listWith("SAMI");
        tapRow("Hub RSS (MAD) Value"); // starts the cycle at RSS_0
        // After one tap the row's text must include RSS_0, the start of the cycle named in the
        // comment above.
        assertTrue(visibleTexts(rowWith(listWith("RSS_0"), "Hub RSS (MAD) Value")).contains("RSS_0"));
    }

    @Test
    public void signingOutFromSettingsClearsTheToken() throws Exception {
        signIn("owner-pass-1");
        // Kept so the test can later check that the cloud no longer accepts the old token.
        String token = Client.accessToken;
        openTab("settings");
        // The settings list is awaited by its account row. It must also show the account's name,
        // the network class that MainActivity computes, and the app version row.
        java.util.List<String> rows = visibleTexts(listWith("owner@example.test"));
        assertTrue(rows.contains("Test Owner"));
        assertTrue(rows.contains(MainActivity.getNetworkClass(main.get())));
        assertTrue(rows.contains(main.get().getString(R.string.settings_row_title_app_version)));
        tapRow(main.get().getString(R.string.ra_settings_row_title_logout));
        // Confirms the sign-out alert with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        java.util.List<ActivityController<LoginActivity>> logout = new java.util.ArrayList<>();
        // The sign-in screen must start while the cloud is held busy. The list only carries the
        // controller out of the lambda.
        idleWhileTheCloudIsBusy(() -> logout.add(startedLogin()));
        waitFor("the sign-out", () -> logout.get(0).get().isFinishing());
        assertNull(PreferenceUtils.getString("accessToken", null));
        assertNull(Client.accessToken);
        // tokenInfo must throw an ApiException with code 401 for the old token. If it returns
        // normally, the AssertionError fails the test.
        try {
            StandInCloud.get().tokenInfo(token);
            throw new AssertionError("the old token still works");
        } catch (cloud.artik.client.ApiException e) {
            assertEquals(401, e.getCode());
        }
        // On resume the app is signed out and without a local hub, so the connecting screen with
        // its Remote button appears.
        main.resume();
        waitFor("the connecting screen", () -> main.get().findViewById(R.id.remote_button) != null);
    }

    @Test
    public void remoteSetupLinksTheHubAndLogOutHubRemovesTheLink() throws Exception {
        // The hub is still running here. MainActivity starts LoginActivity on its own for the
        // remote setup, and the alert is confirmed to begin that setup.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> setup = startedLogin();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String page = openSignInPage(setup);
        // Before the password is submitted, the hub's MobileAppData must reach RSS_2.
        waitFor("the hub at setup step 2", () -> "RSS_2".equals(Application.getInstance().getClient().getSystemProperties()
                .getProperty("MobileAppData").asString()));
        submitPassword(setup, page, "owner-pass-1");
        // Runs nothing extra on the main thread, only idles it while the cloud is held. Whatever
        // the redirect left queued must not wait for the cloud.
        idleWhileTheCloudIsBusy(() -> { });
        waitFor("the setup to finish", () -> setup.get().isFinishing());
        // Setup must leave on the hub a user token that the cloud accepts, the same refresh token
        // the app holds, and MobileAppData RSS_6.
        String hubToken = hub.systemProperties().optString("SamsungUserToken");
        assertNotNull(StandInCloud.get().tokenInfo(hubToken));
        assertEquals(Client.refreshToken, hub.systemProperties().optString("SamsungRefreshToken"));
        assertEquals("RSS_6", hub.systemProperties().optString("MobileAppData"));
        // The cloud device created for the hub is named MyHub_ followed by the hub's MACAddress,
        // and is the first device listed for that user.
        assertEquals("MyHub_" + hub.systemInfo().optString("MACAddress"),
                StandInCloud.get().getUserDevices(hubToken, "u-owner").get(0).getName());

        // Logging out the hub goes through settings, Remote Info, the log-out-hub row and its
        // confirmation, which starts LoginActivity again.
        main.resume();
        waitFor("the connected screen", () -> main.get().findViewById(android.R.id.tabhost) != null);
        openTab("settings");
        tapRow(main.get().getString(R.string.ra_settings_row_title_remote_info));
        tapRow(main.get().getString(R.string.ra_settings_row_title_logout_hub));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<LoginActivity> logoutHub = startedLogin();
        // optString with a null fallback tells an empty stored token apart from a missing one, so
        // the token must be present and set to the empty string. MobileAppData must go back to
        // RSS_0.
        waitFor("the hub's tokens cleared", () -> "".equals(hub.systemProperties().optString("SamsungUserToken", null))
                && "RSS_0".equals(hub.systemProperties().optString("MobileAppData")));
        assertTrue(logoutHub.get().isFinishing());
    }

    @Test
    public void tryLocalGoesBackToTheHubOnThisNetwork() throws Exception {
        signIn("owner-pass-1");
        // signIn stopped the hub through tapRemote. A new hub on the default port gives Try Local
        // something to find.
        hub = standin.hub.StandInHub.start(standin.hub.StandInHub.DEFAULT_PORT, new java.io.File("stubs/standin/hub/hub.json"));
        openTab("settings");
        tapRow(main.get().getString(R.string.ra_settings_row_title_try_go_local));
        // Going local must clear remoteMode, give the hub exactly one client, reach Connected, and
        // leave the cloud's HubController disconnected.
        waitFor("the local connection", () -> !MainActivity.remoteMode && hub.getClientCount() == 1
                && Application.getInstance().getAppState() == Application.AppState.Connected);
        assertFalse(HubController.getInstance().isConnected());
        openTab("lights");
        // The lights list must then show Living Room, which shows the local list is on screen.
        listWith("Living Room");
    }

    @Test
    public void theCloudLinkFollowsATokenRefreshAndComesBackAfterTheSocketDrops() throws Exception {
        signIn("owner-pass-1");
        String oldToken = Client.accessToken;
        // Advances the main looper by a day of fake time, so the app refreshes its token. The
        // stored access token must change to one the cloud accepts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofDays(1));
        waitFor("a new token", () -> !oldToken.equals(PreferenceUtils.getString("accessToken", null)));
        assertNotNull(StandInCloud.get().tokenInfo(Client.accessToken));
        // the cloud sends nothing over a link opened with a token it no longer honours
        waitFor("the cloud's news over a link with the new token", () -> {
            // The event is sent again on every poll until the client reflects it. This proves the
            // link now carries events for the new token.
            StandInCloud.get().emit("z-porch", java.util.Collections.singletonMap("state", (Object) false));
            return !Application.getInstance().getClient().getZone(1).isPowerOn();
        });
        // After the cloud drops the sockets, events must again reach the client, so the app has
        // opened a new socket.
        StandInCloud.get().dropSockets(-1);
        waitFor("the cloud's news over a new socket", () -> {
            StandInCloud.get().emit("z-porch", java.util.Collections.singletonMap("state", (Object) true));
            return Application.getInstance().getClient().getZone(1).isPowerOn();
        });
    }

    @Test
    public void onMobileDataTheStoredTokensReachTheCloudWithoutTheBrowser() throws Exception {
        // Gets tokens straight from the cloud's authorize call. Replacing # with ? turns the
        // fragment into a query that getQueryParameter can read.
        Uri redirect = Uri.parse(StandInCloud.get().authorize(CLIENT_ID, "exampleapp://rflc/mobile/app", "false",
                "owner@example.test", "owner-pass-1").replace('#', '?'));
        Client.accessToken = redirect.getQueryParameter("access_token");
        Client.refreshToken = redirect.getQueryParameter("refresh_token");
        Client.expiresIn = Long.parseLong(redirect.getQueryParameter("expires_in"));
        // Stores the tokens set just above. The hub is stopped and the active network becomes
        // connected LTE mobile data.
        PreferenceUtils.storeTokens(null);
        hub.stop();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // On mobile data, the started LoginActivity must finish with the stored tokens and no
        // browser intent. After resume the lights tab shows Kitchen and remoteMode is set.
        ActivityController<LoginActivity> login = startedLogin();
        waitFor("the sign-in with the stored tokens", () -> login.get().isFinishing());
        main.resume();
        openTab("lights");
        listWith("Kitchen");
        assertTrue(MainActivity.remoteMode);
    }

    @Test
    public void aTokenTheCloudRefusesLeadsToTheSignInPage() throws Exception {
        // Tokens the cloud does not know are stored before the Remote tap. The app must fall back
        // to the sign-in page with the cloud link down, then connect after a real password.
        Client.accessToken = "forged";
        Client.refreshToken = "forged-too";
        PreferenceUtils.storeTokens(null);
        ActivityController<LoginActivity> login = tapRemote();
        waitFor("the sign-in page", () -> login.get().findViewById(R.id.button_splash) != null);
        assertFalse(HubController.getInstance().isConnected());
        enterPassword(login, "owner-pass-1");
        waitFor("the sign-in to finish", () -> login.get().isFinishing() && HubController.getInstance().isConnected());
    }

    @Test
    public void theDebugSignInPageTakesItsTokensOffTheMainThread() throws Exception {
        signIn("owner-pass-1");
        // LoginActivity is started in Login_Mode 60, and its WebView's client is given the
        // authorize redirect while the cloud is held busy.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("Login_Mode", 60)).setup();
        WebView page = login.get().findViewById(R.id.webview);
        String redirect = StandInCloud.get().authorize(CLIENT_ID, "exampleapp://rflc/mobile/app", null,
                "owner@example.test", "owner-pass-1");
        idleWhileTheCloudIsBusy(() -> shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        waitFor("the sign-in to finish", () -> login.get().isFinishing() && HubController.getInstance().isConnected());
    }

    @Test
    public void signingInToTheHubsAccountTakesItsTokensOffTheMainThread() throws Exception {
        // Copies the hub stub with MobileAppData set to RSS_6 and restarts the hub on the default
        // port. The app then treats the hub's remote account as already set up.
        java.io.File data = java.io.File.createTempFile("hub", ".json");
        data.deleteOnExit();
        java.nio.file.Files.write(data.toPath(), new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/standin/hub/hub.json")), StandardCharsets.UTF_8)
                .replace("\"MobileAppData\": \"\"", "\"MobileAppData\": \"RSS_6\"").getBytes(StandardCharsets.UTF_8));
        hub.stop();
        hub = standin.hub.StandInHub.start(standin.hub.StandInHub.DEFAULT_PORT, data); // its account set up by another phone
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> login = startedLogin();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent redirect = redirectFrom(openSignInPage(login), "owner-pass-1");
        // Hands the redirect in as a new intent while the cloud is held. The sign-in must then
        // finish with app RSS 6 and the account email stored.
        idleWhileTheCloudIsBusy(() -> login.newIntent(redirect));
        waitFor("the sign-in to finish", () -> login.get().isFinishing());
        assertEquals(6, LoginActivity.getAppRss());
        assertEquals("owner@example.test", PreferenceUtils.getString("userEmail", null));
    }

    // ---------------------------------------------------------------- helpers

    /** Runs onMain, then the main looper for a second, while the cloud is busy for three: the main thread must not wait. */
    private static void idleWhileTheCloudIsBusy(Runnable onMain) throws Exception {
        // The latch makes the busy thread hold the StandInCloud monitor before onMain runs.
        CountDownLatch held = new CountDownLatch(1);
        Thread busy = new Thread(() -> {
            synchronized (StandInCloud.get()) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        busy.start();
        // Waits until the busy thread holds the monitor.
        held.await();
        onMain.run();
        // Idles the main looper every 20 ms for one second of wall-clock time. Work posted back
        // from other threads gets handled while the cloud is still held.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Suppose onMain waited for the cloud. It returns after the 3000 ms hold, and after the
        // 1000 ms idle the busy thread is dead, so this fails. Otherwise about 1000 ms have passed
        // and the thread is still holding the monitor.
        assertTrue("the main thread waited for the cloud", busy.isAlive());
    }

    /** Away from the hub: no hub answers, so the app offers the Remote button; tapping it opens the sign-in. */
    private ActivityController<LoginActivity> tapRemote() {
        // With the hub stopped, discovery finds nothing, and the Remote button is waited for until
        // it is both present and shown.
        hub.stop();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the remote button", () -> {
            View button = main.get().findViewById(R.id.remote_button);
            return button != null && button.isShown();
        });
        main.get().findViewById(R.id.remote_button).performClick();
        return startedLogin();
    }

    /** The LoginActivity that MainActivity asked for, started as Android would (MainActivity pauses). */
    private ActivityController<LoginActivity> startedLogin() {
        // A one-element array lets the lambda keep the last intent. nextStarted consumes each
        // intent, so intents for other activities before the LoginActivity one are dropped.
        Intent[] started = new Intent[1];
        waitFor("the sign-in screen", () -> (started[0] = nextStarted()) != null
                && started[0].getComponent().getClassName().equals(LoginActivity.class.getName()));
        // Pausing main imitates the framework pausing the caller before the LoginActivity is
        // created from the captured intent.
        main.pause();
        return Robolectric.buildActivity(LoginActivity.class, started[0]).setup();
    }

    /** Taps Continue on the splash; the browser opens the cloud's sign-in page. */
    private String openSignInPage(ActivityController<LoginActivity> login) {
        // Continue on the splash starts an ACTION_VIEW intent. Its data string is the cloud page's
        // URL.
        waitFor("the splash", () -> login.get().findViewById(R.id.button_splash) != null);
        login.get().findViewById(R.id.button_splash).performClick();
        Intent[] browser = new Intent[1];
        waitFor("the browser", () -> (browser[0] = nextStarted()) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()));
        return browser[0].getDataString();
    }

    /** The user types the password on the page; the browser hands the page's redirect back to the app. */
    private static void submitPassword(ActivityController<LoginActivity> login, String page, String password) throws Exception {
        login.newIntent(redirectFrom(page, password));
    }

    /** The page's redirect after the user typed the password, as the browser hands it to the app. */
    private static Intent redirectFrom(String page, String password) throws Exception {
        // Posts the form without following redirects, so the 302 and its Location header stay
        // readable.
        HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
        http.setInstanceFollowRedirects(false);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("email=owner%40example.test&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, http.getResponseCode());
        // The Location becomes a browsable VIEW intent. Through the package manager it must
        // resolve to LoginActivity, as a browser's would.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        return redirect;
    }

    private void enterPassword(ActivityController<LoginActivity> login, String password) throws Exception {
        submitPassword(login, openSignInPage(login), password);
    }

    /**
     * The sign-in is awaited until LoginActivity finishes. Main is resumed and the tab host is
     * awaited as the sign that the app is connected.
     */
    private void signIn(String password) throws Exception {
        ActivityController<LoginActivity> login = tapRemote();
        enterPassword(login, password);
        waitFor("the sign-in to finish", () -> login.get().isFinishing());
        main.resume();
        waitFor("the connected screen", () -> main.get().findViewById(android.R.id.tabhost) != null);
    }

    /**
     * Removes and returns the oldest started intent, or null when none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Tags used by the tests are lights, scenes and settings.
     */
    private void openTab(String tag) {
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
    }

    /** The list on screen, once it shows a row with this text. */
    private ListView listWith(String text) {
        // The array carries the shown list out of the polling lambda.
        ListView[] list = new ListView[1];
        waitFor("a list with " + text, () -> {
            list[0] = shown(main.get().findViewById(android.R.id.tabcontent), ListView.class);
            if (list[0] == null) {
                return false;
            }
            // Measures and lays out the list at 1000 by 4000 px, so its rows exist as child views
            // before their texts are read.
            list[0].measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list[0].layout(0, 0, 1000, 4000);
            return visibleTexts(list[0]).contains(text);
        });
        return list[0];
    }

    /** The first view of this type under view that is on screen. */
    private static <T extends View> T shown(View view, Class<T> type) {
        // Searches depth first in child order and returns the first view of the type that isShown.
        // Because isShown checks the ancestors too, views in hidden tabs are skipped.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private CompoundButton switchOf(String label) {
        return shown(rowWith(listWith(label), label), CompoundButton.class);
    }

    /**
     * Only the rows currently laid out as children are searched. The failure message lists all
     * texts the list shows.
     */
    private static View rowWith(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(label)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label + " in " + visibleTexts(list));
    }

    private void tapRow(String label) {
        ListView list = listWith(label);
        View row = rowWith(list, label);
        // Clicks the item as a tap would, at the adapter position of that row, with id 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }
}

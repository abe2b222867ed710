/*
 * Handles redirect intents that reach this login activity. If the redirect's error description
 * starts with the code checked here, it restarts login with the password-reset policy. If the URI
 * has the app's redirect prefix, it pulls the authorization code from the query string, redeems it
 * through TokenStore and finishes login. logAccountInfo writes the signed-in user and the
 * remaining token lifetime to the debug log.
 */
package us.bridanix.lighting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import auth.AuthConfig;
import util.StringUtil;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.TokenStore;
import account.UserInfo;

public class EliotLoginActivity extends us.bridanix.lighting.ui.LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent == null){
            Log.e("EliotLoginActivity", "onNewIntent: ERROR: intent is null");
            return;
        }
        if(intent.getData() == null) {
            Log.e("EliotLoginActivity", "onNewIntent: ERROR: intent.getData() returned null");
            return;
        }

        String uri = intent.getData().toString();
        String error = intent.getData().getQueryParameter("error_description");

        if(error != null && error.startsWith("AADB2C90118")) {
            startLogin(AuthConfig.getPasswordResetPolicy(), false,true);
        }else if(uri.startsWith("bridanix://oauth/rflc/mobile/app")) {

            // Assign elements of uri based on separation character ("?");
            String[] mainAfterSplit = uri.split("\\?");
            String code = null;
            // Read before the code is redeemed, so it reflects whether the user was logged out
            // when this redirect arrived; completeLogin below runs only in that case.
            boolean inProgress = !Application.getInstance().getClient().isLoggedIn();
            if(mainAfterSplit.length >= 2) {
                String[] links = mainAfterSplit[1].split("&");
                // For a URI ending in "app?code=abc&state=x" the pieces are "code=abc" and
                // "state=x", giving code "abc"; if several pieces contain "code=", the last one
                // wins.
                for (String link : links) {
                    if (link.contains("code="))
                        code = link.split("code=")[1];
                }
                if (code != null && TokenStore.getInstance().redeemCode(code).equals("")) {
                    onAuthCodeRedeemed();
                }
            }

            // Also reached when the URI has no query part at all, because code then stays null.
            if(code == null) {
                onAuthCodeMissing(inProgress);
            }
            if(inProgress) {
                completeLogin();
            }
        }
    }

    @Override
    protected void logAccountInfo() {
        if(accountInfoLogDisabled)
            return;

        if(Application.getInstance().getClient().isLoggedIn()) {
            loginManager.setLoginState(1);
            // this will provide detail for debug purposes
            String strTemp;
            UserInfo userInfo = UserInfo.getInstance();

            // Remaining lifetime in days, rounded to two places, with expiresIn and issuedAt taken
            // as seconds: with 100000 seconds left, 100000 / 86400 = 1.1574, times 100 rounds to
            // 116, giving 1.16 days.
            float expInDays = Math.round((TokenStore.getInstance().getExpiresIn() - ((System.currentTimeMillis() / 1000.0F) - TokenStore.getInstance().getIssuedAt())) / 86400f * 100f) / 100f;
            strTemp = "User Name: " + StringUtil.nullSafe(userInfo.getName());
            strTemp += "\nUser Email: " + StringUtil.nullSafe(userInfo.getEmail());
            strTemp += "\nUser ID: " + StringUtil.nullSafe(userInfo.getId());
            strTemp += "\nTime Remaining: " + expInDays + " days";

            Log.d("EliotLoginActivity", "*bw* Account Info\n" + strTemp);
        }
    }

}

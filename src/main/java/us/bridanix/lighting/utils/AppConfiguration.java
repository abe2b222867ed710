/*
 * Holds app settings with built-in defaults that an optional text file on external storage can
 * override, read once on first use. Most getters call loadConfig first. It reads "key value" lines
 * from config.txt under the app data directory, or writes a default file when none exists and
 * storage is writable. configLoaded makes every later call a no-op, even when storage was missing
 * or reading failed. getClientId and getLocalIpOverride do not trigger loading, so they return the
 * defaults until another getter has run it.
 */
package us.bridanix.lighting.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import us.bridanix.lighting.Application;

public class AppConfiguration {
    private static boolean configLoaded = false; // used to control being called more than once
    private static boolean loggingEnabled = false; // configurable variable via file
    private static String logTag = "AppConfiguration"; // log tag specific to class
    private static String clientId = "REPLACE_WITH_PRODUCTION_CLIENTID"; // configurable client id variable via file
    private static String localIpOverride = ""; // configurable local ip override variable via file
    private static String cloudAccountsUrl = "https://accounts.artik.cloud"; // configurable cloud sign-in address via file
    private static String cloudReachabilityHost = "account.samsung.com"; // configurable host probed for the cloud via file
    private static String sunTimesUrl = ""; // configurable address of the sunrise/sunset page via file

    // Getter
    public static boolean isLoggingEnabled() {
        loadConfig();
        return loggingEnabled;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getLocalIpOverride() {
        return localIpOverride;
    }

    public static String getCloudAccountsUrl() {
        loadConfig();
        return cloudAccountsUrl;
    }

    public static String getCloudReachabilityHost() {
        loadConfig();
        return cloudReachabilityHost;
    }

    public static String getSunTimesUrl() {
        loadConfig();
        return sunTimesUrl;
    }

    // Checks if external storage is available for read and write
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    // Checks if external storage is available to at least read
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    private static void loadConfig() {

        if (!configLoaded) {
            if (isExternalStorageAvailable()) {
                FileInputStream inputStream = null;
                // Application.appDataPath is appended to the storage root as plain text, so any
                // separator between them must come from appDataPath itself.
                File file = new File(Environment.getExternalStorageDirectory() + Application.appDataPath);

                File configFile = new File(file, "config.txt");
                if (configFile.exists()) { // Config file exists
                    try {
                        if (configFile.canRead()) { // Can read data from config file
                            inputStream = new FileInputStream(configFile);

                            if (inputStream != null) {
                                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                                String receiveString = "";

                                // Each line is split on single spaces and only the first two
                                // tokens count, so a value containing a space is cut at that
                                // space. A line with one token, or with an unknown key, is
                                // ignored, and a double space makes tokens[1] empty.
                                while ((receiveString = bufferedReader.readLine()) != null) {
                                    Log.d(logTag, "configLine: " + receiveString);
                                    String[] tokens = receiveString.split(" ");

                                    if (tokens.length > 1) {
                                        if (tokens[0].equals("LoggingEnabled")) {
                                            try {
                                                // Only the number 1 enables logging and any other
                                                // number disables it. A non-number is logged and
                                                // leaves the previous value.
                                                loggingEnabled = Integer.parseInt(tokens[1]) == 1;
                                            } catch (Exception e) {
                                                Log.d(logTag, "Invalid config file line: " + receiveString);
                                            }
                                        } else if (tokens[0].equals("ClientId")) {
                                            // "Test" in any letter case selects the built-in test
                                            // id. A value exactly as long as the default
                                            // production id is taken as the id. Anything else,
                                            // including the "Production" written into the default
                                            // file, restores the default production id.
                                            if (tokens[1].toLowerCase().equals("Test".toLowerCase())) {
                                                clientId = "REPLACE_WITH_TEST_CLIENT_ID_HERE";
                                            } else if (tokens[1].length() == "REPLACE_WITH_PRODUCTION_CLIENTID".length()){
                                                clientId = tokens[1];
                                            } else {
                                                clientId = "REPLACE_WITH_PRODUCTION_CLIENTID";
                                            }
                                        } else if (tokens[0].equals("LocalIpOverride")) {
                                            if (tokens[1].toLowerCase().equals("none".toLowerCase())) {
                                                localIpOverride = "";
                                            } else if (tokens[1].split("\\.", -1).length - 1 == 3) {
                                                localIpOverride = tokens[1];
                                            } else {
                                                localIpOverride = "";
                                            }
                                        } else if (tokens[0].equals("CloudAccountsUrl")) {
                                            // These three keys take the token as written with no
                                            // check, so an empty token from a double space clears
                                            // the value.
                                            cloudAccountsUrl = tokens[1];
                                        } else if (tokens[0].equals("CloudReachabilityHost")) {
                                            cloudReachabilityHost = tokens[1];
                                        } else if (tokens[0].equals("SunTimesUrl")) {
                                            sunTimesUrl = tokens[1];
                                        }
                                    }
                                }
                            }
                        }
                    } catch (java.io.FileNotFoundException e) {
                        Log.e(logTag, "Config file not found: " + e.toString());
                    } catch (IOException e) {
                        Log.e(logTag, "Can not read config file: " + e.toString());
                    } finally {
                        // Closed whether reading finished or failed.
                        try {
                            if (inputStream != null) inputStream.close();
                        } catch (IOException e) {
                            Log.e(logTag, "Can not read config file: " + e.toString());
                        }
                    }

                } else { // Config file does not exist
                    FileOutputStream outputStream = null;

                    // A missing file is only created when storage is writable, not merely
                    // readable.
                    if (isExternalStorageMounted()) { // Writeable media is available
                        try {
                            // Make directories if they do not exist
                            if (!file.exists()) {
                                // The mkdirs result is not checked; if the directory is still
                                // absent, the FileOutputStream constructor throws
                                // FileNotFoundException, which is logged below.
                                file.mkdirs();
                            }

                            outputStream = new FileOutputStream(configFile);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                            if (outputStream != null) {
                                // loggingEnabled still holds its default here, because no file was
                                // read. The address keys are not written, so their built-in
                                // defaults apply until someone adds them to the file.
                                bufferedWriter.write("LoggingEnabled " + (loggingEnabled ? 1 : 0) + "\n");
                                bufferedWriter.write("ClientId Production\n");
                                bufferedWriter.write("LocalIpOverride none\n");
                                // Closing the BufferedWriter flushes the lines to the file. The
                                // close in finally then repeats on an already closed stream, which
                                // FileOutputStream allows.
                                bufferedWriter.close();
                                outputStreamWriter.close();
                                outputStream.close();
                            }
                        } catch (java.io.FileNotFoundException e) {
                            Log.e(logTag, "Config file not found: " + e.toString());
                        } catch (IOException e) {
                            Log.e(logTag, "Can not write config file: " + e.toString());
                        } finally {
                            // A write that fails partway still releases the file.
                            try {
                                if (outputStream != null) outputStream.close();
                            } catch (IOException e) {
                                Log.e(logTag, "Can not write config file: " + e.toString());
                            }
                        }
                    }
                }
            }

            // This is set outside the storage checks, so loading is attempted just once per
            // process whatever the outcome.
            configLoaded = true;
        }
    }
}

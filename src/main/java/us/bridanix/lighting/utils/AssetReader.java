/*
 * Reads a text asset bundled with the app into one string, decoding it as UTF-8. It returns null
 * when the asset cannot be opened or reading fails, and logs the error in both cases.
 */
package us.bridanix.lighting.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {
    public static String readAsset(Context context, String fileName) {
        String result = null;

        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            try {
                StringBuilder builder = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings and nothing is appended between lines, so an
                    // asset holding "a" and "b" on two lines reads as "ab".
                    builder.append(line);
                }

                result = builder.toString();
            } catch (IOException e) {
                Log.e("AssetUtils", "Failed to read from asset", e);
            } finally {
                is.close();
                reader.close();
            }

        } catch (IOException e) {
            Log.e("AssetUtils", "Failed to open asset", e);
        }

        return result;
    }
}

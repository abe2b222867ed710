/*
 * Keeps a registry of error definitions keyed by type and number, shows them through
 * ErrorActivity, classifies request failures against the device's network state, and keeps an
 * error log in app-private storage. Lookups build a "type_number" key and fall back to a generic
 * undefined error, whose fields become ErrorActivity intent extras. The log is a run of fixed
 * 25-character records: logErrorToFile appends them, trimErrorLog drops the oldest quarter once
 * the file reaches the size limit, and readErrorLog parses them newest first into one array that
 * the singleton reuses on every call.
 */
package us.bridanix.lighting.error;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.ErrorActivity;
import us.bridanix.lighting.utils.AppConfiguration;

public class ErrorManager {
	
	private static final String logTag = ErrorManager.class.getSimpleName();
	/**
	 * Created eagerly when the class loads, so every caller shares one registry and one entry
	 * array.
	 */
	private static ErrorManager instance = new ErrorManager();
	
	/**
	 * Returned by getError for any key never registered, so lookups never yield null; its back
	 * flag is false and its number is -1000.
	 */
	ErrorDefinition undefinedError = new ErrorDefinition(
			"Undefined Error",
			"Unknown",
			false, -1000);

	/**
	 * Keys come from buildKey, and the first definition stored under a key is kept.
	 */
	private HashMap<String, ErrorDefinition> errorMap = new HashMap<String, ErrorDefinition>();
	
	/**
	 * One parsed log record; the defaults of 0 and -1 mark a slot that no record filled.
	 */
	public static class ErrorLogEntry {
		
		private ErrorLogEntry() {
			timestamp = 0;
			errorNum  = -1;
		}

		public long timestamp;
		public int  errorNum;		
	}
	
	private ErrorManager() {
		// Allocated once here; readErrorLog refills the same array on each call instead of
		// allocating a new one.
		errorEntries = new ErrorLogEntry[MAX_ERROR_ENTRIES];
	}

	/**
	 * For example, type "http" with error 404 gives the key "http_404".
	 */
	private String buildKey(String type, int error) {
		return type + "_" + Integer.toString(error);
	}
	
	public static ErrorManager getInstance() {
		return instance;
	}
	
	private class ErrorDefinition {
		
		private String title;
		private String message;
		private boolean allowBack;
		private int errorNum;
		
		public ErrorDefinition(String title, String message,
				boolean allowBack, int errorNum) {
			this.title = title;
			this.message = message;
			this.allowBack = allowBack;
			this.errorNum = errorNum;
		}
	}	
	
	/**
	 * Adds a definition only when the key is unused; a duplicate returns false and leaves the
	 * earlier definition in place. The lookup number error forms the key, while errorCode is the
	 * number later sent to ErrorActivity.
	 */
	private boolean registerError(String type, int error, int errorCode, String title, String message, boolean allowBack, Context context) {
		
		boolean success = false;
		String key = buildKey(type, error);
		
		if (!errorMap.containsKey(key)) {
			ErrorDefinition errorDef = new ErrorDefinition(title, message, allowBack, errorCode);
			errorMap.put(key, errorDef);
			success = true;
		}
		return success;
	}
	
	private boolean hasError(String type, int error) {
		
		String key = buildKey(type, error);
		if (errorMap.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}
	
	private ErrorDefinition getError(String type, int error) {
		// A key that was never registered yields undefinedError instead of null.
		return hasError(type, error) ? errorMap.get(buildKey(type, error)) : undefinedError;
	}
	
	final static private String errorFile = "ErrorLog.txt";
	final static private String tempFile = "TempLog.txt";
	/**
	 * Upper bound on how many records readErrorLog parses and returns.
	 */
	private final static int MAX_ERROR_ENTRIES = 200;
	/**
	 * Size in bytes at which trimErrorLog starts dropping the oldest quarter of the log.
	 */
	private static final int LOG_SIZE_LIMIT = 1000000;
	private ErrorLogEntry[] errorEntries;
	
	/**
	 * When the connection state is 10, 11 or 12, returns 4 without looking at the error; otherwise
	 * it maps codes, e.g. 401 gives 3, -1 gives 2, 404 gives 6 and 500 falls to the default 5. It
	 * inherits getConnectionState's blocking reachability check.
	 */
	public int classifyErrorCode(int error, Context context) {
		
		int result = 4;
		int connection = getConnectionState(context);
		
		// only classify the code when a network connection is available (0 = wifi, 1 = mobile)
		if (connection <= 9) {
			
			switch( error ) {
			case 400:		// Bad request
			case 403:		// Forbidden
			case 404:		// Not Found
			case 413:		// Request Entity Too Large
			case 4001:		// Validation error
				result = 6;
				Log.e(logTag, "*bw* Cat Error: " + error + " - bad request / not found / validation, return = " + result);
				break;
				
			case 401:		// Authorization
				result = 3;
				Log.e(logTag, "*bw* Cat Error: " + error + " - Authorization (bad / expired tokens), return = " + result);
				break;
				
			case 429:		// Daily Rate Limit Exceeded
				result = 6;
				Log.e(logTag, "*bw* Cat Error: " + error + " - Daily rate limited exceeded, return = " + result);
				break;
				
			case -1:
				result = 2;
				Log.e(logTag, "*bw* Cat Error: " + error + " - Closed socket, return = " + result);
				break;
				
			case 0:
				result = 4;
				Log.e(logTag, "*bw* Cat Error: " + error + " - Connection timeout / unable to resolve host, return = " + result);
				break;
				
			default:
				Log.e(logTag, "*bw* Cat Error: " + error + " - UNKNOWN!, return = " + 5);
				result = 5;
				break;
			}
		}		
		return result;
	}
	
	/**
	 * Returns 12 with no active network, 11 when that network is not connected, 10 when connected
	 * but the cloud host is unreachable, 0 for a reachable Wi-Fi network and 1 for any other
	 * reachable type.
	 */
	public int getConnectionState(Context context) {
		
		int connection;

		ConnectivityManager conMgr = 
				(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo currentNetwork = conMgr.getActiveNetworkInfo();
		if (currentNetwork == null) {
			// no Internet connection
			connection = 12;
		} else {
			if (currentNetwork.isConnected()) {
				// Runs a blocking reachability check of up to about 9 seconds, so this must not be
				// called on the main thread.
				if (!isCloudReachable()) {
					connection = 10; 
				} else {
					if (currentNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						connection = 0;
					} else {
						connection = 1;
					}
				} 
			} else {
				connection = 11;
			}
		}
		return connection;
	}

	public void logErrorToFile(android.os.Bundle params, Context context) {
		// Builds one fixed-width record with no newline: the timestamp right-aligned in 20
		// characters, a space, then the error number in 4, so 25 characters in all; a missing
		// ErrorNum is written as "  -1".
		String str = String.format("%20d %4d", System.currentTimeMillis(), params.getInt("ErrorNum", -1));
    	Log.d(logTag, "*bw* ErrorActivity - logErrorToFile: " + str);
    	FileOutputStream fos;
    	try {
    		
			// Trimming runs first so the append lands on the shortened file; if trimming fails,
			// the entry is dropped rather than written.
			if (!trimErrorLog(context)) {
				
				Log.w(logTag, "Couldn't log error to file.  Error log is too big.");
				
			} else {

				fos = context.openFileOutput(errorFile, Context.MODE_APPEND); 
				fos.write(str.getBytes());
				fos.close();

				Log.d(logTag, "*bw* ErrorActivity - logErrorToFile: succeeded");
			}
		} catch (FileNotFoundException e) {
			System.out.println("*bw* FileNotFoundException : " + e);
		} catch (IOException e) {
			System.out.println("*bw* IOException : " + e);
		}
		
	}


	/**
	 * The tool title is always "Debug Error" here; the given allowBack is passed to the screen and
	 * also returned to the caller.
	 */
	public boolean showErrorActivity(int errorCode, String errorTitle, String errorMessage, boolean allowBack, Context context) {
		
		Intent intent = new Intent(context, ErrorActivity.class);
		intent.putExtra("ErrorToolTitle", "Debug Error");
		intent.putExtra("ErrorTitle", errorTitle);
		intent.putExtra("ErrorMessage", errorMessage);
		intent.putExtra("AllowBack", allowBack);
		intent.putExtra("ErrorNum", errorCode);
		context.startActivity(intent);
		
		return allowBack;
		
	}


	/**
	 * Resolves both string resources at registration, so the stored text stays in the locale
	 * active at that moment.
	 */
	public boolean registerErrorResource(String type, int error, int errorCode, int titleId, int messageId, boolean allowBack, Context context) {
		return registerError(type, error, errorCode, context.getString(titleId), context.getString(messageId), allowBack, context);
	}


	public boolean showRegisteredError(String type, int error, Context context) {
		return showRemoteError(type, error, null, context);
	}


	/**
	 * The stored message is shown alone, or followed by a newline and extendedMessage when one is
	 * given; an unregistered key shows the undefined error.
	 */
	public boolean showRemoteError(String type, int error, String extendedMessage, Context context) {

		ErrorDefinition errorDef = getError(type, error);
		
		Intent intent = new Intent(context, ErrorActivity.class);
		intent.putExtra("ErrorToolTitle", context.getString(R.string.ra_err_tol_remote_error));
		intent.putExtra("ErrorTitle", errorDef.title);
		intent.putExtra("ErrorMessage", errorDef.message + (extendedMessage == null ? "" : ("\n" + extendedMessage)));
		intent.putExtra("AllowBack", errorDef.allowBack);
		intent.putExtra("ErrorNum", errorDef.errorNum);
		context.startActivity(intent);
		
		return errorDef.allowBack;
		
	}


	/**
	 * Gives the same codes as getConnectionState without the reachability check, so it never
	 * returns 10 and does not block.
	 */
	public int getNetworkType(Context context) {
		
		int connection;
	
		ConnectivityManager conMgr = 
				(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		NetworkInfo currentNetwork = conMgr.getActiveNetworkInfo();
		if (currentNetwork == null) {
			// no Internet connection
			connection = 12;
		} else {
			if (currentNetwork.isConnected()) {
				if (currentNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					connection = 0;
				} else {
					connection = 1;
				}
			} else {
				connection = 11;
			}
		}
		return connection;
	}


	public boolean isCloudReachable() {
		
		boolean reachable = false;
		
		try {
			// The DNS lookup runs on its own thread so the join can bound it to 3 seconds; a
			// lookup still running after that keeps going, but its result is not read.
			CloudReachabilityTask lookup = new CloudReachabilityTask(AppConfiguration.getCloudReachabilityHost());
			Thread thread = new Thread(lookup);
			thread.start();
			thread.join(3000);
			// Null when the lookup failed or had not finished within the wait.
			InetAddress address = lookup.getAddress();
			if (address != null) {
				// A second wait of up to 3 seconds for ICMP or the echo port. Where both are
				// blocked, a connection to the cloud's HTTPS port counts, within 3 more seconds.
				reachable = address.isReachable(3000);
				if (!reachable) {
					// A failed connect throws, and the outer catch then leaves reachable false;
					// try-with-resources closes the socket either way.
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(address, 443), 3000);
						reachable = true;
					}
				}
			}
		} catch (Exception e) {
			Log.d(logTag, "*bw* getCurrentCloudConnection Exception: " + e);
		}
		return reachable;
	}
	

	/**
	 * Written by the lookup thread and read by the caller, so both accessors are synchronized to
	 * make the written address visible across threads.
	 */
	private static class CloudReachabilityTask implements Runnable {

		private String host;
		private InetAddress address = null;
		
		public CloudReachabilityTask(String host) {
			this.host = host;
		}
		
		public synchronized InetAddress getAddress() {
			return address;
		}

		public synchronized void setAddress(InetAddress address) {
			this.address = address;
		}
		
		@Override
		public void run() {
			try {
				setAddress(InetAddress.getByName(host));

			} catch (UnknownHostException e) {
				Log.d(logTag, "*bw* getCurrentCloudConnection UnknownHostException: " + e);
			}
			
		}
		
	}


	/**
	 * Unregistered keys answer false, the undefined error's flag.
	 */
	public boolean allowsBack(String type, int error, Context context) {
		return getError(type, error).allowBack;
	}

	
	/**
	 * Returns true without touching the file while it is below the limit. Otherwise it skips the
	 * first 250,000 bytes, a multiple of 25, so the copy starts on a record boundary; a
	 * 1,000,000-byte log keeps 750,000 bytes, or 30,000 records.
	 */
	public boolean trimErrorLog(Context context) {
		
		boolean success = true;
		long size = getErrorLogSize(context);
		
		Log.d(logTag, "Checking Error Log Size = " + size);
		if (size >= LOG_SIZE_LIMIT) {
			
			Log.d(logTag, "Error Log has grown too big.  Cleaning it up a bit..");
			
			byte[] buff = new byte[25]; 
			StringBuffer sb = new StringBuffer("");
			int bytesRead;
			FileInputStream fis;
			
			try {

		    	// open the file for reading
				
				fis = context.openFileInput(errorFile);
				fis.skip(LOG_SIZE_LIMIT / 4);
				
				Log.d(logTag, "Reading existing log");

				while ((bytesRead = fis.read(buff, 0, buff.length)) != -1) {
					
					sb.append(new String(buff, 0, bytesRead));
				} 
				fis.close();
				
				Log.d(logTag, "Creating new log");
				
				// Opened in private (truncating) mode, so a temp file left over from a failed run is
				// replaced by the new copy.
				FileOutputStream fos = context.openFileOutput(tempFile, Context.MODE_PRIVATE); 
				fos.write(sb.toString().getBytes());
				fos.close();
				
				String errorPath = context.getFilesDir() + "/" + errorFile;
				String tempPath = context.getFilesDir() + "/" + tempFile;

				File oldFile = new File(errorPath);
				if (oldFile.exists()) {
					Log.d(logTag, "Deleting old log");
					// Only after the old log is deleted is the temp copy renamed onto its path; a
					// failed rename makes the method return false.
					oldFile.delete();
				}
				
				File newFile = new File(tempPath);

				// Rename tempFile to errorFile
				boolean renamed = newFile.renameTo(oldFile);
				if (renamed) {
					Log.d(logTag, "New error log created.  Size = " + getErrorLogSize(context));
				} else {
					Log.w(logTag, "Error: Unable to rename " + tempFile + " to " + errorFile );
					success = false;
				}

			} catch (FileNotFoundException e) {
				Log.e(logTag, "FileNotFoundException : " + e);
				success = false;
			} catch (IOException e) {
				Log.e(logTag, "IOException : " + e);
				success = false;
			}

		}
		return success;

	}


	/**
	 * Opening a PrintWriter on the path truncates the file to zero length, or creates it empty.
	 */
	public void clearErrorLog(Context context) {
		
		if (context != null) {
			PrintWriter writer;
			try {
				writer = new PrintWriter(context.getFilesDir() + "/" + errorFile);
				writer.close();
				Log.d(logTag, "Error log cleared");
			} catch (FileNotFoundException e) {
				Log.d(logTag, "Failed to clear " + errorFile + ".  File doesn't exist.");
			}
		} else {
			Log.w(logTag, "Failed to clear " + errorFile + ".  No context supplied.");
		}
		
	}
	
	/**
	 * Gives 0 with no context or when the file does not exist, since File.length returns 0 for a
	 * missing file.
	 */
	public long getErrorLogSize(Context context) {
		long fileLength = 0;
		if (context != null) {
			File file = new File(context.getFilesDir() + "/" + errorFile);
			if (file != null) {
				fileLength = file.length();
			}
		} else {
			Log.w(logTag, "Attempt to get error log size without a context");
		}
		return fileLength;
	}
	
	/**
	 * Reads the whole file in 25-byte chunks, counting the chunks read, then parses at most 200
	 * records starting from the end of the file.
	 */
	public ErrorLogEntry[] readErrorLog(Context context) {

		int bytesRead;
    	Log.d(logTag, "*bw* ErrorActivity - readFile");
	    StringBuffer sb = new StringBuffer("");
        byte[] buff = new byte[25];
 
    	FileInputStream fis;
    	try {
	    	// open the file for reading
			fis = context.openFileInput(errorFile);

	    	int total = 0;
	        // read the contents of the file
	        while ((bytesRead = fis.read(buff, 0, buff.length)) != -1) {
	            
	            sb.append(new String(buff, 0, bytesRead));
	            total++;
	        } 
	     
			fis.close();
			
			// build the string array to return
			for (int i = 0; i< MAX_ERROR_ENTRIES; i++) {
				// Every slot is reset first, so entries from an earlier call do not linger beyond
				// the records parsed now.
				errorEntries[i] = new ErrorLogEntry();
			}
			total = Math.min(total, MAX_ERROR_ENTRIES);
			for (int i = 0; i< total; i++) {
				// Counts back from the last whole record: with 75 characters, i = 0 reads offset
				// 50, i = 1 offset 25, i = 2 offset 0.
				int offset = (sb.length() / 25 - i - 1) * 25;
		        String time = sb.substring(offset, offset + 20).trim();
		        // Steps over the 20-character timestamp field and its separating space to reach
		        // the 4-character error number.
		        offset += 21;
		        String error = sb.substring(offset, offset + 4).trim();
		        
		        errorEntries[i].timestamp = Long.parseLong(time);
		        errorEntries[i].errorNum = Integer.parseInt(error);
		        
				Log.d(logTag, "*bw* ErrorActivity - read: #" + i + ", time = " + time + ", error = " + error );
				
			}
     
		} catch (FileNotFoundException e) {
			System.out.println("*bw* FileNotFoundException : " + e);
		} catch (IOException e) {
			System.out.println("*bw* IOException : " + e);
		}
       
       // If the file cannot be opened, the array is returned unchanged from any earlier call.
       return errorEntries;
		
	}
}

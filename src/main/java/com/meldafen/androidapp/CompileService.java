/*
 * Runs one compile per start request: init reads the code, input, language index, needs-input flag
 * and line count from the intent, starts a CompileCode task and registers a receiver for the
 * cancel action. When the task finishes, showResponse decodes the JSON reply into a Bundle, sends
 * a tracking broadcast with the language id and line count, then an ordered compile-finished
 * broadcast carrying the Bundle, and stops the service. A cancel broadcast cancels the running
 * task and stops the service instead. Bound clients get the service instance through
 * CompileBinder.
 */
package com.meldafen.androidapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * A Service that sends compile requests to the Server
 *
 */
public class CompileService extends Service {

	private static final String TAG = "CompileService";
	private CompileCode mComp;
	private IntentFilter mCancelFilter;
	/**
	 * One receiver instance is registered in init and unregistered in onDestroy.
	 */
	private final CancelReceiver mCancelReceiver = new CancelReceiver();
	/**
	 * Zero-based index from the intent, -1 when absent; it is sent to the server plus one.
	 */
	private int mLanguageId = -1;
	private int mLineCount =0;

	/**
	 * ERROR and OUTPUT serve both as JSON keys of the server reply and as keys of the result
	 * Bundle.
	 */
	final static String OUTPUT = "output", ERROR = "errors",
			OUTPUT_OUT = "stdout", OUTPUT_ERR="stderr",
			OUTPUT_WARN="stdwarn", LANGUAGE_ID="lid", LINE_COUNT="line_count";

	private final IBinder mBinder = new CompileBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class CompileBinder extends Binder {
		CompileService getService() {
			return CompileService.this;
		}
	}

	private class CancelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancelling skips onPostExecute, so no finished broadcast is sent for this compile.
			mComp.cancel(true);
			stopSelf();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCancelReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		init(intent);
		// START_REDELIVER_INTENT asks the system to restart the service with the same intent if it
		// is killed while a compile is running.
		return START_REDELIVER_INTENT;
	}

	/**
	 * onStartCommand does not call super, so this runs only where the platform calls onStart
	 * directly.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
		init(intent);
	}

	void showResponse(String response) {
		broadcastResponse(response);
	}

	/**
	 * Starts the compilation described by the intent and registers the cancel receiver.
	 * @param intent
	 */
	private void init(Intent intent) {
		String input = intent.getStringExtra(CompileCode.INPUT);
		String code = intent.getStringExtra(CompileCode.CODE);
		mLanguageId = intent.getIntExtra(CompileCode.LANGUAGE_ID, -1);
		boolean isChecked = intent.getBooleanExtra(CompileCode.NEEDS_INPUT, false);
		// The line count is used only in the tracking broadcast.
		mLineCount = intent.getIntExtra(LINE_COUNT, 0);

		mComp = new CompileCode(this);
		// For example, index 4 is sent as "5", which CompileCode then sends as "7".
		mComp.execute(code, input, String.valueOf(mLanguageId+1), isChecked);

		mCancelFilter = new IntentFilter(
				getText(R.string.action_compile_cancel).toString());
		registerReceiver(mCancelReceiver, mCancelFilter);		
	}

	/**
	 * Broadcasts the response from the Server.
	 * @param response
	 */
	private void broadcastResponse(String response) {
		Intent broadcast = new Intent(
				getText(R.string.action_compile_finished).toString());
		// decodeJSON sends the tracking broadcast, so it goes out before the finished broadcast.
		Bundle result = decodeJSON(response);
		broadcast.putExtras(result);
		Log.d(TAG, "Sending broadcast");
		sendOrderedBroadcast(broadcast, null);

		// The service stops after delivering a single result.
		stopSelf();
	}

	/**
	 * Decodes the JSON string that was sent by the server.
	 * @param jString
	 * @return A {@link Bundle} containing output and error data
	 */
	private Bundle decodeJSON(String jString) {
		Bundle outputBundle = new Bundle();

		Intent intent = new Intent(getText(R.string.action_track_compile).toString());
		intent.putExtra(LANGUAGE_ID, mLanguageId);
		intent.putExtra(LINE_COUNT, mLineCount);
		sendBroadcast(intent);

		if (jString == null)	{	// Usual error is a failed HTTP request
			outputBundle.putString(ERROR, getText(R.string.no_internet_error).toString());
		}
		else {
			try {
				JSONObject jObj = new JSONObject(jString);
				// An empty error string counts as no error.
				if (jObj.has(ERROR) && !("".equals(jObj.getString(ERROR)))) {
					outputBundle.putString(ERROR, jObj.getString(ERROR));
				}

				if(jObj.has(OUTPUT)) {
					JSONObject jOut = jObj.getJSONObject(OUTPUT);
					if (jOut.has(OUTPUT_OUT) && !("".equals(jOut.getString(OUTPUT_OUT)))) {
						outputBundle.putString(OUTPUT, jOut.getString(OUTPUT_OUT));
					}
					if(jOut.has(OUTPUT_ERR) && !("".equals(jOut.getString(OUTPUT_ERR)))) {
						String errString = jOut.getString(OUTPUT_ERR);
						if (outputBundle.containsKey(ERROR)) {
							// Program stderr is appended to a top-level error after a blank line,
							// giving "error\n\nstderr".
							outputBundle.putString(ERROR, outputBundle.getString(ERROR) + "\n\n" + errString);
						}
						else {
							outputBundle.putString(ERROR, jOut.getString(OUTPUT_ERR));
						}
					}
					if(jOut.has(OUTPUT_WARN) && !("".equals(jOut.getString(OUTPUT_WARN)))) {
						// Warnings go under the literal key "warnings", not a constant.
						outputBundle.putString("warnings", jOut.getString(OUTPUT_WARN));
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, jString);
				// Any partly filled results are dropped so that malformed JSON yields only the
				// server-error message.
				outputBundle.clear();
				outputBundle.putString(ERROR, getString(R.string.error_connecting_to_server));
				Log.d(TAG, "JSON Exception thrown");
			}
		}
		return outputBundle;
	}
}

/*
 * Posts source code, a language id and optional program input to a compile server as a UTF-8
 * URL-encoded form on a background thread, then hands the response body to the owning
 * CompileService on the main thread. The params must come in the order code, input, language id
 * string, needs-input Boolean. A failed request yields null instead of a body.
 */
package com.meldafen.androidapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * A helping class for {@link CompileService}.
 * This class contains the code for sending the compilation request
 * and receiving the result of the compilation.
 *
 */
public class CompileCode extends AsyncTask<Object, Void, String> {

	/**
	 * The endpoint can be replaced by setting the compile.url system property; otherwise the
	 * default is used.
	 */
	final static String COMPILE_URL = System.getProperty("compile.url", "http://compiler.example");
	/**
	 * These keys name the intent extras that CompileService.init reads before starting this task.
	 */
	final static String CODE = "code";
	final static String INPUT = "input";
	final static String NEEDS_INPUT = "needsInput";
	final static String LANGUAGE_ID = "languageId";
	private static final String TAG = "compileCode";
	
	CompileService mCaller;
	boolean mCompleted = false;
	
	CompileCode(CompileService c) {
		mCaller = c;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... params) {
		String codeString = (String)params[0];
		String inputString = (String)params[1];
		String languageId = (String)params[2];
		// Only ids "4" and "5" are changed, to "6" and "7"; CompileService passes index+1, so
		// index 3 is sent as "6".
		if (languageId.equals("4"))
			languageId = "6";
		else if (languageId.equals("5"))
			languageId = "7";
		Boolean isChecked = (Boolean)params[3];
		HttpPost postMethod = new HttpPost(COMPILE_URL);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("source", codeString));
		nameValuePairs.add(new BasicNameValuePair("lid", languageId));
		// Input is sent only when the flag is true; a null Boolean here would throw on unboxing.
		nameValuePairs.add(new BasicNameValuePair("input", isChecked ? inputString : ""));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		try {
			// BasicResponseHandler returns the body as a String and throws for status codes of 300
			// or more, which lands in the catch below.
			return httpClient.execute(postMethod, responseHandler);
		} catch (ClientProtocolException e) {
			Log.d(TAG, "Client Exception", e);
		} catch (IOException e) {
			Log.d(TAG, "IO Exception", e);
		}
		// Null tells CompileService.decodeJSON to report the no-internet error.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// This runs only if the task was not cancelled; cancel(true) routes to onCancelled
		// instead.
		mCompleted  = true;
		if (mCaller != null)
			mCaller.showResponse(result);
	}
	
	
}

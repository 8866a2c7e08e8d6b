/*
 * Runs one request against the code service's HTTP endpoints off the UI thread and signals
 * completion to an EditMode caller. The first execute argument is an action id that doInBackground
 * uses to pick a method. Each method posts a URL-encoded form with credentials and action-specific
 * fields, and returns the response body or null on failure. A connecting dialog is shown on the
 * caller in onPreExecute and dismissed in respond. setCaller can swap the caller, so a request
 * that finishes while no caller is attached is delivered once one is set.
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

public class ServerClient extends AsyncTask<String, Void, String> {

    private static final String TAG = "ServerClient";

    /**
     * The base address can be overridden with the codeservice.url system property; every endpoint
     * URL is built from it once, when the class loads.
     */
    static final String BASE_URL = System.getProperty("codeservice.url", "http://mobile.codeservice.example");
    static final String ONLINE_LISTING_URL = BASE_URL + "/folder.php";
    static final String ONLINE_FILE_CONTENT_URL = BASE_URL + "/file.php";
    static final String LOGIN_URL = BASE_URL + "/login.php";
    static final String REGISTER_URL = BASE_URL + "/signup.php";
    static final String RENAME_URL = BASE_URL + "/rename.php";
    static final String SAVE_FILE_URL = BASE_URL + "/save_file.php";

    /**
     * Form field names used as keys in the posted bodies.
     */
    static final String USERNAME = "uname";
    static final String EMAIL = "umail";
    static final String PASSWORD = "upass";
    static final String FILE_NAME = "fname";
    static final String USER_ID = "uid";
    static final String FILE_ID = "fid";
    static final String FOLDER_ID = "flid";
    static final String REQUEST = "request";
    static final String MESSAGE = "message";
    static final String SUCCESSFUL = "successful";
    static final String CONTENT = "content";
    static final String NEW_NAME = "newname";

    static final String TRUE = "true";
    static final String FALSE = "false";

    /**
     * Passed as the first execute argument as a decimal string and stored in mActionId, so respond
     * knows which caller handler to invoke.
     */
    static final int ACTION_LOG_IN = 0;
    static final int ACTION_LIST_FILES = 1;
    static final int ACTION_GET_FILE_CONTENT = 2;
    static final int ACTION_REGISTER = 3;
    static final int ACTION_RENAME = 4;
    static final int ACTION_UPLOAD_FILE = 5;

    /**
     * mCaller can be set to null through setCaller. mCompleted marks a finished request not yet
     * delivered. mActionId stays -1 until doInBackground parses the action.
     */
    EditMode mCaller;
    boolean mCompleted = false;
    int mActionId = -1;

    /**
     * Set by logIn, register, rename and uploadFile so respond can pass them to handleLogIn;
     * listFiles and getFileContent use locals and leave these fields unchanged.
     */
    private String uname=null, upass=null;

    ServerClient(EditMode caller) {
        this.mCaller = caller;
    }

    /**
     * Attaching a non-null caller at once delivers any result that completed while no caller was
     * set; passing null only detaches.
     */
    void setCaller(EditMode caller) {
        Log.d(TAG, "Setting caller");
        this.mCaller = caller;

        if (caller != null)
            respond();
    }

    private void respond() {

        // mCompleted is cleared before the handler runs, so each completion is delivered at most
        // once even if setCaller is called again.
        if (mCompleted) {
            // The dialog is dismissed on whichever caller is attached now, which may not be the
            // one that showed it in onPreExecute.
            mCaller.dismissDialog(EditMode.CONNECTING_DIALOG);
            mCompleted = false;

            Log.d(TAG, "Responding");

            switch (this.mActionId) {
                case ACTION_LOG_IN:
                    // Log-in and registration both end in handleLogIn with the remembered
                    // credentials, flagged false for log-in and true for registration.
                    mCaller.handleLogIn(uname, upass, false);
                    break;
                case ACTION_LIST_FILES:
                case ACTION_GET_FILE_CONTENT:
                case ACTION_RENAME:
                case ACTION_UPLOAD_FILE:
                    // These four actions share one handler, which receives the action id to tell
                    // them apart.
                    mCaller.handleOnlineContent(this.mActionId);
                    break;
                case ACTION_REGISTER:
                    mCaller.handleLogIn(uname, upass, true);
                    break;

                // An unknown action id, including -1, gets no handler call, though the dialog has
                // already been dismissed.
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground, so mCaller must be non-null when execute is
        // called or this throws NullPointerException.
        mCaller.showDialog(EditMode.CONNECTING_DIALOG);
        Log.d(TAG, "Showing dialog");
    }

    @Override
    protected String doInBackground(String... args) {
        String result = null;

        // args[0] must be a decimal action id, or parsing throws NumberFormatException on the
        // worker thread. Later indices depend on the action; for example, listFiles expects {"1",
        // uname, upass, flid}.
        int actionId = Integer.valueOf(args[0]);
        // Written here on the worker thread and read later by respond on the UI thread.
        mActionId = actionId;

        switch (actionId) {
            case ACTION_LOG_IN:
                Log.d(TAG, "Logging in");
                result = logIn(args);
                break;
            case ACTION_LIST_FILES:
                Log.d(TAG, "Listing files");
                result = listFiles(args);
                break;
            case ACTION_GET_FILE_CONTENT:
                Log.d(TAG, "Retrieving file content");
                result = getFileContent(args);
                break;
            case ACTION_REGISTER:
                Log.d(TAG, "Registering");
                result = register(args);
                break;
            case ACTION_RENAME:
                Log.d(TAG, "Renaming file");
                result = rename(args);
                break;
            case ACTION_UPLOAD_FILE:
                Log.d(TAG, "Uploading file");
                result = uploadFile(args);
                break;

            default:
                break;
        }

        // Null for an unknown action or a failed request.
        return result;
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);

        Log.d(TAG, "Execution finished");

        // Set before the null check, so a result that finishes with no caller attached waits for
        // setCaller.
        mCompleted = true;

        if (mCaller != null)
            respond();
    }

    /**
     * Expects args {"0", uname, upass}; the credentials go into fields before the request so
     * respond can hand them to handleLogIn.
     */
    private String logIn(String[] args) {

        this.uname = args[1];
        this.upass = args[2];

        HttpPost postMethod = new HttpPost(LOGIN_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, this.uname));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, this.upass));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response;

        try {
            // No charset is given, so the entity uses the library's default encoding, whereas
            // uploadFile requests UTF-8.
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // BasicResponseHandler returns the body as a string and throws HttpResponseException,
            // a ClientProtocolException, for any status of 300 or above, so a non-2xx reply ends
            // as null here.
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            response = null;
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Expects args {"1", uname, upass, flid} and posts the folder id with the credentials.
     */
    private String listFiles(String[] args) {
        String uname = args[1];
        String upass = args[2];
        String flid = args[3];

        HttpPost postMethod = new HttpPost(ONLINE_LISTING_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, uname));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, upass));
        nameValuePairs.add(new BasicNameValuePair(FOLDER_ID, flid));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response;

        try {
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            response = null;
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Same shape as listFiles, but args[3] is a file id posted as FILE_ID to the file-content
     * endpoint.
     */
    private String getFileContent(String[] args) {
        String uname = args[1];
        String upass = args[2];
        String fid = args[3];

        HttpPost postMethod = new HttpPost(ONLINE_FILE_CONTENT_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, uname));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, upass));
        nameValuePairs.add(new BasicNameValuePair(FILE_ID, fid));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response;

        try {
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            response = null;
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }

        return response;
    }

    /**
     * Expects args {"3", uname, umail, upass}: here the password is at index 3, after the email,
     * unlike the other actions.
     */
    private String register(String[] args) {

        this.uname = args[1];
        String umail = args[2];
        this.upass = args[3];

        HttpPost postMethod = new HttpPost(REGISTER_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, this.uname));
        nameValuePairs.add(new BasicNameValuePair(EMAIL, umail));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, this.upass));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response = null;

        try {
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            return response;
        }

        // Exceptions are caught without logging, so an unreachable server and an error status both
        // leave response at its initial null.
        try {
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return response;
    }

    /**
     * Expects args {"4", uname, upass, fid, newName}.
     */
    private String rename(String[] args) {
        this.uname = args[1];
        this.upass = args[2];
        String fid = args[3];
        String newName = args[4];

        HttpPost postMethod = new HttpPost(RENAME_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, this.uname));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, this.upass));
        nameValuePairs.add(new BasicNameValuePair(FILE_ID, fid));
        nameValuePairs.add(new BasicNameValuePair(NEW_NAME, newName));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response = null;

        try {
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            return response;
        }

        try {
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return response;
    }

    /**
     * Expects args {"5", uname, upass, fid, content}; the whole file content travels as one form
     * field.
     */
    private String uploadFile(String[] args) {
        this.uname = args[1];
        this.upass = args[2];
        String fid = args[3];
        String content = args[4];

        HttpPost postMethod = new HttpPost(SAVE_FILE_URL);
        DefaultHttpClient hc = new DefaultHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair(USERNAME, this.uname));
        nameValuePairs.add(new BasicNameValuePair(PASSWORD, this.upass));
        nameValuePairs.add(new BasicNameValuePair(FILE_ID, fid));
        nameValuePairs.add(new BasicNameValuePair(CONTENT, content));

        ResponseHandler<String> res = new BasicResponseHandler();
        String response = null;

        try {
            // UTF-8 is requested explicitly so non-Latin characters in the file content survive
            // form encoding.
            postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return response;
        }

        try {
            response = hc.execute(postMethod, res);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        return response;
    }
}

/*
 * Runs the main code-editing screen: the user types source code and optional input, picks a
 * language, compiles through CompileService, and saves, opens, renames and deletes files locally
 * through DirectoryHandling or online through ServerClient. Menu items and list clicks either act
 * at once or, when mDidCodeChange shows unsaved edits, store a follow-up action in mDialogBundle
 * under ACTION_ID and open a save or update prompt. Once the prompt is resolved, doNextAction runs
 * that stored action. Server requests are started here, and handleLogIn and handleOnlineContent
 * read the finished ServerClient's result. Editor state, the pending-action bundle and the online
 * folder cache go into the instance-state Bundle, while a running ServerClient is handed across
 * configuration changes.
 */
package com.meldafen.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMode extends Activity {
	private static final String TRACKER_TAG = "AnalyticsTracker";
	private static final String TAG = "EditMode";
	/**
	 * Receives compile-finished broadcasts; it is registered only between onStart and onStop, so
	 * results are shown only while the screen is visible.
	 */
	private final CompileReceiver mCompReceiver = new CompileReceiver();
	/**
	 * Receives compile-tracking broadcasts; it is registered in init during onCreate and
	 * unregistered in onDestroy, so tracking continues while the screen is stopped.
	 */
	private final AnalyticsReceiver mAnalReceiver = new AnalyticsReceiver();
	private IntentFilter mCompFilter;
	private IntentFilter mAnalFilter;

	// Dialogs
	static final int SAVE_FILE_DIALOG = 0;
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog;
	 * DIRECTORY_LISTING_DIALOG also serves as a pending-action code meaning load the File stored
	 * under FILE.
	 */
	static final int SAVE_PROMPT_DIALOG = 1;
	static final int DIRECTORY_LISTING_DIALOG = 2;
	static final int OVERWRITE_DIALOG = 6;
	static final int COMPILE_PROGRESS_DIALOG = 5;
	static final int RENAME_FILE_DIALOG = 14;
	static final int RELEASE_NOTES_DIALOG = 10;
	static final int HELP_DIALOG = 9;
	static final int CONNECTING_DIALOG = 17;
	static final int RETRIEVING_ONLINE_CONTENT_DIALOG = 12;
	static final int UPDATE_PROMPT_DIALOG = 18;
	static final int LOGIN_DIALOG = 15;
	static final int ONLINE_LISTING_DIALOG = 16;
	/**
	 * EXIT and ACTION_NONE are not dialogs but action codes stored under ACTION_ID; doNextAction
	 * finishes the activity on EXIT and does nothing on ACTION_NONE because no case matches it.
	 */
	static final int EXIT = 7;
	static final int ACTION_NONE = 8;

	// User Code Text field
	private EditText mCodeText = null;
	// Input Text field
	private EditText mInputText = null;
	// Checkbox stating whether to show or hide the Input Text field
	private CheckBox mInputCheckBox = null;
	// Spinner for choosing the user's Code's desired coding language
	private Spinner mLanguageSpinner = null;
	// Local File Name
	private String mLocalFileName = null;
	// Local Path
	private String mLocalPath = null;
	// Input Method Manager
	private InputMethodManager mImm = null;
	// Boolean that states whether user's Code has changed
	private boolean mDidCodeChange = false;
	// Bundle that is used for passing parameters to Dialogs that are going to be shown
	private Bundle mDialogBundle = null;
	// Google Analytics Tracker
	private GoogleAnalyticsTracker mTracker = null;
	// Shared preferences instance
	private SharedPreferences mPrefs = null;
	// A reference to the ServerClient instance that handles connection with server(for retain)
	private ServerClient mServerClient = null;

	// Strings that are used to retain values in the Bundle
	private static final String CODE_STRING = "codeString";
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read back in
	 * onRestoreInstanceState; ACTION_ID is also the key inside mDialogBundle that holds the
	 * pending action.
	 */
	private static final String INPUT_STRING = "inputString";
	private static final String ACTION_ID = "actionId";
	private static final String NEEDS_INPUT = "needsInput";
	private static final String LANGUAGE_ID = "languageId";
	private static final String LOCAL_FILENAME = "localFilename";
	private static final String LOCAL_PATH = "localPath";
	private static final String DID_CODE_CHANGE = "didCodeChange";
	private static final String DIALOG_BUNDLE = "dialogBundle";
	private static final String SELECTION_POSITION = "selectionPosition";
	private static final String ONLINE_FILE_ID = "onlineFileId";
	private static final String ONLINE_FOLDER_ID = "onlineFolderId";
	private static final String FOLDER_RESPONSE = "folderResponse";

	/**
	 * Keys in the private SharedPreferences: a stored USER_ID is what marks a user as logged in,
	 * and USERNAME outlives log-out so the login dialog can prefill it. FILE is a key in
	 * mDialogBundle holding a File for a pending load or rename.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String USER_ID = "uId";
	private static final String FILE = "file";

	// File list that is shown in the user's screen
	private File[] mFiles = null;
	// Online File list shown in users screen
	private OnlineFile[] mOnlineFiles = null;
	// The online id of the folder visible in the screen
	private long mOnlineFolderId = 0;
	// The online id of the file opened in the edit field
	private long mOnlineFileId = -1;
	/**
	 * Name of the open online file; it prefills the save dialog and drives selectLanguage when no
	 * local name is set.
	 */
	private String mOnlineFilename = null;
	// XML Response received from server exposing the folder content XML
	private String mFolderResponse = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_mode);

		// init must run first: it binds the views and loads mPrefs, which versionCheck and the
		// later lifecycle callbacks use.
		init();

		// Check if the version has been changed in order to show release notes and/or help
		versionCheck();

		// Check to see if data has been retained
		Object retained = getLastNonConfigurationInstance();
		// A ServerClient handed over by onRetainNonConfigurationInstance is reattached to this new
		// instance so its result reaches the live activity.
		if (retained != null && retained instanceof ServerClient) {
			mServerClient = (ServerClient) retained;
			mServerClient.setCaller(this);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the running request from the old instance before handing it over; the next
		// instance's onCreate reattaches it with setCaller(this). Without a request the default
		// behaviour applies.
		if (mServerClient != null) {
			mServerClient.setCaller(null);
			return mServerClient;
		} else {
			return super.onRetainNonConfigurationInstance();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics tracking. Start.
		mTracker.start("UA-00000000-0", this);
		Log.d(TRACKER_TAG, "Starting");
		// Compilation Receiver.
		registerReceiver(mCompReceiver, mCompFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Google Analytics Tracking. Dispatch remaining data and stop.
		mTracker.dispatch();
		mTracker.stop();
		Log.d(TRACKER_TAG, "Dispatching and Stopping");
		// Compilation Receiver
		unregisterReceiver(mCompReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in init, so the analytics receiver lives for the
		// whole activity lifetime.
		unregisterReceiver(mAnalReceiver);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the views from init already exist. Setting the text fields fires
		// the text watcher, which sets mDidCodeChange to true; the saved flag is read afterwards
		// and overwrites that, so the order of these assignments matters.
		if (savedInstanceState != null) {
			String codeString = savedInstanceState.getString(CODE_STRING);
			if (codeString != null) {
				mCodeText.setText(codeString);
			}
			String inputString = savedInstanceState.getString(INPUT_STRING);
			if (inputString != null) {
				mInputText.setText(inputString);
			}
			Boolean needsInput = savedInstanceState.getBoolean(NEEDS_INPUT);
			if (needsInput != null) {
				mInputCheckBox.setSelected(needsInput);
			}
			mLocalFileName = savedInstanceState.getString(LOCAL_FILENAME);
			mLocalPath = savedInstanceState.getString(LOCAL_PATH);
			int languageSelected = savedInstanceState.getInt(LANGUAGE_ID);
			mLanguageSpinner.setSelection(languageSelected);
			mDidCodeChange = savedInstanceState.getBoolean(DID_CODE_CHANGE);
			mDialogBundle = savedInstanceState.getBundle(DIALOG_BUNDLE);
			// The cursor position is restored after the text, since the selection has to fall
			// within the restored content.
			mCodeText.setSelection(savedInstanceState.getInt(SELECTION_POSITION));
			mOnlineFileId = savedInstanceState.getLong(ONLINE_FILE_ID);
			mOnlineFolderId = savedInstanceState.getLong(ONLINE_FOLDER_ID);
			mFolderResponse = savedInstanceState.getString(FOLDER_RESPONSE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(CODE_STRING, mCodeText.getText().toString());
		outState.putString(INPUT_STRING, mInputText.getText().toString());
		outState.putBoolean(NEEDS_INPUT, mInputCheckBox.isChecked());
		outState.putInt(LANGUAGE_ID, mLanguageSpinner.getSelectedItemPosition());
		outState.putString(LOCAL_FILENAME, mLocalFileName);
		outState.putString(LOCAL_PATH, mLocalPath);
		outState.putBoolean(DID_CODE_CHANGE, mDidCodeChange);
		// The pending-action bundle is saved too, so a save or update prompt shown before
		// recreation still knows what to do next.
		outState.putBundle(DIALOG_BUNDLE, mDialogBundle);
		outState.putInt(SELECTION_POSITION, mCodeText.getSelectionStart());
		outState.putLong(ONLINE_FILE_ID, mOnlineFileId);
		outState.putLong(ONLINE_FOLDER_ID, mOnlineFolderId);
		// The cached folder listing is kept so that reopening the online listing after recreation
		// does not fetch it again.
		outState.putString(FOLDER_RESPONSE, mFolderResponse);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Runs each time the menu is about to show, so the visible groups follow the current login
	 * state stored in mPrefs.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// if there is a user loged in hide the "Log In" option
		if (mPrefs.contains(USER_ID)) {
			menu.setGroupVisible(R.id.loged_in, true);
			menu.setGroupEnabled(R.id.loged_in, true);
			menu.setGroupVisible(R.id.loged_out, false);
			menu.setGroupEnabled(R.id.loged_out, false);
			// The update item needs an open online file: mOnlineFileId is -1 after log-out and 0
			// after a new file, and both values hide it.
			if (mOnlineFileId > 0) {
				menu.setGroupVisible(R.id.update_file, true);
				menu.setGroupEnabled(R.id.update_file, true);
			} else {
				menu.setGroupVisible(R.id.update_file, false);
				menu.setGroupEnabled(R.id.update_file, false);
			}
		}
		// if there is no user loged in hide the "Log Out" option
		else {
			menu.setGroupVisible(R.id.loged_in, false);
			menu.setGroupEnabled(R.id.loged_in, false);
			menu.setGroupVisible(R.id.update_file, false);
			menu.setGroupEnabled(R.id.update_file, false);
			menu.setGroupVisible(R.id.loged_out, true);
			menu.setGroupEnabled(R.id.loged_out, true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// A file that already has a local name is overwritten in place; otherwise the save dialog
		// asks for a name.
		case R.id.save_file: {
			// Check if the current file has a local name, if it has, overwrite without prompt
			if (mLocalFileName == null) {
				showDialog(SAVE_FILE_DIALOG);
			} else {
				// Update file without prompt
				updateFile();
			}
			result = true;
			break;
		}
		case R.id.dir_listing: {
			showDialog(DIRECTORY_LISTING_DIALOG);
			result = true;
			break;
		}
		case R.id.new_file: {
			// Check if Code has changed
			if (mDidCodeChange) {
				// A fresh bundle replaces any earlier pending state, then the new-file action is
				// stored so that the prompt's answer can continue with it through doNextAction.
				mDialogBundle = new Bundle();
				mDialogBundle.putInt(ACTION_ID, R.id.new_file);
				// Check if this is an Online File
				if (mOnlineFileId > 0) {
					// An open online file is offered an upload instead of a local save.
					showDialog(UPDATE_PROMPT_DIALOG);
				} else {
					// Save changes before continuing
					showDialog(SAVE_PROMPT_DIALOG);
				}
			} else {
				// Continue to New file
				createNewFile();
			}
			result = true;
			break;
		}
		case R.id.add_template: {
			// Check if Code has changed
			if (mDidCodeChange) {
				// The add-template action waits on the save prompt, and doNextAction runs
				// addTemplate once that prompt is answered.
				mDialogBundle.putInt(ACTION_ID, R.id.add_template);
				// Save changes before continuing
				showDialog(SAVE_PROMPT_DIALOG);
			} else {
				// Continue to adding the template
				addTemplate();
			}
			result = true;
			break;
		}
		case R.id.help: {
			showDialog(HELP_DIALOG);
			result = true;
			break;
		}
		case R.id.update_file: {
			Log.d(TAG, String.valueOf(mOnlineFileId));
			if (mOnlineFileId > 0) {
				// ACTION_NONE is stored first so that the doNextAction call on upload success does
				// nothing for a plain update. The request carries the saved credentials, the file
				// id and the current code.
				mDialogBundle.putInt(ACTION_ID, ACTION_NONE);
				mServerClient = new ServerClient(this);
				mServerClient.execute(String.valueOf(ServerClient.ACTION_UPLOAD_FILE),
						mPrefs.getString(USERNAME, ""),
						mPrefs.getString(PASSWORD, ""),
						String.valueOf(mOnlineFileId),
						mCodeText.getText().toString());
			}
			break;
		}
		case R.id.online_files_listing: {
			// Check if online listing needs initial fetching
			if (mFolderResponse == null) {
				// With no cached listing the folder is fetched first, and handleOnlineContent
				// caches the reply and then shows the dialog; with a cache the dialog is shown
				// directly.
				mServerClient = new ServerClient(this);
				mServerClient.execute(String.valueOf(ServerClient.ACTION_LIST_FILES),
						mPrefs.getString(USERNAME, ""),
						mPrefs.getString(PASSWORD, ""),
						String.valueOf(mOnlineFolderId));
				Log.d(TAG, String.valueOf(mOnlineFolderId));

			} else {
				showDialog(ONLINE_LISTING_DIALOG);
			}
			result = true;
			break;
		}
		case R.id.log_out: {
			logOut();
			result = true;
			break;
		}
		case R.id.log_in: {
			showDialog(LOGIN_DIALOG);
			result = true;
			break;
		}
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id; the built dialog is reused on later showDialog calls until it is
		// removed, and onPrepareDialog refreshes its content each time. Ids without a case yield
		// null.
		Dialog dialog = null;
		switch (id) {
		case SAVE_FILE_DIALOG: {
			dialog = saveFileDialog();
			break;
		}
		case SAVE_PROMPT_DIALOG: {
			dialog = savePromptDialog();
			break;
		}
		case DIRECTORY_LISTING_DIALOG: {
			dialog = directoryListingDialog();
			break;
		}
		case HELP_DIALOG: {
			dialog = helpDialog();
			break;
		}
		case OVERWRITE_DIALOG: {
			dialog = overwriteDialog();
			break;
		}
		case RELEASE_NOTES_DIALOG: {
			dialog = releaseNotesDialog();
			break;
		}
		case RENAME_FILE_DIALOG: {
			dialog = renameFileDialog();
			break;
		}
		case LOGIN_DIALOG: {
			dialog = loginDialog();
			break;
		}
		case CONNECTING_DIALOG: {
			dialog = connectingServerDialog();
			break;
		}
		case UPDATE_PROMPT_DIALOG: {
			dialog = updatePromptDialog();
			break;
		}
		case ONLINE_LISTING_DIALOG: {
			dialog = onlineListingDialog();
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Preparing Directory Listing Dialog. This is needed so that the file listing will be fresh
		// everytime the dialog is revealed
		case DIRECTORY_LISTING_DIALOG: {
			// mFiles is rebuilt here and shared with the item click listener and the context menu,
			// which index it by list position, so the list and the array must come from the same
			// listing.
			if (mLocalPath == null) {
				mFiles = DirectoryHandling.getDirectoryListing(null);
			} else {
				mFiles = DirectoryHandling.getDirectoryListing(new File(mLocalPath));
			}
			// On a null listing the previous adapter stays in place.
			if (mFiles != null) {
				ListView list = (ListView) dialog.findViewById(R.id.file_list);
				list.setAdapter(new LocalFileAdapter(this, mFiles));
			}
			break;
		}
		case ONLINE_LISTING_DIALOG: {
			// Check if online listing needs initial fetching
			if (mFolderResponse == null) {
				// Reached when the listing opens with no cache or after a folder click cleared it.
				// The fetch runs, handleOnlineContent stores the reply in mFolderResponse and
				// calls showDialog again, and this case then takes the else branch with the cached
				// content.
				mServerClient = new ServerClient(this);
				mServerClient
						.execute(String.valueOf(ServerClient.ACTION_LIST_FILES),
								mPrefs.getString(USERNAME, ""),
								mPrefs.getString(PASSWORD, ""),
								String.valueOf(mOnlineFolderId));
				Log.d(TAG, String.valueOf(mOnlineFolderId));
			} else {
				Log.d(TAG, "Loading Online Files from XML");
				mOnlineFiles = OnlineFile.getOnlineFiles(mFolderResponse);
				// An unparseable reply is logged and the old list is left as it is.
				if (mOnlineFiles == null) {
					Log.d(TAG, mFolderResponse);
					break;
				}
				ListView onlineList = (ListView) dialog
						.findViewById(R.id.file_list);
				onlineList.setAdapter(new OnlineFileAdapter(this, mOnlineFiles));
			}
			break;
		}
		case SAVE_FILE_DIALOG: {
			EditText fileName = (EditText) dialog.findViewById(R.id.file_name);
			// The save dialog is prefilled with the online file's name when one is open, and
			// cleared otherwise.
			fileName.setText(mOnlineFilename == null ? "" : mOnlineFilename);
			break;
		}
		// Preparing the Log In Dialog so that the user is directed to the log in fields
		// having already his username set up
		case LOGIN_DIALOG: {
			// The stored username is filled in while the password field is emptied each time.
			if (mPrefs.contains(USERNAME)) {
				EditText unameText = (EditText) dialog.findViewById(R.id.user_name);
				unameText.setText(mPrefs.getString(USERNAME, ""));
				EditText passText = (EditText) dialog.findViewById(R.id.password);
				passText.setText("");
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		// Check if user has changed his code before devastating his/her changes
		if (mDidCodeChange) {
			// Save changes before continuing
			mDialogBundle.putInt(ACTION_ID, EXIT);
			// EXIT is stored so that both answers of the save prompt end in finish through
			// doNextAction, the Yes answer only after a successful save.
			showDialog(SAVE_PROMPT_DIALOG);
		} else {
			finish();
		}
	}

	private void init() {
		// Start BugSenseHandler
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");

		// Compilation Finished Intent Filter
		mCompFilter = new IntentFilter(this.getText(R.string.action_compile_finished)
				.toString());
		// Priority 1 orders this receiver ahead of default-priority receivers of the same ordered
		// broadcast, and CompileReceiver then aborts the broadcast so it goes no further.
		mCompFilter.setPriority(1);
		// Analytics Tracking Intent Filter
		mAnalFilter = new IntentFilter(this.getText(R.string.action_track_compile)
				.toString());
		// Registered here rather than in onStart, and unregistered in onDestroy.
		registerReceiver(mAnalReceiver, mAnalFilter);

		// Getting Tracker instance
		mTracker = GoogleAnalyticsTracker.getInstance();
		Log.d(TRACKER_TAG, "Instanciating");

		// Getting Shared Preferences instance
		mPrefs = getPreferences(MODE_PRIVATE);

		// Compile Button
		Button compileButton = (Button) findViewById(R.id.compile_button);
		// Hands the code, the input, the spinner position, the input flag and the line count to
		// CompileService, then opens the progress screen; the compile-finished broadcast is
		// handled by CompileReceiver.
		compileButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(EditMode.this, CompileService.class);
				intent.putExtra("code", mCodeText.getText().toString());
				intent.putExtra("input", mInputText.getText().toString());
				intent.putExtra("languageId",
						mLanguageSpinner.getSelectedItemPosition());
				intent.putExtra("needsInput",
						mInputCheckBox.isChecked());
				// split drops trailing empty strings, so "a\nb\n" counts 2 lines and an empty
				// editor counts 1.
				intent.putExtra("line_count",
						mCodeText.getText().toString().split("\n").length);

				EditMode.this.startService(intent);
				Intent progIntent = new Intent(EditMode.this, ProgressAvtivity.class);
				progIntent.putExtra("text_id", R.string.compile_dialog_text);

				EditMode.this.startActivity(progIntent);
			}
		});
		// User Code
		mCodeText = (EditText) findViewById(R.id.code_text);
		// Responsible for autoalignment after a new line is entered
		mCodeText.setOnKeyListener(new View.OnKeyListener() {

			// Acts on key-up of Enter: alignText adjusts the editor text and restartInput makes
			// the input method pick up the change. Returning true consumes the event; other keys
			// pass through.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					HighLighter.alignText(mCodeText);
					mImm.restartInput(mCodeText);
					return true;
				}
				return false;
			}
		});
		mCodeText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Nothing
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing
			}

			// Any edit, including the setText calls in this class, marks the code as changed, so
			// callers that load content reset the flag after setting the text.
			public void afterTextChanged(Editable s) {
				mDidCodeChange = true;
			}
		});

		// User Input
		mInputText = (EditText) findViewById(R.id.input_text);
		// CheckBox for showing or hiding the Input Text field
		mInputCheckBox = (CheckBox) findViewById(R.id.input_check_box);
		// Only shows or hides the input field; the checkbox state itself is what goes to
		// CompileService as needsInput.
		mInputCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mInputText.setVisibility(View.VISIBLE);
				} else {
					mInputText.setVisibility(View.GONE);
				}

			}
		});
		// Language Spinner
		mLanguageSpinner = (Spinner) findViewById(R.id.language_spinner);
		// The spinner positions set here are the language indexes used by addTemplate,
		// selectLanguage and the compile intent.
		ArrayAdapter<CharSequence> aa = ArrayAdapter
				.createFromResource(this, R.array.languages,
						android.R.layout.simple_spinner_item);
		aa.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		mLanguageSpinner.setAdapter(aa);

		// Getting the Input Manager Method
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Getting a new instance of a Bundle so that it can be used by the dialogs
		mDialogBundle = new Bundle();
	}

	/**
	 * Starts an empty, unnamed document: clearing both names and setting mOnlineFileId to 0 hides
	 * the update item and makes the next save ask for a name. mLocalPath is kept, so directory
	 * browsing stays where it was. The flag is cleared after setText because setText fires the
	 * watcher.
	 */
	private void createNewFile() {
		mLocalFileName = null;
		mOnlineFilename = null;
		mOnlineFileId = 0;
		mCodeText.setText("");
		mInputText.setText("");
		mDidCodeChange = false;
	}

	/**
	 * On success the file's name and parent directory become the save target used by updateFile,
	 * and the changed flag is reset after setText. A null content shows a toast and leaves the
	 * editor as it is.
	 */
	private void loadFile(File file) {
		String content = DirectoryHandling.getFileContent(file);
		if (content == null) {
			toastIt(R.string.file_not_found);
		} else {
			mLocalFileName = file.getName();
			mLocalPath = file.getParent();
			mCodeText.setText(content);
			mDidCodeChange = false;
		}
	}

	/**
	 * Writes the editor text over the current local file. Only FILE_SAVED clears mDidCodeChange;
	 * savePromptDialog relies on that to decide whether to continue with the pending action.
	 */
	private void updateFile() {
		switch (DirectoryHandling.overwriteFile(mLocalFileName, mLocalPath, mCodeText
				.getText().toString())) {
		case DirectoryHandling.FILE_SAVED: {
			mDidCodeChange = false;
			break;
		}
		case DirectoryHandling.STORAGE_NOT_AVAILABLE: {
			toastIt(R.string.storage_not_available);
			break;
		}
		case DirectoryHandling.FILE_CREATION_FAILED: {
			toastIt(R.string.file_creation_failed);
			break;
		}
		}
	}

	private boolean renameFile(File file, String newFilename) {
		return DirectoryHandling.renameFile(file, newFilename);
	}

	private boolean deleteFile(File file) {
		return DirectoryHandling.deleteFile(file);
	}

	private void addTemplate() {
		// Each language position loads its own raw template and places the cursor relative to a
		// marker character: the first '{' plus 5 for C, C++ and Objective-C, and the first newline
		// plus 4 for Fortran or plus 10 for Pascal. For example, a '{' at index 20 puts the cursor
		// at 25. Without the marker the offset counts from 0. Positions outside 0 to 4 do nothing.
		switch (mLanguageSpinner.getSelectedItemPosition()) {

		case 0: {
			try {
				InputStream is = getResources().openRawResource(R.raw.c_template);

				// The buffer is sized by available() and filled by a single read; new String then
				// decodes the bytes with the platform default charset.
				byte[] data = new byte[is.available()];

				is.read(data);

				is.close();

				String string = new String(data);

				mCodeText.setText(string);

				char[] codeArray = string.toCharArray();

				int position = 0;
				for (int i = 0; i < codeArray.length; i++) {
					if (codeArray[i] == '{') {
						position = i;
						break;
					}
				}

				// The selection is moved only if the field takes focus.
				if (mCodeText.requestFocus()) {
					mCodeText.setSelection(position + 5);
				}

			} catch (IOException e) {
			}

			break;
		}
		case 1: {
			try {
				InputStream is = getResources().openRawResource(R.raw.cpp_template);

				byte[] data = new byte[is.available()];

				is.read(data);

				is.close();

				String string = new String(data);

				mCodeText.setText(string);

				char[] codeArray = string.toCharArray();

				int position = 0;
				for (int i = 0; i < codeArray.length; i++) {
					if (codeArray[i] == '{') {
						position = i;
						break;
					}
				}

				if (mCodeText.requestFocus()) {
					mCodeText.setSelection(position + 5);
				}

			} catch (IOException e) {
			}

			break;
		}
		case 2: {
			try {
				InputStream is = getResources().openRawResource(R.raw.objective_c_template);

				byte[] data = new byte[is.available()];

				is.read(data);

				is.close();

				String string = new String(data);

				mCodeText.setText(string);

				char[] codeArray = string.toCharArray();

				int position = 0;
				for (int i = 0; i < codeArray.length; i++) {
					if (codeArray[i] == '{') {
						position = i;
						break;
					}
				}

				if (mCodeText.requestFocus()) {
					mCodeText.setSelection(position + 5);
				}

			} catch (IOException e) {
			}
			break;
		}
		case 3: {
			try {
				InputStream is = getResources().openRawResource(R.raw.fortran_template);

				byte data[] = new byte[is.available()];
				is.read(data);
				is.close();

				String string = new String(data);

				mCodeText.setText(string);

				char[] codeArray = string.toCharArray();

				int position = 0;
				for (int i = 0; i < codeArray.length; i++) {
					if (codeArray[i] == '\n') {
						position = i;
						break;
					}
				}

				if (mCodeText.requestFocus()) {
					mCodeText.setSelection(position + 4);
				}
			} catch (IOException e) {
			}

			break;
		}
		case 4: {
			try {
				InputStream is = getResources().openRawResource(R.raw.pascal_template);

				byte data[] = new byte[is.available()];
				is.read(data);
				is.close();

				String string = new String(data);

				mCodeText.setText(string);

				char[] codeArray = string.toCharArray();

				int position = 0;
				for (int i = 0; i < codeArray.length; i++) {
					if (codeArray[i] == '\n') {
						position = i;
						break;
					}
				}

				if (mCodeText.requestFocus()) {
					mCodeText.setSelection(position + 10);
				}
			} catch (IOException e) {
			}
			break;
		}

		}
	}

	/**
	 * Reads the finished login or register reply from mServerClient as JSON. A "successful" value
	 * of "true" stores the credentials and the "uid", closes the login dialog and tracks a
	 * Register or Log In event; "false" shows the server's "message"; any other value does
	 * nothing. A null reply shows a no-internet toast, and JSON or wait errors show a server
	 * error.
	 */
	void handleLogIn(String uname, String pass, boolean isRegistering) {
		if (mServerClient != null) {
			JSONObject j;
			try {
				String strg = mServerClient.get();
				if (strg == null) {
					toastIt(R.string.no_internet_error);
					return;
				}
				j = new JSONObject(strg);
				String result = j.getString("successful");
				if ("true".equals(result)) {
					String uid = j.getString("uid");
					// logIn runs before the tracking calls, so their label reads the username just
					// stored.
					logIn(uname, pass, Long.parseLong(uid));
					dismissDialog(LOGIN_DIALOG);
					toastIt(R.string.log_in_successful);
					// Tracking registration or logging in
					if (isRegistering) {
						mTracker.trackEvent("Authentication", // Category
								"Register", // Action
								mPrefs.getString(USERNAME, "unknown"), // Label
								1);
						Log.d(TRACKER_TAG, "Tracking Register: "
								+ mPrefs.getString(USERNAME, "unknown"));
					} else {
						mTracker.trackEvent("Authentication", // Category 
								"Log In", // Action
								mPrefs.getString(USERNAME, "unknown"), // Label
								1);
						Log.d(TRACKER_TAG, "Tracking Log In: "
								+ mPrefs.getString(USERNAME, "unknown"));
					}
				} else if ("false".equals(result)) {
					String message = j.getString("message");
					toastIt(message);
				}
			} catch (JSONException e) {
				toastIt(R.string.server_error);
				Log.d(TAG, "There was an error in the JSON", e);
			} catch (InterruptedException e) {
				toastIt(R.string.server_error);
				Log.d(TAG, "There was an error in the ASyncTask", e);
			} catch (ExecutionException e) {
				toastIt(R.string.server_error);
				Log.d(TAG, "There was an error in the ASyncTask", e);
			}
		}
	}

	/**
	 * Saves the log in data to SharedPreferences
	 * 
	 * @param uname
	 * @param pass
	 * @param uid
	 */
	private void logIn(String uname, String pass, long uid) {
		// The three values go out in one commit; a stored USER_ID is what the menu and
		// AnalyticsReceiver check for a logged-in user.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(USERNAME, uname);
		editor.putString(PASSWORD, pass);
		editor.putLong(USER_ID, uid);
		editor.commit();
	}

	/**
	 * Cleans up the SharedPreferences from the presence of a password and uid
	 */
	private void logOut() {
		// The username stays so the login dialog can prefill it. The folder cache and ids are
		// reset, so the next listing starts from folder 0 and the update item is hidden.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove(PASSWORD);
		editor.remove(USER_ID);
		editor.commit();
		mFolderResponse = null;
		mOnlineFolderId = 0;
		mOnlineFileId = -1;
	}

	/**
	 * Handles a finished request, with callingMode one of the ServerClient action codes. A null
	 * first result or a failed wait shows a no-internet toast and stops. On success an upload runs
	 * the pending action, a listing caches "content" and shows the listing, and a file fetch puts
	 * the file into the editor. A false result shows the server's message, and unknown modes
	 * return without effect.
	 */
	void handleOnlineContent(int callingMode) {
		if (mServerClient != null) {
			String response = null;
			try {
				if (mServerClient.get() == null) {
					toastIt(R.string.no_internet_error);
					return;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				toastIt(R.string.no_internet_error);
				return;
			} catch (ExecutionException e1) {
				e1.printStackTrace();
				toastIt(R.string.no_internet_error);
				return;
			}
			switch (callingMode) {
			// Updating an online file
			case ServerClient.ACTION_UPLOAD_FILE: {
				try {
					response = mServerClient.get();
					if (response == null) {
						toastIt(R.string.no_internet_error);
					}
					JSONObject j = new JSONObject(response);
					String result = j.getString("successful");
					// On success the stored follow-up action runs, for instance the new file or
					// file load that waited on the update prompt.
					if ("true".equals(result)) {
						toastIt(R.string.update_successful);
						// Do next action
						doNextAction();

					} else {
						String message = j.getString("message");
						toastIt(message);
					}
				} catch (InterruptedException e) {
					toastIt(R.string.unknown_error);
				} catch (ExecutionException e) {
					toastIt(R.string.unknown_error);
				} catch (JSONException e) {
					toastIt(R.string.unknown_error);
					Log.d(TAG, response, e);
				}
				break;
			}
				// Fetching an online folder listing
				case ServerClient.ACTION_LIST_FILES: {
					try {
						response = mServerClient.get();
						if (response == null) {
							toastIt(R.string.no_internet_error);
						}
						JSONObject j = new JSONObject(response);
						String result = j.getString("successful");
						if ("true".equals(result)) {
							// Caching the content lets onPrepareDialog build the list without
							// another request.
							mFolderResponse = j.getString("content");
							showDialog(ONLINE_LISTING_DIALOG);
						} else {
							String message = j.getString("message");
							toastIt(message);
							// On failure the listing dialog is removed, so the next showDialog
							// builds it anew.
							removeDialog(ONLINE_LISTING_DIALOG);
						}
					} catch (InterruptedException e) {
						toastIt(R.string.unknown_error);
					} catch (ExecutionException e) {
						toastIt(R.string.unknown_error);
					} catch (JSONException e) {
						toastIt(R.string.unknown_error);
						Log.d(TAG, response, e);
					}

					break;
				}
				// Fetching the content of an online file
				case ServerClient.ACTION_GET_FILE_CONTENT: {
					try {
						response = mServerClient.get();
						if (response == null) {
							toastIt(R.string.no_internet_error);
						}
						JSONObject j = new JSONObject(response);
						String result = j.getString("successful");
						if ("true".equals(result)) {
							String filename = j.getString("fname");
							String fileContent = j.getString("content");
							String fileId = j.getString("fid");
							// Clearing the local name makes selectLanguage use the online name and
							// makes the next save ask for a local name; the parsed "fid" becomes
							// mOnlineFileId, which enables the update item.
							mOnlineFilename = filename;
							mLocalFileName = null;
							selectLanguage();
							mCodeText.setText(fileContent);
							mOnlineFileId = Long.parseLong(fileId);
							dismissDialog(ONLINE_LISTING_DIALOG);
						} else {
							String message = j.getString("message");
							toastIt(message);
							dismissDialog(ONLINE_LISTING_DIALOG);
						}

					} catch (InterruptedException e) {
						toastIt(R.string.unknown_error);
					} catch (ExecutionException e) {
						toastIt(R.string.unknown_error);
					} catch (JSONException e) {
						toastIt(R.string.unknown_error);
						Log.d(TAG, response, e);
					}
					break;
				}
				default:
					return;
				}
			}
		}
		

	/**
	 * Only starts the request; handleOnlineContent handles the reply under
	 * ACTION_GET_FILE_CONTENT.
	 */
	private void loadOnlineFile(long onlineFileId) {
		mServerClient = new ServerClient(this);
		mServerClient
				.execute(String.valueOf(ServerClient.ACTION_GET_FILE_CONTENT),
						mPrefs.getString(USERNAME, ""),
						mPrefs.getString(PASSWORD, ""),
						String.valueOf(onlineFileId));
	}

	/**
	 * Confirms overwriting the name that saveFileDialog stored under "fileName" in mDialogBundle
	 * after saveFile reported FILE_EXISTS. Yes writes the code with a null path, adopts the name
	 * as the local file, closes the save dialog and runs the pending action.
	 */
	private Dialog overwriteDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.overwrite_prompt);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String fileName = mDialogBundle.getString("fileName");
				int fileSaving = DirectoryHandling.overwriteFile(fileName, null,
						mCodeText.getText().toString());

				switch (fileSaving) {
				case DirectoryHandling.FILE_SAVED: {
					Log.w(TAG, "SOMETHING WEIRD HAPOPENING!");
					mLocalFileName = fileName;
					mLocalPath = null;
					selectLanguage();
					dismissDialog(SAVE_FILE_DIALOG);
					doNextAction();
					mDidCodeChange = false;

					break;
				}
				case DirectoryHandling.STORAGE_NOT_AVAILABLE: {
					toastIt(R.string.storage_not_available);
					break;
				}

				case DirectoryHandling.FILE_CREATION_FAILED: {
					toastIt(R.string.file_creation_failed);
					break;
				}
				}
			}
		});

		// No has no listener, so only this prompt closes and the save dialog stays open for
		// another name.
		alertbox.setNegativeButton(R.string.no, null);
		return alertbox.create();
	}

	/**
	 * Asks for a file name; Enter in the name field and the save button run the same steps. A name
	 * rejected by isGoodFileName shows a toast. FILE_EXISTS defers to the overwrite prompt with
	 * the name in mDialogBundle, while FILE_SAVED records the name with a null path, picks the
	 * language from its extension, closes the dialog and runs the pending action.
	 */
	private Dialog saveFileDialog() {
		Dialog dialog = new Dialog(EditMode.this);
		dialog.setTitle(R.string.save_file_locally);
		dialog.setContentView(R.layout.save_file);
		dialog.setCancelable(true);

		final EditText fileName = (EditText) dialog.findViewById(R.id.file_name);
		fileName.setOnKeyListener(new View.OnKeyListener() {

			// Handles key-down of Enter and returns true so the key is consumed; other keys pass
			// through.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String fName = fileName.getText().toString();
					if (DirectoryHandling.isGoodFileName(fName)) {
						int fileSaving = DirectoryHandling.saveFile(fName, null,
								mCodeText.getText().toString());
						switch (fileSaving) {
						// If the filname already exists, show a dialog to overwrite or not
						case DirectoryHandling.FILE_EXISTS: {
							mDialogBundle.putString("fileName", fName);
							showDialog(OVERWRITE_DIALOG);
							break;
						}
						case DirectoryHandling.FILE_SAVED: {
							mLocalFileName = fName;
							mLocalPath = null;
							selectLanguage();
							dismissDialog(SAVE_FILE_DIALOG);
							doNextAction();
							mDidCodeChange = false;

							break;
						}
						case DirectoryHandling.STORAGE_NOT_AVAILABLE: {
							toastIt(R.string.storage_not_available);
							break;
						}

						case DirectoryHandling.FILE_CREATION_FAILED: {
							toastIt(R.string.file_creation_failed);
							break;
						}
						}
					} else {
						toastIt(R.string.wrong_name);
					}
					return true;
				}
				return false;
			}
		});

		Button saveButton = (Button) dialog.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String fName = fileName.getText().toString();
				if (DirectoryHandling.isGoodFileName(fName)) {
					int fileSaving = DirectoryHandling.saveFile(fName, null, mCodeText
							.getText().toString());
					switch (fileSaving) {
					// If the filname already exists, show a dialog to overwrite or not
					case DirectoryHandling.FILE_EXISTS: {
						mDialogBundle.putString("fileName", fName);
						showDialog(OVERWRITE_DIALOG);
						break;
					}
					case DirectoryHandling.FILE_SAVED: {
						mLocalFileName = fName;
						mLocalPath = null;
						selectLanguage();
						dismissDialog(SAVE_FILE_DIALOG);
						doNextAction();
						mDidCodeChange = false;

						break;
					}
					case DirectoryHandling.STORAGE_NOT_AVAILABLE: {
						toastIt(R.string.storage_not_available);
						break;
					}

					case DirectoryHandling.FILE_CREATION_FAILED: {
						toastIt(R.string.file_creation_failed);
						break;
					}
					}
				} else {
					toastIt(R.string.wrong_name);
				}

			}
		});
		return dialog;
	}

	/**
	 * Yes saves: without a local name it opens the save dialog, whose success runs the pending
	 * action, and with a name it overwrites in place and continues only if the save succeeded. No
	 * discards the edits and runs the pending action directly.
	 */
	private Dialog savePromptDialog() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.save_prompt);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (mLocalFileName == null) {
					showDialog(SAVE_FILE_DIALOG);
				} else {
					// Update file without prompt, going on only when it was saved
					updateFile();
					if (!mDidCodeChange) {
						doNextAction();
					}
				}
			}
		});

		alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				doNextAction();
			}
		});
		return alertbox.create();
	}

	/**
	 * Works like the save prompt but for an open online file: Yes uploads the code, and
	 * handleOnlineContent runs the pending action on success; with no online file it continues at
	 * once. No continues without uploading.
	 */
	private Dialog updatePromptDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(R.string.update_prompt);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, String.valueOf(mOnlineFileId));
				if (mOnlineFileId > 0) {
					mServerClient = new ServerClient(EditMode.this);
					mServerClient.execute(String
							.valueOf(ServerClient.ACTION_UPLOAD_FILE), mPrefs.getString(
							USERNAME, ""), mPrefs.getString(PASSWORD, ""), String
							.valueOf(mOnlineFileId), mCodeText.getText().toString());
				} else {
					doNextAction();
				}

			}
		});

		alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				doNextAction();
			}
		});
		return alertbox.create();
	}

	private Dialog directoryListingDialog() {

		// The list is registered for a context menu on this dialog, so the dialog builds the menu
		// and receives its selections; onMenuItemSelected routes context-menu items to
		// onContextItemSelected.
		Dialog directoryListingDialog = new Dialog(this) {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				super.onCreateContextMenu(menu, v, menuInfo);
				MenuInflater inflater = EditMode.this.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
			}

			@Override
			public boolean onMenuItemSelected(int aFeatureId, MenuItem aMenuItem) {
				if (aFeatureId == Window.FEATURE_CONTEXT_MENU) {
					// The callback is for the context menu
					return onContextItemSelected(aMenuItem);
				} else {
					// the callback wasn't for a context menu, let the super implementation handle
					// it.
					return super.onMenuItemSelected(aFeatureId, aMenuItem);
				}
			}

			@Override
			public boolean onContextItemSelected(MenuItem item) {
				boolean result = false;
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				// info.position indexes mFiles, the array built in onPrepareDialog for this same
				// list. Delete shows the dialog again so the listing is refreshed, and rename
				// stores the File under FILE for renameFileDialog.
				switch (item.getItemId()) {
				case R.id.delete_file: {
					deleteFile(mFiles[info.position]);
					showDialog(DIRECTORY_LISTING_DIALOG);
					result = true;
					break;
				}
				case R.id.rename_file: {
					mDialogBundle.putSerializable(FILE, mFiles[info.position]);
					showDialog(RENAME_FILE_DIALOG);
					result = true;
					break;
				}
				}
				if (!result) {
					result = super.onContextItemSelected(item);
				}
				return result;
			}
		};
		directoryListingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		directoryListingDialog.setContentView(R.layout.directory_listing);

		ListView list = (ListView) directoryListingDialog.findViewById(R.id.file_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A directory becomes mLocalPath and the dialog is shown again, which rebuilds the
			// listing. A file loads at once when there are no unsaved edits; otherwise the load is
			// stored as the pending action together with the File, and the update or save prompt
			// decides. The listing closes after a file choice.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFiles[position];
				if (file == null) {
					toastIt(R.string.file_not_accessible);
				} else if (file.isDirectory()) {
					mLocalPath = file.getPath();
					showDialog(DIRECTORY_LISTING_DIALOG);
				} else if (file.isFile()) {
					if (mDidCodeChange) {
						mDialogBundle.putInt(ACTION_ID, DIRECTORY_LISTING_DIALOG);
						mDialogBundle.putSerializable(FILE, file);
						if (mOnlineFileId > 0) {
							showDialog(UPDATE_PROMPT_DIALOG);
						} else {
							showDialog(SAVE_PROMPT_DIALOG);
						}
					} else {
						loadFile(file);
					}
					dismissDialog(DIRECTORY_LISTING_DIALOG);
				}
			}
		});
		directoryListingDialog.registerForContextMenu(list);
		Button dirButton = (Button) directoryListingDialog
				.findViewById(R.id.directory_listing_back_button);
		dirButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismissDialog(DIRECTORY_LISTING_DIALOG);
			}
		});
		return directoryListingDialog;
	}

	/**
	 * Lists one online folder, filled from mFolderResponse by onPrepareDialog. Folder and parent
	 * entries change mOnlineFolderId and clear the cache, so the dialog shown again fetches that
	 * folder. File entries request their content, which handleOnlineContent loads before closing
	 * this dialog.
	 */
	private Dialog onlineListingDialog() {
		Dialog onlineListingDialog = new Dialog(this);
		onlineListingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onlineListingDialog.setContentView(R.layout.directory_listing);

		ListView list = (ListView) onlineListingDialog.findViewById(R.id.file_list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is read back from the list, so clicks use the entries set by the
				// latest onPrepareDialog.
				OnlineFileAdapter adapter = (OnlineFileAdapter) parent.getAdapter();
				OnlineFile file = adapter.getItem(position);
				if (file == null) {
					toastIt(R.string.file_not_accessible);
					return;
				} else if (file.getType() == OnlineFile.FOLDER
						|| file.getType() == OnlineFile.PARENT) {
					// The parent and folders: open them
					mOnlineFolderId = file.getId();
					mFolderResponse = null;
					showDialog(ONLINE_LISTING_DIALOG);
				} else if (file.getType() == OnlineFile.FILE) {
					loadOnlineFile(file.getId());
				}
			}
		});

		Button dirButton = (Button) onlineListingDialog
				.findViewById(R.id.directory_listing_back_button);
		dirButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismissDialog(ONLINE_LISTING_DIALOG);
			}
		});
		return onlineListingDialog;
	}

	/**
	 * Shows the raw help text in a scrollable view; if reading fails the text view is left unset.
	 */
	private Dialog helpDialog() {
		Dialog helpDialog = new Dialog(this);
		helpDialog.setTitle(R.string.help);
		helpDialog.setContentView(R.layout.help);
		helpDialog.setCancelable(true);

		Button helpOkButton = (Button) helpDialog.findViewById(R.id.help_ok_button);
		helpOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(HELP_DIALOG);

			}
		});

		TextView helpText = (TextView) helpDialog.findViewById(R.id.help_text);
		helpText.setMovementMethod(new ScrollingMovementMethod());
		try {
			InputStream is = getResources().openRawResource(R.raw.help_text);

			byte[] data = new byte[is.available()];

			is.read(data);

			is.close();

			String string = new String(data);

			helpText.setText(string);

		} catch (IOException e) {
		}

		return helpDialog;
	}

	/**
	 * Built like the help dialog but from the release-notes raw resource; versionCheck shows it
	 * after a version change.
	 */
	private Dialog releaseNotesDialog() {
		Dialog releaseNotesDialog = new Dialog(this);
		releaseNotesDialog.setTitle(R.string.release_notes);
		releaseNotesDialog.setContentView(R.layout.release_notes);
		releaseNotesDialog.setCancelable(true);

		Button releaseNotesOkButton = (Button) releaseNotesDialog
				.findViewById(R.id.release_notes_ok_button);
		releaseNotesOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(RELEASE_NOTES_DIALOG);

			}
		});

		TextView releaseNotesText = (TextView) releaseNotesDialog
				.findViewById(R.id.release_notes_text);
		releaseNotesText.setMovementMethod(new ScrollingMovementMethod());
		try {
			InputStream is = getResources().openRawResource(R.raw.release_notes_text);

			byte[] data = new byte[is.available()];

			is.read(data);

			is.close();

			String string = new String(data);

			releaseNotesText.setText(string);

		} catch (IOException e) {
		}

		return releaseNotesDialog;
	}

	/**
	 * Reuses the save-file layout with the button relabelled. Enter and the button both rename the
	 * File stored under FILE by the directory context menu, close this dialog and show the listing
	 * again so it reflects the new name. A rejected name shows a toast.
	 */
	private Dialog renameFileDialog() {
		Dialog renameFileDialog = new Dialog(EditMode.this);
		renameFileDialog.setTitle(R.string.rename);
		renameFileDialog.setContentView(R.layout.save_file);
		renameFileDialog.setCancelable(true);

		final EditText fileRename = (EditText) renameFileDialog
				.findViewById(R.id.file_name);
		fileRename.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String fName = fileRename.getText().toString();
					if (isGoodFileName(fName)) {
						renameFile((File) mDialogBundle
								.getSerializable(FILE), fName);
						dismissDialog(RENAME_FILE_DIALOG);
						showDialog(DIRECTORY_LISTING_DIALOG);
					} else {
						toastIt(R.string.wrong_name);
					}
					return true;
				}
				return false;
			}
		});

		Button renameButton = (Button) renameFileDialog.findViewById(R.id.save_button);
		renameButton.setText(R.string.rename);
		renameButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String fName = fileRename.getText().toString();
				if (isGoodFileName(fName)) {
					renameFile((File) mDialogBundle
							.getSerializable(FILE), fName);
					dismissDialog(RENAME_FILE_DIALOG);
					showDialog(DIRECTORY_LISTING_DIALOG);
				} else {
					toastIt(R.string.wrong_name);
				}

			}
		});

		return renameFileDialog;
	}

	/**
	 * One dialog serves both login and registration: the checkbox shows the email field and
	 * relabels the button. Enter in the password field and the button both start the request.
	 * Registration checks email, username and password in that order and stops with a toast at the
	 * first failure, while login sends without checks. The password goes through
	 * EncryptionDecryption.encrypt, and handleLogIn reads the reply.
	 */
	private Dialog loginDialog() {
		Dialog loginDialog = new Dialog(this);
		loginDialog.setTitle(R.string.log_in);
		loginDialog.setContentView(R.layout.log_in);

		final Button logInButton = (Button) loginDialog.findViewById(R.id.log_in_button);

		final EditText uName = (EditText) loginDialog.findViewById(R.id.user_name);
		final EditText pass = (EditText) loginDialog.findViewById(R.id.password);
		final EditText email = (EditText) loginDialog.findViewById(R.id.email);

		final CheckBox registerCheckBox = (CheckBox) loginDialog
				.findViewById(R.id.register_check_box);
		registerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					email.setVisibility(View.VISIBLE);
					logInButton.setText(R.string.register);
				} else {
					email.setVisibility(View.GONE);
					logInButton.setText(R.string.log_in);
				}
			}
		});

		pass.setOnKeyListener(new View.OnKeyListener() {

			// Returns true for every Enter key-down, including after a failed check, so the key
			// never reaches the field.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String uNameString = uName.getText().toString();
					String passString = pass.getText().toString();
					mServerClient = new ServerClient(EditMode.this);
					if (registerCheckBox.isChecked()) {
						if (!isValidEmail(email.getText().toString())) {
							toastIt(R.string.wrong_email);
							return true;
						} else if (!isValidUsername(uNameString)) {
							toastIt(R.string.wrong_username);
							return true;
						} else if (!isValidPassword(passString)) {
							toastIt(R.string.wrong_password);
							return true;
						} else {
							mServerClient.execute(String
									.valueOf(ServerClient.ACTION_REGISTER), uNameString,
									email.getText().toString(), EncryptionDecryption
											.encrypt(passString));
						}
					} else {
						mServerClient.execute(String
								.valueOf(ServerClient.ACTION_LOG_IN), uNameString,
								EncryptionDecryption.encrypt(passString));
					}
					return true;
				}
				return false;
			}
		});

		logInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String uNameString = uName.getText().toString();
				String passString = pass.getText().toString();
				mServerClient = new ServerClient(EditMode.this);
				if (registerCheckBox.isChecked()) {
					if (!isValidEmail(email.getText().toString())) {
						toastIt(R.string.wrong_email);
					} else if (!isValidUsername(uNameString)) {
						toastIt(R.string.wrong_username);
					} else if (!isValidPassword(passString)) {
						toastIt(R.string.wrong_password);
					} else {
						mServerClient.execute(String
								.valueOf(ServerClient.ACTION_REGISTER), uNameString, email
								.getText().toString(), EncryptionDecryption
								.encrypt(passString));
					}
				} else {
					mServerClient.execute(String.valueOf(ServerClient.ACTION_LOG_IN),
							uNameString, EncryptionDecryption.encrypt(passString));
				}
			}
		});
		return loginDialog;
	}

	/**
	 * Cancelling this progress dialog calls cancel(true) on the current request.
	 */
	private Dialog connectingServerDialog() {
		ProgressDialog connectingServerDialog = new ProgressDialog(this);
		connectingServerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		connectingServerDialog.setMessage(getResources().getString(
				R.string.connecting_server_dialog_text));
		connectingServerDialog.setCancelable(true);
		connectingServerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mServerClient != null) {
					mServerClient.cancel(true);
				}
			}
		});
		return connectingServerDialog;
	}

	/**
	 * Runs the action stored under ACTION_ID after a prompt or save has finished. The slot is
	 * reset to ACTION_NONE before acting, so a repeated call does nothing. Stored codes are menu
	 * ids for a new file or a template, or the DIRECTORY_LISTING_DIALOG and EXIT constants.
	 */
	private void doNextAction() {
		if (mDialogBundle != null) {
			// Check ACTION_ID
			int actionId = mDialogBundle.getInt(ACTION_ID);
			// Each stored action runs once
			mDialogBundle.putInt(ACTION_ID, ACTION_NONE);
			switch (actionId) {
			case R.id.new_file: {
				createNewFile();
				break;
			}
			case R.id.add_template: {
				addTemplate();
				break;
			}
			// If this is returned after a selection was made in the directory listing dialog
			case DIRECTORY_LISTING_DIALOG: {
				// The File was stored along with this action by the directory listing click.
				loadFile((File) mDialogBundle.getSerializable(FILE));
				break;
			}
			case EXIT: {
				finish();
				break;
			}
			}
		}
	}

	/**
	 * Sets the spinner from the file name's extension, preferring the local name over the online
	 * one; for example "sort.f90" selects position 3. Online names also accept ".p" for position
	 * 4. An unknown extension leaves the spinner as it is.
	 */
	private void selectLanguage() {
		if (mLocalFileName != null) {
			if (mLocalFileName.endsWith(".c")) {
				mLanguageSpinner.setSelection(0);
			} else if (mLocalFileName.endsWith(".cpp")) {
				mLanguageSpinner.setSelection(1);
			} else if (mLocalFileName.endsWith(".m")) {
				mLanguageSpinner.setSelection(2);
			} else if (mLocalFileName.endsWith(".for") || mLocalFileName.endsWith(".f90")
					|| mLocalFileName.endsWith(".f95")) {
				mLanguageSpinner.setSelection(3);
			} else if (mLocalFileName.endsWith(".pas")) {
				mLanguageSpinner.setSelection(4);
			}
		} else if (mOnlineFilename != null) {
			if (mOnlineFilename.endsWith(".c")) {
				mLanguageSpinner.setSelection(0);
			} else if (mOnlineFilename.endsWith(".cpp")) {
				mLanguageSpinner.setSelection(1);
			} else if (mOnlineFilename.endsWith(".m")) {
				mLanguageSpinner.setSelection(2);
			} else if (mOnlineFilename.endsWith(".for")
					|| mOnlineFilename.endsWith(".f90")
					|| mOnlineFilename.endsWith(".f95")) {
				mLanguageSpinner.setSelection(3);
			} else if (mOnlineFilename.endsWith(".pas")
					|| mOnlineFilename.endsWith(".p")) {
				mLanguageSpinner.setSelection(4);
			}

		}
	}

	private boolean isGoodFileName(String fileName) {
		return DirectoryHandling.isGoodFileName(fileName);
	}

	/**
	 * Requires at least three allowed characters, an @, at least three more, one further
	 * character, and two to six letters at the end; matches() tests the whole string.
	 */
	private boolean isValidEmail(String email) {
		Pattern pat = Pattern
				.compile("[[a-z][A-Z][0-9]-_%+.]{3,}@[[a-z][A-Z][0-9]-_.]{3,}.[[a-z][A-Z]]{2,6}");
		Matcher match = pat.matcher(email);
		return match.matches();
	}

	/**
	 * The first character must be a letter, digit or underscore, and 1 to 254 more may also
	 * include hyphens, so lengths run from 2 to 255: "ab" passes, while "a" and "-ab" fail.
	 */
	private boolean isValidUsername(String uname) {
		Pattern pat = Pattern.compile("[[a-z][A-Z][0-9]_][[a-z][A-Z][0-9]_-]{1,254}");
		Matcher match = pat.matcher(uname);
		return match.matches();
	}

	/**
	 * Accepts any non-null password of 1 to 255 characters; no content rules apply.
	 */
	private boolean isValidPassword(String pass) {
		if (pass == null) {
			return false;
		} else if (pass.length() < 1) {
			return false;
		}
		else if (pass.length() > 255) {
			return false;
		}
		return true;

	}

	/**
	 * Starts ResponseActivity with all extras of the compile-finished broadcast, then aborts the
	 * ordered broadcast so lower-priority receivers do not get it.
	 */
	private class CompileReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent respIntent = new Intent(EditMode.this, ResponseActivity.class);
			respIntent.putExtras(intent);
			EditMode.this.startActivity(respIntent);

			abortBroadcast();
		}

	}

	private void toastIt(int id) {
		Toast toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
		toast.show();
	}

	private void toastIt(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Compares the stored lastVersionUsed, 0 when absent, with the installed versionCode. A newer
	 * code shows the release notes and stores that code, and a stored 0 also shows help. For
	 * example, a first run of version 5 shows both, while an update from 4 to 5 shows only the
	 * notes. If the package lookup fails the current code stays 0 and no notes show.
	 */
	private void versionCheck() {
		int lastUsedVersion = mPrefs.getInt("lastVersionUsed", 0);
		int currentVersion = 0;
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			currentVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (lastUsedVersion < currentVersion) {
			showDialog(RELEASE_NOTES_DIALOG);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("lastVersionUsed", currentVersion);
			editor.commit();
		}
		if (lastUsedVersion == 0) {
			showDialog(HELP_DIALOG);
		}
	}

	/**
	 * Turns a compile-tracking broadcast into an analytics event. The "lid" extra maps to the
	 * language in the spinner's order and the action is Compile. The label is the username when
	 * USER_ID is stored, and the value is the "line_count" extra, 0 when missing.
	 */
	private class AnalyticsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int lineCount = intent.getIntExtra("line_count", 0);
			String language;
			int lid = intent.getIntExtra("lid", 0);
			switch (lid) {
			case 0: {
				language = "C";
				break;
			}
			case 1: {
				language = "C++";
				break;
			}
			case 2: {
				language = "Objective-C";
				break;
			}
			case 3: {
				language = "Fortran";
				break;
			}
			case 4: {
				language = "Pascal";
				break;
			}
			default: {
				language = "unknown";
				break;
			}
			}
			mTracker.trackEvent(language, // Category
					"Compile", // Action
					mPrefs.contains(USER_ID) ? mPrefs.getString(USERNAME, "user uknown")
							: "Not Loged In", // Label
					lineCount); // Value
		}

	}
}

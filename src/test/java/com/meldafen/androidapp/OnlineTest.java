/*
 * Tests logging in, registration and the online file listing against the code service that AppHost
 * runs in this JVM; the tests also read and write that service's store on disk directly. The store
 * lives for the whole JVM, so each test registers under a fresh name. Server calls run in the
 * background, so each step waits through AppHost.waitFor for the toast or listing that ends it.
 * Toasts are counted before the action so that a new toast can be told from an old one.
 */
package com.meldafen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	private static int sAccounts;
	private ActivityController<EditMode> mController;
	private String mName;

	@Before
	public void launch() {
		mController = AppHost.launch(false);
		// The nano time and the static counter together give a name that no earlier test in this
		// JVM has registered.
		mName = "user" + System.nanoTime() + "_" + sAccounts++;
	}

	private EditMode edit() {
		return mController.get();
	}

	/** Fills the log-in dialog and presses its button; null e-mail logs in, else registers. */
	private void send(String name, String email, String password) {
		// With a null e-mail the register box stays unchecked and a log-in is sent; any e-mail
		// ticks the box and registers.
		AppHost.menu(edit(), R.id.log_in);
		((CheckBox) AppHost.front().findViewById(R.id.register_check_box)).setChecked(email != null);
		((EditText) AppHost.front().findViewById(R.id.email)).setText(email);
		((EditText) AppHost.front().findViewById(R.id.user_name)).setText(name);
		((EditText) AppHost.front().findViewById(R.id.password)).setText(password);
		AppHost.front().findViewById(R.id.log_in_button).performClick();
	}

	/** Sends the log-in dialog and waits for the toast that ends it. */
	private String answer(String name, String email, String password) {
		// Counting toasts first lets the wait end on a new toast even when its text matches an
		// earlier one.
		int toasts = ShadowToast.shownToastCount();
		send(name, email, password);
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	private boolean loggedIn() {
		// The listing and log-out items must show together, and log-in only when they don't, so
		// one check covers all three.
		boolean in = AppHost.options(edit()).findItem(R.id.online_files_listing).isVisible();
		assertEquals(in, AppHost.options(edit()).findItem(R.id.log_out).isVisible());
		assertEquals(!in, AppHost.options(edit()).findItem(R.id.log_in).isVisible());
		return in;
	}

	@Test
	public void registerLogOutAndLogInAgain() throws IOException {
		assertFalse(loggedIn());
		assertEquals(edit().getString(R.string.log_in_successful), answer(mName, "someone@example.com", "secret"));
		assertTrue(loggedIn());
		// The store must list the account but never the plain password.
		String accounts = new String(Files.readAllBytes(AppHost.store("accounts.properties")), StandardCharsets.UTF_8);
		assertTrue(accounts.contains(mName + "=") && !accounts.contains("secret"));

		AppHost.menu(edit(), R.id.log_out);
		assertFalse(loggedIn());

		// The refusal text comes from the server and is shown as a toast as it stands.
		assertEquals("Wrong user name or password", answer(mName, null, "wrong"));
		assertFalse(loggedIn());
		assertEquals(edit().getString(R.string.log_in_successful), answer(mName, null, "secret"));
		assertTrue(loggedIn());
	}

	@Test
	public void registrationChecksItsFieldsAndTheServerRefusesATakenName() {
		// These three field checks toast without a round trip to the server, so the latest toast
		// is read right after sending.
		send(mName, "no-at-sign", "secret");
		assertEquals(edit().getString(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
		send("-dash", "someone@example.com", "secret");
		assertEquals(edit().getString(R.string.wrong_username), ShadowToast.getTextOfLatestToast());
		send(mName, "someone@example.com", "");
		assertEquals(edit().getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

		answer(mName, "someone@example.com", "secret");
		AppHost.menu(edit(), R.id.log_out);
		// After logging out, registering the same name again is refused by the server and leaves
		// the user logged out.
		assertEquals("The user name " + mName + " is taken", answer(mName, "other@example.com", "secret"));
		assertFalse(loggedIn());
	}

	private String rows() {
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Unlike the local listing, every row here is an OnlineFile, the parent entry named
			// ".." included.
			rows.append(((OnlineFile) list.getItemAtPosition(i)).getName()).append(' ');
		}
		return rows.toString().trim();
	}

	/** Touches the row and waits until the server's answer is shown. */
	private void touch(int row, String shownAfter) {
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		list.performItemClick(null, row, 0);
		// The wait checks for a shown dialog with a list before reading rows, since none may be in
		// front while the answer is pending.
		AppHost.waitFor(() -> AppHost.front() != null && AppHost.front().findViewById(R.id.file_list) != null
				&& rows().equals(shownAfter));
	}

	private Path account() throws IOException {
		answer(mName, "someone@example.com", "secret");
		Path home = AppHost.store(mName);
		// Files are written straight into the account's folder in the store, so the listing must
		// show them: the folder lib and the file a.cpp.
		Files.createDirectories(home.resolve("lib"));
		Files.write(home.resolve("lib/x.c"), "int x;\n".getBytes(StandardCharsets.UTF_8));
		Files.write(home.resolve("a.cpp"), "int main() {}\n".getBytes(StandardCharsets.UTF_8));
		AppHost.menu(edit(), R.id.online_files_listing);
		AppHost.waitFor(() -> AppHost.front() != null && AppHost.front().findViewById(R.id.file_list) != null
				&& rows().equals("lib a.cpp"));
		return home;
	}

	@Test
	public void onlineFilesOpenFoldersAndFilesAndUpdateTheOpenedFile() throws IOException {
		Path home = account();
		// Row 0 opens lib, and row 0 inside lib is the parent entry that leads back.
		touch(0, ".. x.c");
		touch(0, "lib a.cpp");

		EditText code = (EditText) edit().findViewById(R.id.code_text);
		((ListView) AppHost.front().findViewById(R.id.file_list)).performItemClick(null, 1, 0);
		// Opening a.cpp fills the editor in the background, sets the spinner to position 1 and
		// offers Update.
		AppHost.waitFor(() -> code.getText().toString().equals("int main() {}\n"));
		assertEquals(1, ((Spinner) edit().findViewById(R.id.language_spinner)).getSelectedItemPosition());
		assertTrue(AppHost.options(edit()).findItem(R.id.update_file).isVisible());

		code.setText("int main() { return 0; }\n");
		// Back with changed code raises a dialog. Cancelling it leaves the activity open and the
		// code still changed for Update to send.
		edit().onBackPressed();
		AppHost.front().cancel();
		int toasts = ShadowToast.shownToastCount();
		AppHost.menu(edit(), R.id.update_file);
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(edit().getString(R.string.update_successful), ShadowToast.getTextOfLatestToast());
		assertEquals("int main() { return 0; }\n", new String(Files.readAllBytes(home.resolve("a.cpp")), StandardCharsets.UTF_8));
		assertFalse(edit().isFinishing());

		// With a.cpp gone from the store, yes on New's save prompt sends an update that the server
		// rejects. The code stays because the save failed, and the toast count is then one more
		// than after Update.
		Files.delete(home.resolve("a.cpp"));
		code.setText("kept");
		AppHost.menu(edit(), R.id.new_file);
		((AlertDialog) AppHost.front()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown file id"));
		assertEquals("kept", code.getText().toString());
	}

	@Test
	public void aRefusedFirstListingShowsTheServersMessage() {
		answer(mName, "someone@example.com", "secret");
		// Overwriting the stored password makes the next listing request fail. The server's
		// message is toasted and no list dialog stays open.
		edit().getSharedPreferences("EditMode", Context.MODE_PRIVATE).edit().putString("password", "changed").commit();
		int toasts = ShadowToast.shownToastCount();
		AppHost.menu(edit(), R.id.online_files_listing);
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertEquals(null, AppHost.front());
	}

	@Test
	public void renameActionRenamesTheFileOnTheServer() throws IOException {
		Path home = account();
		// Row 1 is a.cpp, and its server id is what the rename action takes.
		long id = ((OnlineFile) ((ListView) AppHost.front().findViewById(R.id.file_list)).getItemAtPosition(1)).getId();
		String password = edit().getSharedPreferences("EditMode", Context.MODE_PRIVATE).getString("password", "");

		// ServerClient takes the action, the user name, the stored password, the file id and the
		// new name as string arguments.
		new ServerClient(edit()).execute(String.valueOf(ServerClient.ACTION_RENAME), mName, password,
				String.valueOf(id), "b.cpp");
		AppHost.waitFor(() -> Files.exists(home.resolve("b.cpp")));
		assertFalse(Files.exists(home.resolve("a.cpp")));
	}

	@Test
	public void aLogInThatFinishesAfterARotationReachesTheNewScreen() throws Exception {
		answer(mName, "someone@example.com", "secret");
		AppHost.menu(edit(), R.id.log_out);

		// A task blocked on the latch holds AsyncTask's serial executor, so the log-in queued
		// behind it cannot finish until the activity has been recreated. Counting down then lets
		// the log-in run, and its result must reach the new EditMode.
		CountDownLatch rotated = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				rotated.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		int toasts = ShadowToast.shownToastCount();
		send(mName, null, "secret");
		mController.recreate();
		rotated.countDown();

		AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(edit().getString(R.string.log_in_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(loggedIn());
		assertEquals(null, AppHost.front());
	}
}

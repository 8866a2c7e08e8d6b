/*
 * Exercises EditMode's local file handling under Robolectric: saving, naming, overwriting, the
 * folder listing and its long-press menu, templates and the auto-indent on Enter. Files go to the
 * meldaFen folder in external storage, which the helpers fill and read directly with java.nio to
 * check what the app wrote. Dialogs are driven through AppHost.front, the last one still showing.
 * Most steps idle the main looper afterwards, so that work posted by a click has run before the
 * next assertion.
 */
package com.meldafen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	private EditMode mEdit;
	private EditText mCode;
	private File mFolder;

	@Before
	public void launch() {
		mEdit = AppHost.launch(false).get();
		mCode = (EditText) mEdit.findViewById(R.id.code_text);
		// This is the folder the app saves into and lists by default, and the tests create files
		// here to seed the listing.
		mFolder = new File(Environment.getExternalStorageDirectory(), "meldaFen");
	}

	/**
	 * Presses yes or no on the alert in front; idling after the click runs whatever the handler
	 * posted.
	 */
	private static void answer(boolean yes) {
		((AlertDialog) AppHost.front()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void saveAs(String name) {
		AppHost.menu(mEdit, R.id.save_file);
		((EditText) AppHost.front().findViewById(R.id.file_name)).setText(name);
		AppHost.front().findViewById(R.id.save_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private File put(String name, String content) throws IOException {
		File file = new File(mFolder, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The rows of the listing in front, ".." for the parent. */
	private static String rows() {
		// Position 0 holds the parent entry and is written as "..", since only the later rows are
		// read as File objects.
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			rows.append(i == 0 ? ".." : ((File) list.getItemAtPosition(i)).getName()).append(' ');
		}
		return rows.toString().trim();
	}

	/**
	 * Searches from row 1 because row 0 is the parent entry; ".." maps to 0 and an unknown name to
	 * -1.
	 */
	private static int row(String name) {
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		for (int i = 1; i < list.getCount(); i++) {
			if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		return name.equals("..") ? 0 : -1;
	}

	private static void touch(String name) {
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		list.performItemClick(null, row(name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void hold(String name, String menuItem) {
		ListView list = (ListView) AppHost.front().findViewById(R.id.file_list);
		// Children exist only for visible rows, so the list position is made relative to the first
		// visible one before the long click.
		list.getChildAt(row(name) - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The long click opens a list dialog of actions, and the item whose label matches menuItem
		// is clicked.
		ListView menu = ((AlertDialog) AppHost.front()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i).toString().equals(menuItem)) {
				menu.performItemClick(null, i, 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveNamesTheFileAsksBeforeOverwritingAndSavesANamedFileWithoutAsking() throws IOException {
		Spinner languages = (Spinner) mEdit.findViewById(R.id.language_spinner);
		// The spinner is at position 4 before the code is saved under a .c name; the save moves it
		// to position 0, so the extension sets the language.
		languages.setSelection(4);
		mCode.setText("int main() { return 0; }\n");
		saveAs("main.c");
		File main = new File(mFolder, "main.c");
		assertEquals("int main() { return 0; }\n", read(main));
		assertEquals(0, languages.getSelectedItemPosition());
		assertNull(AppHost.front());

		// New clears the editor without a prompt because the code was just saved. Saving the new
		// code under the same name must then ask before overwriting.
		AppHost.menu(mEdit, R.id.new_file);
		assertEquals("", mCode.getText().toString());
		mCode.setText("second");
		saveAs("main.c");
		assertEquals(mEdit.getString(R.string.overwrite_prompt),
				shadowOf((AlertDialog) AppHost.front()).getMessage().toString());
		answer(true);
		assertEquals("second", read(main));

		// Once the editor's code has a file name, Save writes to that file with no dialog.
		mCode.setText("third");
		AppHost.menu(mEdit, R.id.save_file);
		assertNull(AppHost.front());
		assertEquals("third", read(main));
	}

	@Test
	public void aNewFileStaysInTheDefaultFolderAfterAnotherWasBrowsed() throws IOException {
		put("sub/b.c", "b");
		// Runs twice: the second pass saves n.c again, so it meets the overwrite prompt. Each pass
		// checks that browsing into sub did not change where a new file is saved.
		for (String code : new String[] {"one", "two"}) {
			AppHost.menu(mEdit, R.id.dir_listing);
			touch("sub");
			AppHost.front().findViewById(R.id.directory_listing_back_button).performClick();
			AppHost.menu(mEdit, R.id.new_file);
			mCode.setText(code);
			saveAs("n.c");
			if (code.equals("two")) {
				answer(true);
			}
			mCode.setText(code + " again");
			AppHost.menu(mEdit, R.id.save_file);
			assertEquals(code + " again", read(new File(mFolder, "n.c")));
			assertFalse(new File(mFolder, "sub/n.c").exists());
		}
	}

	@Test
	public void aSaveThatFailsSaysSoAndKeepsTheCodeMarkedChanged() {
		mCode.setText("int a;");
		saveAs("a.c");
		// With storage unmounted the save fails with a toast. Back must still ask to save, and
		// answering yes, which fails again, keeps the activity open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		mCode.setText("int b;");
		AppHost.menu(mEdit, R.id.save_file);
		assertEquals(mEdit.getString(R.string.storage_not_available), ShadowToast.getTextOfLatestToast());
		mEdit.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mEdit.getString(R.string.save_prompt), shadowOf((AlertDialog) AppHost.front()).getMessage().toString());
		answer(true);
		assertFalse(mEdit.isFinishing());
	}

	@Test
	public void badOrEmptyNamesAreRefused() {
		mCode.setText("x");
		// A double dot, an empty name and a name ending in a dot are each refused, and nothing is
		// written to the folder.
		for (String name : new String[] {"a..b", "", "main."}) {
			saveAs(name);
			assertEquals(mEdit.getString(R.string.wrong_name), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(mFolder.exists() && mFolder.list().length > 0);
	}

	@Test
	public void listingOpensFoldersAndGoesBackThroughTheParent() throws IOException {
		put("a.c", "a");
		put("sub/b.c", "b");
		AppHost.menu(mEdit, R.id.dir_listing);
		// The listing's order of a.c and sub is not fixed, so both orders are accepted.
		assertTrue(rows().matches("\\.\\. (a\\.c sub|sub a\\.c)"));

		touch("sub");
		assertEquals(".. b.c", rows());
		// Touching the parent row returns to the folder above.
		touch("..");
		assertTrue(rows().matches("\\.\\. (a\\.c sub|sub a\\.c)"));
	}

	@Test
	public void openingAFileAfterAChangeAsksToSaveAndNoOpensIt() throws IOException {
		put("a.c", "int a;\n");
		mCode.setText("changed");
		AppHost.menu(mEdit, R.id.dir_listing);
		// Touching a file while the editor holds unsaved changes asks to save first; answering no
		// discards the changes and opens the file.
		touch("a.c");
		assertEquals(mEdit.getString(R.string.save_prompt), shadowOf((AlertDialog) AppHost.front()).getMessage().toString());
		answer(false);
		assertEquals("int a;\n", mCode.getText().toString());
	}

	@Test
	public void contextMenuDeletesAndRenamesWithANameCheck() throws IOException {
		put("a.c", "a");
		put("b.c", "b");
		AppHost.menu(mEdit, R.id.dir_listing);
		// Delete removes the file at once and refreshes the listing.
		hold("a.c", "Delete");
		assertFalse(new File(mFolder, "a.c").exists());
		assertEquals(".. b.c", rows());

		hold("b.c", "Rename");
		EditText name = (EditText) AppHost.front().findViewById(R.id.file_name);
		// A refused name keeps the rename dialog open and leaves the file untouched, so the same
		// field takes the second try.
		name.setText("a..b");
		AppHost.front().findViewById(R.id.save_button).performClick();
		assertEquals(mEdit.getString(R.string.wrong_name), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(mFolder, "b.c").exists());
		name.setText("c.c");
		AppHost.front().findViewById(R.id.save_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b", read(new File(mFolder, "c.c")));
		assertEquals(".. c.c", rows());
	}

	@Test
	public void newFileClearsTheEditorAndTemplatesPutTheCursorInTheBody() {
		mCode.setText("old");
		// Changed code makes New ask to save, and answering no clears the editor.
		AppHost.menu(mEdit, R.id.new_file);
		answer(false);
		assertEquals("", mCode.getText().toString());
		mCode.setText("kept");
		saveAs("kept.c");
		assertEquals("kept", mCode.getText().toString());

		// Because the code was saved, New clears without asking. The C template then leaves the
		// cursor indented inside the body of main.
		AppHost.menu(mEdit, R.id.new_file);
		AppHost.menu(mEdit, R.id.add_template);
		String code = mCode.getText().toString();
		assertTrue(code.startsWith("#include <stdio.h>"));
		assertTrue(code.substring(0, mCode.getSelectionStart()).endsWith("main()\n{\n   "));

		((Spinner) mEdit.findViewById(R.id.language_spinner)).setSelection(4);
		// The template just added counts as unsaved, so switching to position 4 and adding again
		// asks first. After no, the cursor follows that template's begin line.
		AppHost.menu(mEdit, R.id.add_template);
		answer(false);
		assertTrue(mCode.getText().toString().substring(0, mCode.getSelectionStart()).endsWith("begin\n   "));
	}

	@Test
	public void enterIndentsAfterAnOpeningBraceAndDedentsAClosingOne() {
		// After an opening brace the new line is indented by three spaces.
		mCode.setText("int main() {");
		mCode.setSelection(mCode.length());
		enter();
		assertEquals("int main() {\n   ", mCode.getText().toString());

		// A closing brace line indented by six spaces is dedented to three, and the next line
		// keeps three: "{\n      }" becomes "{\n   }\n   ".
		mCode.setText("{\n      }");
		mCode.setSelection(mCode.length());
		enter();
		assertEquals("{\n   }\n   ", mCode.getText().toString());

		// A tab-indented closing brace goes to column zero, and the next line has no indent.
		mCode.setText("{\n\t}");
		mCode.setSelection(mCode.length());
		enter();
		assertEquals("{\n}\n", mCode.getText().toString());
	}

	private void enter() {
		// Both the down and the up event are sent, as a key press on a device would send them.
		mCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		mCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void helpFromTheMenuShowsTheHelpText() {
		AppHost.menu(mEdit, R.id.help);
		assertTrue(((TextView) AppHost.front().findViewById(R.id.help_text)).getText().toString().startsWith("Write your code"));
	}

	@Test
	public void backWithChangedCodeAsksToSaveFirst() {
		// Back with unsaved code shows the save prompt instead of finishing, and answering no lets
		// the activity finish.
		mCode.setText("changed");
		mEdit.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mEdit.isFinishing());
		answer(false);
		assertTrue(mEdit.isFinishing());
	}

	@Test
	public void codeTextShowsThePositionsItComputesOnEnter() {
		// A CodeText built directly, outside the layout, gets the key through onKeyDown. "ab\n
		// cd" with the cursor at 7 gets a bare newline, and the toast reads "7 7 8".
		CodeText text = new CodeText(mEdit);
		text.setText("ab\n  cd");
		text.setSelection(text.length());
		text.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("ab\n  cd\n", text.getText().toString());
		assertEquals("7 7 8", ShadowToast.getTextOfLatestToast());
	}
}

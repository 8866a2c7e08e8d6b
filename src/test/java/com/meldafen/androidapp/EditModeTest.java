/*
 * Checks the first launch, where AppHost.launch(true) leaves the version unseen: the editor opens
 * with five languages, C selected and the input field hidden. Two dialogs are shown over it,
 * release notes and help.
 */
package com.meldafen.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

	@Test
	public void firstRunShowsTheEditorWithReleaseNotesAndHelp() {
		EditMode edit = AppHost.launch(true).get();

		Spinner languages = (Spinner) edit.findViewById(R.id.language_spinner);
		assertEquals(5, languages.getCount());
		assertEquals("C", languages.getSelectedItem().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.code_text).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.input_check_box).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.input_text).getVisibility());
		assertEquals("Compile", ((TextView) edit.findViewById(R.id.compile_button)).getText().toString());

		// The release notes dialog is shown before the help dialog, so it comes first in the shown
		// list.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		TextView notes = (TextView) shown.get(0).findViewById(R.id.release_notes_text);
		assertTrue(notes.getText().toString().startsWith("Version 1.0"));
		TextView help = (TextView) shown.get(1).findViewById(R.id.help_text);
		assertTrue(help.getText().toString().startsWith("Write your code"));
	}
}

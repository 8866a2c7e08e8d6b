package com.meldafen.androidapp;

import android.text.Editable;
import android.widget.EditText;

/**
 * A class to align text automatically. 
 * 
 */
class HighLighter {

	/**
	 * Indents the line at the cursor from the previous line. The scan skips the character just
	 * before the cursor. It copies that line's leading spaces, adds 3 after a '{', and takes 3
	 * away after a '}', which also dedents that line. Tabs are counted but never inserted.
	 */
	static void alignText(EditText codeText) {
		int pos = codeText.getSelectionStart();
		int spaces=0, tabs=0, start=0;
		boolean addSpace = false;
		boolean removeSpace = false;
		Editable code = codeText.getText();
		char[] codeString = code.toString().toCharArray();
		// We get the number of spaces or tabs before the cursor
		// We also check if there is a "{" or a "}"
		for (int i = pos-2; i >= 0; i--) {
			if (codeString[i] == '\n') {
				start = i+1;
				break;
			}
			else if (codeString[i] == ' ')
				spaces++;
			else if (codeString[i] == '\t')
				tabs++;
			else if (codeString[i] == '{') {
				addSpace = true;
				spaces = 0;
				tabs = 0;
			}
			else if (codeString[i] == '}') {
				removeSpace = true;
				spaces = 0;
				tabs = 0;
			}
			else {
				spaces = 0;
				tabs = 0;
			}
		}
		if (removeSpace) {
			// For example, "      }" gives 6 - 3 = 3 spaces. A negative count inserts nothing.
			spaces -= 3;
			// Does the next line start with spaces or tabs?
			int lim = start+3;
			if (lim > codeString.length)
				lim = codeString.length;
			for (int i = start; i < lim; i++) {
				if (codeString[i] == ' ') {
					code.delete(start, start+1);
					pos--;
				}
				else if (codeString[i] == '\t') {
					code.delete(start, start+1);
					pos--;
					break;
				}
				else
					break;
			}
		}
		if (addSpace)
			spaces += 3;
		String spaceString = "";
		for (int i = 0; i < spaces; i++)
			spaceString += " ";
		code.insert(pos, spaceString);
	}
}

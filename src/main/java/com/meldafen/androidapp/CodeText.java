package com.meldafen.androidapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A custom EditText for editing code.
 *
 */
public class CodeText extends EditText{
	boolean isTextChanged = false;
	public CodeText(Context context) {
		super(context);
	}

	public CodeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CodeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The default key handling runs first, so the scan below sees the text with this key press
		// already applied.
		super.onKeyDown(keyCode, event);
        int lastNewLine = 0, spaces = 0;
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
        	CharSequence code = super.getText();
			// Ends with the index of the last '\n' in the text, or 0 when there is none.
			for (int i=0; i<code.length(); i++) {
				if (code.charAt(i) == '\n')
					lastNewLine = i;
			}
			for (int i=lastNewLine; i<code.length(); i++) {
				if (code.charAt(i) == ' ')
					spaces++;
				else
					break;
			}
			// Shows the last new line position, the end of the following spaces and the text length,
			// leaving the code as it is
			Toast.makeText(getContext(), String.valueOf(lastNewLine) + ' ' + String.valueOf(lastNewLine + spaces) + ' ' + String.valueOf(code.length()), Toast.LENGTH_SHORT).show();
			// The key is always reported as unhandled, whatever the default handling returned.
			return false;
        }
        return false;
    }
}

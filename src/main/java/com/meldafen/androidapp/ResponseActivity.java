/*
 * Displays the output, errors and warnings of a finished compile, each as a label plus scrollable
 * text. A section is shown only when its key is present. onCreate clears the compile notification
 * and fills the views from the launching intent's extras. onSaveInstanceState stores the text of
 * each visible section under the same keys that updateFromBundle reads. Visibility decides what is
 * saved: a hidden section is not written, and a missing key hides that section.
 */
package com.meldafen.androidapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ResponseActivity extends Activity {

    /**
     * A key's presence, not its value, decides whether that section is shown.
     */
    static final String OUTPUT = "output";
    static final String ERRORS = "errors";
    static final String WARNINGS = "warnings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification announcing the compile is dismissed using the id defined in
        // CompileBroadcastReceiver.
        nm.cancel(CompileBroadcastReceiver.COMPILE_NOTIFICATION_ID);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.response);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // With an intent but no extras, every section keeps the visibility given in the
            // layout.
            if (extras != null)
                this.updateFromBundle(extras);
        } else {
            // Reached only when getIntent returns null; the saved bundle then supplies the
            // sections.
            this.updateFromBundle(savedInstanceState);
        }

        TextView outputText = (TextView) this.findViewById(R.id.response_output);
        TextView errorsText = (TextView) this.findViewById(R.id.response_errors);
        TextView warningsText = (TextView) this.findViewById(R.id.response_warnings);

        // Each text view gets its own movement method so long compiler text scrolls inside it
        // instead of being cut off.
        outputText.setMovementMethod(new ScrollingMovementMethod());
        errorsText.setMovementMethod(new ScrollingMovementMethod());
        warningsText.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TextView outputText = (TextView) this.findViewById(R.id.response_output);
        TextView errorsText = (TextView) this.findViewById(R.id.response_errors);
        TextView warningsText = (TextView) this.findViewById(R.id.response_warnings);

        // Only visible sections are saved, so a section hidden for a missing key is also absent
        // from the saved bundle and stays hidden if that bundle is applied.
        if (outputText.getVisibility() == View.VISIBLE) {
            String output = outputText.getText().toString();
            outState.putString(OUTPUT, output);
        }

        if (errorsText.getVisibility() == View.VISIBLE) {
            String errors = errorsText.getText().toString();
            outState.putString(ERRORS, errors);
        }

        if (warningsText.getVisibility() == View.VISIBLE) {
            String warnings = warningsText.getText().toString();
            outState.putString(WARNINGS, warnings);
        }

        // Called after the three keys are written so the framework adds its view state to the same
        // bundle.
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies one rule to each of the three sections. If the key exists, label and text become
     * VISIBLE and the text is set to the stored string. Otherwise both become GONE and take no
     * layout space. A key mapped to null still counts as present and shows empty text.
     */
    private void updateFromBundle(Bundle bundle) {
        TextView label;
        TextView text;

        label = (TextView)this.findViewById(R.id.response_output_label);
        text = (TextView)this.findViewById(R.id.response_output);
        if (bundle.containsKey(OUTPUT)) {
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            String output = bundle.getString(OUTPUT);
            text.setText(output);
        } else {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }

        label = (TextView)this.findViewById(R.id.response_errors_label);
        text = (TextView) this.findViewById(R.id.response_errors);
        if (bundle.containsKey(ERRORS)) {
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            String errors = bundle.getString(ERRORS);
            text.setText(errors);
        } else {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }

        label = (TextView)this.findViewById(R.id.response_warnings_label);
        text = (TextView) this.findViewById(R.id.response_warnings);
        if (bundle.containsKey(WARNINGS)) {
            label.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);

            String warnings = bundle.getString(WARNINGS);
            text.setText(warnings);
        }else {
            label.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

}

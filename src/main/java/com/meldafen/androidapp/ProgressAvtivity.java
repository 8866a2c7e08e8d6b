/*
 * Shows a title-less waiting screen while a compile runs, tied to two broadcasts whose action
 * strings come from resources. The screen finishes itself when the compile-finished broadcast
 * arrives. Pressing back sends the compile-cancel broadcast before finishing. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
 */
package com.meldafen.androidapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class ProgressAvtivity extends Activity {

    static final String TEXT_ID = "text_id";
    private final CompileReceiver mCompReceiver = new CompileReceiver();
    private IntentFilter mCompFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.progress_activity);

        Intent intent = this.getIntent();
        TextView text = (TextView) findViewById(R.id.progress_activity_text);
        // The extra holds a string resource id, not text; without it the default compile message
        // is shown.
        text.setText(intent.getIntExtra(TEXT_ID, R.string.compile_dialog_text));

        mCompFilter = new IntentFilter(this.getText(R.string.action_compile_finished).toString());
        // Priority 2 puts this receiver ahead of lower-priority receivers when the finished
        // broadcast is sent as an ordered broadcast.
        mCompFilter.setPriority(2);
        registerReceiver(mCompReceiver, mCompFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(mCompReceiver);
    }

    @Override
    public void onBackPressed() {
        this.sendBroadcast(new Intent(this.getText(R.string.action_compile_cancel).toString()));
        this.finish();
    }

    /**
     * Any matching broadcast closes the activity; the intent's contents are not read.
     */
    private class CompileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ProgressAvtivity.this.finish();
        }
    }
}

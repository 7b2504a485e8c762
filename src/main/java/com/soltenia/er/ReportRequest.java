/*
 * Shows the crash report form that ER opens with the crash details as extras. Send, from the
 * button or the action bar item, copies every extra into an Uploader service intent, adds the
 * typed description if it is non-empty, and closes. Cancel or back also closes, and for a minidump
 * report deletes the dump file first.
 */
package com.soltenia.er;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import com.soltenia.artflow.R;

import java.io.File;

public class ReportRequest extends BaseActivity {

    /**
     * Crash type codes; Uploader sends them as the crash_type form field.
     */
    static final int CRASH_TYPE_MINIDUMP = 0;
    static final int CRASH_TYPE_VM_EXCEPTION = 1;
    static final int CRASH_TYPE_UNKNOWN = 2;
    static final String PROJECT_NAME = "ArtFlow";
    /**
     * Intent extra keys shared by ER, this screen and Uploader.
     */
    static final String CRASH_TYPE_MESSAGE = "com.soltenia.er.CRASH_TYPE";
    static final String PROJECT_NAME_MESSAGE = "com.soltenia.er.PROJECT_NAME";
    static final String MINIDUMP_PATH_MESSAGE = "com.soltenia.er.MINIDUMP_PATH";
    static final String DESCRIPTION_MESSAGE = "com.soltenia.er.DESCRIPTION";
    static final String STACK_TRACE_MESSAGE = "com.soltenia.er.STACK_TRACE";

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.er_request);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        Button sendButton = findViewById(R.id.sendButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        // Missing buttons are logged rather than failing, so the screen still opens.
        if(null != sendButton){
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReport();
                }
            });
        } else {
            Log.d("ER:ReportRequest", "Send button not found");
        }
        if(null != cancelButton){
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    discardReport();
                }
            });
        } else {
            Log.d("ER:ReportRequest", "Cancel button not found");
        }

    }

    @Override
    public final void onBackPressed() {
        Log.d("ER:ReportRequest", "User canceled report send (back key)");
        discardReport();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the sendButton id so onOptionsItemSelected can route it to sendReport.
        menu.add(0, R.id.sendButton, 0, R.string.send)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sendButton) {
            sendReport();
            return true;
        }
        return false;
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Closes without discardReport, so a minidump file is kept, unlike cancel and back.
        finish();
        return true;
    }

    public final void sendReport(){
        Log.d("ER:ReportRequest", "Sending report");
        EditText textInput = findViewById(R.id.text_input);
        String description = null;
        if(null != textInput.getText()){
            description = textInput.getText().toString();
        }
        Intent serviceIntent = new Intent(this, Uploader.class);
        // Forwards the crash type, project name and the stack trace or minidump path unchanged.
        serviceIntent.putExtras(getIntent().getExtras());
        // An empty description is left out, so Uploader's hasExtra check sends no desc field.
        if(description != null && description.length() > 0 ) {
            serviceIntent.putExtra(DESCRIPTION_MESSAGE, description);
        }
        Log.d("ER:ReportRequest", "Starting upload service");
        ComponentName service = startService(serviceIntent);
        // startService returns null when the service cannot be found; that is raised as an
        // exception.
        if(null == service){
            throw new RuntimeException("Unable to start serice");
        }
        Log.d("ER:ReportRequest", "Uploader started " + service);
        finish();
    }

    public final void discardReport(){
        // A missing extra reads as -1, which matches no crash type and deletes nothing.
        int type = getIntent().getIntExtra(CRASH_TYPE_MESSAGE, -1);
        if(type == CRASH_TYPE_MINIDUMP){
            // Only a minidump has a file to remove; a stack trace lives only in the intent.
            File minidump_file = new File(getIntent().getStringExtra(MINIDUMP_PATH_MESSAGE));
            minidump_file.delete();
        }
        finish();
    }
}

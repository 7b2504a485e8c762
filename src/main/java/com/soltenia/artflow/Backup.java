/*
 * Android backup agent that backs up the app's default shared preferences under the key "prefs"
 * and its files under the key "files" through FilesBackupHelper.
 */
package com.soltenia.artflow;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import backup.FilesBackupHelper;

/**
 * Kept from code shrinking because the system creates the agent by its class name.
 */
@Keep
public class Backup extends BackupAgentHelper {

    /**
     * getDefaultSharedPreferencesName exists only from API 24 (N).
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate() {
        String prefs = PreferenceManager.getDefaultSharedPreferencesName(getApplicationContext());
        addHelper("prefs",
            new SharedPreferencesBackupHelper(this, prefs));
        addHelper("files", new FilesBackupHelper(this));
    }

}

/*
 * Shows the recording settings screen and runs a manual notification backup from it. The activity
 * picks a day or night theme, hosts one preference fragment, and owns the backup state: a progress
 * dialog, a local broadcast receiver and the running flag. The fragment builds the preferences
 * from XML and wires their listeners. It also asks for storage access and makes sure the app's
 * external Documents folder exists. The two sides talk through shared preferences: the activity
 * writes STOP_BACKUP to ask for a stop, and it moves the progress bar when BACKUP_PERCENTAGE
 * changes. The fragment rebuilds its preference state after every preference change.
 */
package com.zalnovia.timeline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sql.AppUtils;
import app.sql.LiveNotificationManager;

import com.zalnovia.timeline.BackupService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.google.android.material.snackbar.Snackbar;

import timeline.handlers.BackupFinishedReceiver;
import timeline.handlers.BasePreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity registers itself as a shared-preference listener so that it can follow backup
 * progress written under BACKUP_PERCENTAGE.
 */
public class RecordingOptionsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public RecordingOptionsFragment settingsFragment;
    public SharedPreferences preferences;
    public BackupFinishedReceiver backupReceiver;
    public AlertDialog progressDialog;
    public ProgressBar progressBar;
    /**
     * Set when the user confirms Backup now. While it is true, back and home request a stop
     * instead of closing, and onDestroy requests one too.
     */
    public boolean backupRunning;

    /**
     * Only the night-mode bits are compared. A switch from UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES
     * restarts the screen in a fresh instance of this class, while other configuration changes
     * leave it as it is.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (uiMode != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK))
        {
            applyTheme(newConfig);
            startActivity(new Intent(this, this.getClass()));
            finish();
        }
    }

    /**
     * Holds only the masked night-mode bits, because applyTheme overwrites it, so the comparison
     * in onConfigurationChanged compares like with like.
     */
    public int uiMode;

    public final void applyTheme(Configuration configuration)
    {
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        uiMode = nightMode;

        // UI_MODE_NIGHT_UNDEFINED matches neither case and leaves the current theme in place.
        switch (nightMode)
        {
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme);
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The full uiMode stored here is replaced at once by applyTheme with its night-mode bits.
        uiMode = getResources().getConfiguration().uiMode;
        applyTheme(getResources().getConfiguration());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registration is undone in onDestroy, so progress writes made after the screen is gone do
        // not call back into it.
        preferences.registerOnSharedPreferenceChangeListener(this);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (settingsFragment != null)
            settingsFragment = null;

        settingsFragment = new RecordingOptionsFragment();
        // The fragment's onCreate passes this reference to LiveNotificationManager.getInstance, so
        // it is set before the transaction is committed.
        settingsFragment.activity = this;
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onPause()
    {
        super.onPause();
    }

    /**
     * Undoes what starting a backup set up: the keep-screen-on flag, the BACKUP_FINISHED receiver
     * and the progress dialog. Each step is guarded by a null check and clears its field, so
     * calling it twice is harmless.
     */
    public final void cleanup()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (backupReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(backupReceiver);
            backupReceiver = null;
        }

        // progressBar is dropped with its dialog so that later BACKUP_PERCENTAGE changes find it
        // null and update nothing.
        if (progressDialog != null)
        {
            progressBar = null;

            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The listener is removed before STOP_BACKUP is written, so the write does not call back into
     * this closing activity.
     */
    @Override
    public final void onDestroy()
    {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        cleanup();
        if (backupRunning)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("STOP_BACKUP", true);
            editor.apply();
            backupRunning = false;
        }

        // dialog is the inherited field. It is dismissed here if it is still showing, so it does
        // not outlive the window.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Home works like back: during a backup it only asks for a stop and keeps the screen open,
     * otherwise it finishes.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Clearing progressBar stops the bar from moving, while the dialog itself stays until
            // cleanup dismisses it.
            if (backupRunning)
            {
                progressBar = null;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("STOP_BACKUP", true);
                editor.apply();
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed is never called, so the screen closes only through finish when no backup
     * is running.
     */
    @Override
    public final void onBackPressed()
    {
        if (backupRunning)
        {
            progressBar = null;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("STOP_BACKUP", true);
            editor.apply();
        }
        else
        {
            finish();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only BACKUP_PERCENTAGE is handled, with 0 when the key has no value. For example, a stored
     * 40 sets the bar to 40, but only while a progress dialog is open.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals("BACKUP_PERCENTAGE"))
        {
            if (progressBar != null)
            {
                progressBar.setProgress(sharedPreferences.getInt("BACKUP_PERCENTAGE", 0));
            }
        }
    }

    /**
     * Holds the preference hierarchy from preference_recording_options. It listens to shared
     * preferences so that it can rebuild its summaries, enabled states and listeners after any
     * change.
     */
    public static final class RecordingOptionsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        public LiveNotificationManager liveNotificationManager;
        public RecordingOptionsActivity activity;
        public SharedPreferences preferences;
        /**
         * Set when the permission result still shows storage access denied. It stops onResume from
         * asking again, and it clears once a later result shows access granted.
         */
        public boolean storageDenied;

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_recording_options);

            // LiveNotificationManager is obtained with the activity field, which
            // RecordingOptionsActivity set before adding this fragment.
            liveNotificationManager = LiveNotificationManager.getInstance(activity);
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onStart()
        {
            super.onStart();
        }

        /**
         * Preferences are set up again on each resume, so values changed on screens opened from
         * here show up when the user returns.
         */
        @Override
        public final void onResume()
        {
            super.onResume();

            // This covers the case where onCreate could not get a LiveNotificationManager.
            if (liveNotificationManager == null)
                liveNotificationManager = LiveNotificationManager.getInstance(activity);

            setupPreferences();

            SharedPreferences mPrefs = getPreferenceManager().getSharedPreferences();
            boolean checkSaveNotificationPicture = mPrefs.getBoolean("KeySaveNotificationPicture", false);
            boolean useAutoBackup = mPrefs.getBoolean("KeyUseAutoBackup", false);

            // Storage access is requested again on every resume while either file-writing option
            // is on, until the user denies it.
            if ((checkSaveNotificationPicture || useAutoBackup) && !storageDenied)
            {
                requestStoragePermission();
            }
        }

        /**
         * Runs on every resume and every shared-preference change. Each set call replaces the
         * previous listener, summary or icon, so repeated runs do not stack handlers. It expects
         * all six preference keys to exist in the XML and a LiveNotificationManager to be present.
         */
        public final void setupPreferences()
        {
            boolean excludeAll = preferences.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording));
            ArrayList<String> excludedAppList = liveNotificationManager.excludedPackages;
            Preference excludeApps = findPreference("KeyExcludeApps");
            Preference manageBlacklist = findPreference("KeyBlackList");
            CheckBoxPreference checkSaveNotificationPicture = (CheckBoxPreference) findPreference("KeySaveNotificationPicture");

            CheckBoxPreference doAutoBackup = (CheckBoxPreference) findPreference("KeyUseAutoBackup");
            CheckBoxPreference deleteAfterBackup = (CheckBoxPreference) findPreference("KeyDeleteAfterBackup");
            Preference backupNow = findPreference("KeyBackupNow");

            // Auto Backup
            doAutoBackup.setSummary(getString(R.string.auto_backup_desc));

            // Setup click listeners
            // 1) Save Notification Picture
            checkSaveNotificationPicture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Returning false leaves the click unconsumed, so the checkbox still goes
                    // through its normal click handling.
                    requestStoragePermission();

                    return false;
                }
            });
            // 2) Auto Backup Options
            doAutoBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Without the unlock purchase, a click opens a confirmation dialog instead of
                    // asking for storage access.
                    if (!AppUtils.hasUnlockPurchase((TimelineApplication) getActivity().getApplication()))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.unlock_key_required));
                        builder.setMessage(getString(R.string.purchase_confirmation));
                        // The OK button passes this fragment to RecordingOptionsConfirmListener,
                        // and cancel only closes the dialog.
                        builder.setPositiveButton(getString(android.R.string.ok), new RecordingOptionsConfirmListener(RecordingOptionsFragment.this));
                        builder.setNegativeButton(getString(android.R.string.cancel), null);
                        AlertDialog dialog = builder.create();
                        BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
                        if (activity != null)
                            activity.setDialog(dialog);
                        dialog.show();
                    }
                    else
                    {
                        requestStoragePermission();
                    }

                    return false;
                }
            });

            // Summary of the excluded apps
            if (excludeAll)
                excludeApps.setSummary(getString(R.string.all_apps_are_excluded));
            else
            {
                // For example, three excluded packages give String.valueOf(3), which is "3",
                // passed as the argument of the excluding_apps_count format.
                int count = excludedAppList.size();
                excludeApps.setSummary(String.format(Locale.getDefault(), getString(R.string.excluding_apps_count), String.valueOf(count)));
            }

            // With the unlock purchase, the two dependent preferences follow the checkbox. Without
            // it, the checkbox is locked and the dependents are disabled.
            TimelineApplication app = (TimelineApplication) activity.getApplication();
            if (AppUtils.hasUnlockPurchase(app))
            {
                doAutoBackup.setEnabled(true);
                // Toggling the checkbox later enables or disables Backup now and Delete after
                // backup together.
                doAutoBackup.setOnPreferenceChangeListener(new DependentPreferenceListener(backupNow, deleteAfterBackup));
                backupNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(final Preference preference)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.backup_now));
                        builder.setMessage(getString(R.string.backup_now_message));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The fragment may have been detached while the dialog was open,
                                // and then the backup does not start.
                                if (getActivity() != null)
                                {
                                    RecordingOptionsActivity activity = (RecordingOptionsActivity) getActivity();

                                    // The flag is set before anything else, so back and home turn
                                    // into stop requests at once.
                                    activity.backupRunning = true;
                                    SharedPreferences.Editor editor = activity.preferences.edit();
                                    // Any earlier stop request is cleared before a new run starts.
                                    editor.putBoolean("STOP_BACKUP", false);
                                    editor.apply();

                                    // Set up a broadcast receiver
                                    activity.backupReceiver = new BackupFinishedReceiver(activity);
                                    // The receiver is held on the activity so that cleanup can
                                    // unregister it.
                                    LocalBroadcastManager.getInstance(activity).registerReceiver(activity.backupReceiver, new IntentFilter("BACKUP_FINISHED"));

                                    // Now set up dialog
                                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    // The progress bar is kept on the activity so that
                                    // BACKUP_PERCENTAGE changes can move it. The service starts
                                    // only after the dialog is shown.
                                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    if (inflater != null)
                                    {
                                        View layout = inflater.inflate(R.layout.dialog_progress_bar, null, false);
                                        TextView tvMessage = (TextView) layout.findViewById(R.id.message);
                                        tvMessage.setText(R.string.backup_notifications_message);
                                        activity.progressBar = (ProgressBar) layout.findViewById(R.id.progress);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(R.string.please_wait);
                                        // The dialog cannot be dismissed by the user, so back and
                                        // home go to the activity's stop handling instead.
                                        builder.setCancelable(false);
                                        builder.setView(layout);
                                        activity.progressDialog = builder.create();
                                        activity.progressDialog.show();

                                        Intent serviceIntent = new Intent(activity, BackupService.class);
                                        activity.startService(serviceIntent);
                                    }
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
                        if (activity != null)
                            activity.setDialog(dialog);
                        dialog.show();

                        return true;
                    }
                });
                backupNow.setIcon(null);
                // The dependents start out matching the checkbox, because
                // DependentPreferenceListener only reacts to later changes.
                backupNow.setEnabled(doAutoBackup.isChecked());
                deleteAfterBackup.setEnabled(doAutoBackup.isChecked());
            }
            else
            {
                doAutoBackup.setIcon(R.drawable.ic_locked);
                // Each attempt to check the box is reverted, so auto-backup stays off without the
                // purchase.
                doAutoBackup.setOnPreferenceChangeListener(new ForceUncheckListener(doAutoBackup));
                backupNow.setEnabled(false);
                deleteAfterBackup.setEnabled(false);
            }

            checkSaveNotificationPicture.setIcon(null);

            // Now set up click listeners
            // 1) Exclude apps from recording
            excludeApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // SelectAppsActivity receives the selection mode and the waiting-dialog mode
                    // as string extras.
                    Intent intent = new Intent(activity, SelectAppsActivity.class);
                    intent.putExtra("SELECTION_MODE", "SelectAppsToExcludeFromRecording");
                    intent.putExtra("DIALOG_MODE", "SHOW_WAITING_DIALOG");

                    startActivity(intent);

                    return true;
                }
            });
            // 2) Manage blacklist
            manageBlacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(activity, BlacklistActivity.class);
                    startActivity(intent);

                    return true;
                }
            });
        }

        /**
         * Before API 23, permissions are granted at install, so the folder is checked straight
         * away. From API 23 on, access is requested first when it is missing, and
         * onRequestPermissionsResult carries on from there.
         */
        public final void requestStoragePermission()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");

                if (permissionCheck == PackageManager.PERMISSION_DENIED)
                {
                    // The request code 11111 is the one onRequestPermissionsResult matches.
                    requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 11111);
                }
                else
                {
                    ensureDocumentsDir();
                }
            }
            else
            {
                ensureDocumentsDir();
            }
        }

        /**
         * The permission is checked again instead of reading grantResults, and the folder is
         * created only when access is now granted.
         */
        @Override
        public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                switch (requestCode)
                {
                    case 11111:
                        int permissionResult = ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
                        storageDenied = permissionResult == PackageManager.PERMISSION_DENIED;
                        if (permissionResult != PackageManager.PERMISSION_DENIED)
                            ensureDocumentsDir();
                        break;
                }
            }
        }

        /**
         * dirCreated ends up true only when the Documents folder already exists or mkdirs
         * succeeds. A null directory, a failed mkdirs or a SecurityException leaves it false and
         * shows a short Snackbar.
         */
        public final void ensureDocumentsDir()
        {
            boolean dirCreated = false;
            try
            {
                File extDocDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                // getExternalFilesDir returns null when shared storage is not available.
                if (extDocDir == null)
                {
                    dirCreated = false;
                }
                else if (!extDocDir.exists())
                {
                    dirCreated = extDocDir.mkdirs();
                }
                else
                {
                    dirCreated = true;
                }
            } catch (SecurityException e)
            {
                // The exception is only logged, and the failure message below reports it.
                e.printStackTrace();
            }

            if (!dirCreated)
            {
                // The Snackbar needs a view, so when there is no view the failure is not shown.
                if (getView() != null)
                {
                    // The failure text is wrapped in an HTML font color and turned into a Spanned
                    // for the Snackbar.
                    Spanned html_text = Html.fromHtml("<font color=\"#ffff00\">" + getString(R.string.backup_directory_creation_failed) + "</font>");
                    Snackbar.make(getView(), html_text, Snackbar.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Unregistering stops preference changes from running setupPreferences after the fragment
         * is destroyed.
         */
        @Override
        public final void onDestroy()
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        /**
         * Every key triggers a rebuild, including frequent ones such as BACKUP_PERCENTAGE during a
         * backup.
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            if (liveNotificationManager == null)
                liveNotificationManager = LiveNotificationManager.getInstance(activity);

            setupPreferences();
        }

        @Override
        public final void onPause()
        {
            super.onPause();
        }
    }
}

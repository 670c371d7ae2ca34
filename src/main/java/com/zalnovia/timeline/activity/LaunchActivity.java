/*
 * Acts as the entry screen. It waits until the CAN_OPERATE preference allows work, then posts
 * LaunchContinuationTask on the main looper after 500 ms, and it offers a permission panel for
 * battery-optimization exemption, notification-listener access and write-storage permission. While
 * CAN_OPERATE is false, onResume shows a progress dialog, and onSharedPreferenceChanged posts the
 * same task once the flag turns true. goToMainActivity checks the three requirements in that order
 * and stops at the first unmet one, showing the panel. Only when all pass does it start
 * MainActivity and post LaunchFinishTask 200 ms later. Status icons are refreshed on resume and
 * after each settings or permission result.
 */
package com.zalnovia.timeline.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.zalnovia.timeline.R;
import com.google.android.material.snackbar.Snackbar;
import timeline.handlers.LaunchContinuationTask;
import timeline.handlers.LaunchFinishTask;
import app.sql.AppUtils;

public class LaunchActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int NO_REQUEST = 0;
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell their results
     * apart.
     */
    public static final int REQUEST_NOTIFICATION_LISTENER_SETTINGS = 10014;
    public static final int REQUEST_WRITE_STORAGE = 10015;

    /**
     * Created at most once while waiting on CAN_OPERATE, and dismissed and cleared in onDestroy.
     */
    public ProgressDialog progressDialog;

    public SharedPreferences pref;

    public int uiMode;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        uiMode = config.uiMode;
        applyTheme(config);

        setContentView(R.layout.activity_launch);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public final void onDestroy() {
        // Pairs with the registration in onCreate.
        pref.unregisterOnSharedPreferenceChangeListener(this);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // A changed night mode restarts the activity so the new theme applies to every view.
        if (uiMode != (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            applyTheme(config);
            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }
    }

    // Stores the night mode bits and applies the matching day or night theme
    public final void applyTheme(Configuration config) {
        // Uses the black variants without an action bar, unlike the settings screens.
        uiMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme_NoActionBar_Black);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme_NoActionBar_Black);
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The default is true, so a missing CAN_OPERATE key counts as ready.
        if (pref.getBoolean("CAN_OPERATE", true)) {
            updateBatteryStatus();
            updateNotificationStatus();
            updateStorageStatus();

            SharedPreferences.Editor editor = pref.edit();
            int previous_version_code = pref.getInt("KeyPreviousVersionCode", 0);
            boolean IsLiveTabAdjusted = pref.getBoolean("KeyIsLiveTabAdjusted", false);
            // One-time adjustment: only when no previous version code is stored and the adjustment
            // flag is unset does it hide the live tab, and only when AppUtils.isMiui() returns
            // true.
            if (previous_version_code == 0 && !IsLiveTabAdjusted) {
                if (AppUtils.isMiui()) {
                    editor.putBoolean("KeyShowLiveTab", false);
                    editor.apply();
                }
            }

            // The flag and the version values are written on every ready resume. Once they are
            // stored, previous_version_code is no longer 0, so the adjustment branch above is
            // skipped from then on.
            editor.putBoolean("KeyIsLiveTabAdjusted", true);
            editor.apply();
            editor.putInt("KeyPreviousVersionCode", 126);
            editor.apply();
            editor.putString("KeyPreviousVersionName", "3.8.20");
            editor.apply();

            Runnable startActivity = new LaunchContinuationTask(this);
            Handler handle = new Handler(Looper.getMainLooper());
            // The 500 ms delay runs on the main looper, after the status icons above have been
            // updated.
            handle.postDelayed(startActivity, 500);
        } else if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.reconfiguring_database_message), true);
        }

    }

    // Continues launching once CAN_OPERATE turns true
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the CAN_OPERATE key matters, and only a change to true continues the launch, with
        // the same 500 ms delay as onResume.
        if (key.equals("CAN_OPERATE")) {
            if (pref.getBoolean("CAN_OPERATE", true)) {
                Runnable startActivity = new LaunchContinuationTask(this);
                Handler handle = new Handler(Looper.getMainLooper());
                handle.postDelayed(startActivity, 500);
            }
        }
    }

    public final void updateBatteryStatus() {
        // Below API 23 there is no battery-optimization exemption, so the icon is left as the
        // layout defines it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            ImageView batteryStatus = findViewById(R.id.ignore_battery_optimization_status);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                batteryStatus.setImageResource(R.drawable.ic_v2_status_warning);
            }else{
                batteryStatus.setImageResource(R.drawable.ic_v2_status_set);
            }

        }
    }

    /**
     * Opens the system battery-optimization list. If that fails, or the API is below 23, the
     * ignore flag is set so goToMainActivity stops asking, and the icon is refreshed.
     */
    public void openIgnoreBatteryOptimizationSettingPage(View v) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
            } catch (Exception e) {
                showMessage(v, "Can't open Ignore Battery Optimization activity.");
                disableBatteryCheck();
                updateBatteryStatus();
            }
        }else{
            disableBatteryCheck();
            updateBatteryStatus();
        }
    }

    public final void disableBatteryCheck() {
        // Writes to the same default preferences that goToMainActivity reads through pref.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("IGNORE_EXCLUDE_FROM_BATTERY_OPTIMIZATION_CHECK_OPTION", true);
        editor.apply();
    }

    public final void updateNotificationStatus() {
        ImageView notificationAccessRightsStatus = findViewById(R.id.notification_access_rights_status);
        // Warning icon when notification-listener access is off, a set icon otherwise; the
        // drawable is resolved without a theme.
        int resourceId = (!AppUtils.isNotificationListenerEnabled(this)) ? R.drawable.ic_v2_status_warning : R.drawable.ic_v2_status_set;
        Resources resources = getResources();
        notificationAccessRightsStatus.setImageDrawable(ResourcesCompat.getDrawable(resources, resourceId, null));
    }

    public final void updateStorageStatus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ImageView storageAccessRightsStatus = findViewById(R.id.write_storage_permission_status);

            // Only a denied WRITE_EXTERNAL_STORAGE shows the warning icon.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                storageAccessRightsStatus.setImageResource(R.drawable.ic_v2_status_warning);
            }else{
                storageAccessRightsStatus.setImageResource(R.drawable.ic_v2_status_set);
            }
        }
    }

    public void checkNotificationAccessRights(View v) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        try {
            // Started for a result so that onActivityResult refreshes the notification icon when
            // the user returns.
            startActivityForResult(intent, REQUEST_NOTIFICATION_LISTENER_SETTINGS);
        } catch (Exception e) {
            showMessage(v, "Can't open notification access rights settings page.");
        }
    }

    public void checkWriteStoragePermission(View v) {
        // Below API 23 permissions are granted at install, so the method only reports them as
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            } else {
                showMessage(v, getString(R.string.permission_already_granted_v2));
            }
        } else {
            showMessage(v, getString(R.string.permission_already_granted_v2));
        }
    }

    // Shows the message as a snackbar on the given view, or as a toast without one
    public final void showMessage(View v, String message) {
        if (v != null) {
            Snackbar.make(v, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void viewHowToKeepBackground(View v) {
        // Failures to open the page, such as no app able to view the link, are only logged.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/2021/01/how-to-make-timeline-run-in-background.html"));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void viewHowToTroubleshoot(View v) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/2021/01/how-to-troubleshoot-timeline.html"));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is passed on to the superclass.
        if (requestCode == REQUEST_NOTIFICATION_LISTENER_SETTINGS) {
            updateNotificationStatus();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The storage icon is refreshed whatever the user chose, since updateStorageStatus reads
        // the current permission state itself.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            updateStorageStatus();
        }
    }

    /**
     * Each unmet requirement returns early. For example, with the exemption missing and the ignore
     * flag unset, the non-cancelable dialog appears: OK opens the settings list, while Ignore sets
     * the flag and calls this method again with the same v, which then skips the battery step and
     * moves on to the notification check.
     */
    public void goToMainActivity(View v) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                if (!pref.getBoolean("IGNORE_EXCLUDE_FROM_BATTERY_OPTIMIZATION_CHECK_OPTION", false)) {
                    showPermissionPanel();
                    updateBatteryStatus();
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setCancelable(false);
                    alert.setTitle(getString(R.string.exclude_from_battery_optimization_v2));
                    alert.setMessage(getString(R.string.alert_exclude_from_battery_optimization_v2));

                    // show the alert to user
                    alert
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                openIgnoreBatteryOptimizationSettingPage(null);
                            }
                        }).setNegativeButton(R.string.ignore_v2, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                disableBatteryCheck();
                                goToMainActivity(v);
                            }
                        }).create().show();
                    return;
                }
            }
        }

        // With a null v no snackbar is shown, but the panel is still revealed.
        if (!AppUtils.isNotificationListenerEnabled(this)) {
            if (v != null) {
                showMessage(v, getString(R.string.settings_not_completed));
            }
            showPermissionPanel();
            updateNotificationStatus();
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if (v != null) {
                    showMessage(v, getString(R.string.settings_not_completed));
                }
                showPermissionPanel();
                updateStorageStatus();
                return;
            }
        }

        // MainActivity is started first, and this screen finishes through LaunchFinishTask 200 ms
        // later on the current thread's handler.
        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        startActivity(intent);

        Runnable finish = new LaunchFinishTask(this);
        Handler handler = new Handler();
        handler.postDelayed(finish, 200);

    }

    /**
     * Replaces the loading icon with the permission checklist and the button to continue.
     */
    public final void showPermissionPanel() {
        findViewById(R.id.loading_icon).setVisibility(View.GONE);
        findViewById(R.id.check_permissions_scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.go_to_main_screen_button).setVisibility(View.VISIBLE);
    }

}

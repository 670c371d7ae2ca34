/*
 * Shows every installed app in a checkbox list so the user can choose packages. In the
 * "SelectAppsToExcludeFromRecording" mode, the choices are saved to shared preferences as the
 * string set "ExcludingPackages", along with one boolean that excludes all apps at once. onCreate
 * starts a background load that builds and sorts appList, then sets the adapter on the UI thread
 * and closes the progress dialog. Row 0 is the all-apps toggle and row n shows appList[n-1]. The
 * activity listens to every row checkbox and tells them apart by key, while excludedPackages holds
 * the current selection.
 */
package com.zalnovia.timeline.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.TCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectAppsActivity extends androidx.appcompat.app.AppCompatActivity implements android.widget.CompoundButton.OnCheckedChangeListener {

    /**
     * Kept so that onPause and onDestroy can close the loading dialog if it is still showing.
     */
    public Dialog loadingDialog;

    /**
     * Package names currently chosen. The background load replaces the list, onCheckedChanged then
     * edits it in place, and each edit writes a copy back to preferences.
     */
    public ArrayList<String> excludedPackages;
    /**
     * Read from the SELECTION_MODE intent extra. Only "SelectAppsToExcludeFromRecording" makes the
     * screen read or write preferences.
     */
    public String selectionMode;

    public RecyclerView recyclerView;
    public AppListAdapter adapter;
    /**
     * Chosen apps come first, then the rest, with each group sorted by label ignoring case. The
     * adapter reads this list directly.
     */
    public ArrayList<AppInfo> appList;
    /**
     * After applyTheme this holds only the night bits of the configuration, which are used to
     * detect a day/night switch.
     */
    public int uiMode;
    /**
     * Handle of the background load, so onDestroy can cancel it if it has not finished.
     */
    public java.util.concurrent.Future loadTask;

    @Override
    public void onConfigurationChanged( android.content.res.Configuration newConfig ){
        super.onConfigurationChanged(newConfig);
        if( uiMode != (newConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) ){
            applyTheme(newConfig);
            Intent intent = new Intent(this, getClass() );
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stores the masked night bits and picks the night or day style. An undefined night mode
     * matches neither case and leaves the current theme unchanged.
     */
    public void applyTheme(android.content.res.Configuration config){
        uiMode = config.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        switch (uiMode) {
            case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme);
                break;
            case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before anything else, because the load task and every row bind depend on it.
        selectionMode = getIntent().getStringExtra( "SELECTION_MODE" );
        super.onCreate(savedInstanceState);
        android.content.res.Configuration config = getResources().getConfiguration();
        // applyTheme replaces this raw value right away with only its night bits.
        uiMode = config.uiMode;
        // The theme is set before setContentView so that the inflated views use it.
        applyTheme(config);

        this.setContentView(R.layout.listview_base_activity);

        recyclerView =  findViewById(R.id.list_container);
        recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));
        androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        androidx.appcompat.app.ActionBar ab = this.getSupportActionBar();
        if( ab != null ){
            ab.setElevation(0);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // An indeterminate dialog stays up until the background load hands the adapter to the UI
        // thread.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                getString(R.string.loading_wait), getString(R.string.loading_wait_desc), true);
        loadingDialog = progressDialog;

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SelectAppsActivity.this);
                Set<String> excluded = null;
                // Outside the exclusion mode nothing is read, so the list starts with no app
                // selected.
                if( selectionMode.equals( "SelectAppsToExcludeFromRecording" ) ) {
                    excluded = preferences.getStringSet("ExcludingPackages", null);
                }
                excludedPackages = new ArrayList<>();
                if( excluded != null ){
                    excludedPackages.addAll(excluded);
                }
                appList = new ArrayList<AppInfo>();
                final ArrayList<AppInfo> enabledList = new ArrayList<AppInfo>();
                final ArrayList<AppInfo> disabledList = new ArrayList<AppInfo>();

                PackageManager packageManager = getPackageManager();
                // Flag 0 asks for the basic ApplicationInfo of each installed package. The label
                // and icon are then fetched one by one inside this background task.
                List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);

                for( ApplicationInfo info : applications ){
                    String appName = packageManager.getApplicationLabel(info).toString();
                    String packageName = info.packageName;
                    Drawable iconDrawable = packageManager.getApplicationIcon(info);
                    // Apps are split by current selection so the chosen ones can be placed at the
                    // top.
                    if( excludedPackages.contains(packageName) ){
                        enabledList.add(new AppInfo(appName, packageName, iconDrawable));
                    }
                    else {
                        disabledList.add(new AppInfo(appName, packageName, iconDrawable));
                    }
                }
                // Example: a chosen app "Zoo" and unchosen apps "beta" and "Alpha" give Zoo,
                // Alpha, beta. The chosen group comes first and each group is sorted by label
                // ignoring case.
                Collections.sort(enabledList, APP_NAME_COMPARATOR);
                ArrayList<AppInfo> tempList = new ArrayList<AppInfo>(enabledList);
                Collections.sort(disabledList, APP_NAME_COMPARATOR);
                tempList.addAll(disabledList);
                appList.addAll(tempList);

                // The adapter reads appList and excludedPackages from this activity, so both are
                // complete before it is built.
                final AppListAdapter newAdapter = new AppListAdapter(SelectAppsActivity.this);
                adapter = newAdapter;

                // Views may only be touched on the UI thread, so closing the dialog and attaching
                // the adapter are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                        if( newAdapter != null ){
                            recyclerView.setAdapter(newAdapter);
                        }
                    }
                });
            }
        };

        // Calling shutdown after submit still lets the submitted load run; it only lets the
        // executor's single thread end once the task is done.
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        loadTask = executor.submit(runnable);
        executor.shutdown();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Dismissing here keeps the dialog from outliving the visible window if the screen is left
        // while loading.
        if( loadingDialog != null && loadingDialog.isShowing() ){
            loadingDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel(true) requests interruption of the load if it is still running when the screen is
        // destroyed.
        if( loadTask != null && !loadTask.isDone() ){
            loadTask.cancel(true);
        }
        if( loadingDialog != null && loadingDialog.isShowing() ){
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ){
            case android.R.id.home:
                this.finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        TCheckBox checkBox = (TCheckBox) buttonView;
        if( checkBox.getKey().equals("USE_ALL_APPS_CHECKBOX") ){
            if( selectionMode.equals( "SelectAppsToExcludeFromRecording" ) ) {
                editor.putBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording), isChecked);
            }
            editor.apply();
            // Rebinding refreshes each app row's enabled and checked state from the new flag.
            adapter.notifyDataSetChanged();
            return;
        }

        boolean useAll = false;
        if( selectionMode.equals( "SelectAppsToExcludeFromRecording" ) ) {
            useAll = preferences.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording),
                    getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording));
        }
        if( useAll ){
            return;
        }

        String key = checkBox.getKey();
        if( selectionMode.equals( "SelectAppsToExcludeFromRecording" ) ) {
            if (!isChecked) {
                // Breaking right after the removal stops the loop before the iterator sees the
                // changed list. At most one copy of a package can exist, because add checks
                // contains first.
                for (String pkg : excludedPackages) {
                    if ( pkg.equals(key) ) {
                        excludedPackages.remove(key);
                        break;
                    }
                }
            } else if (!excludedPackages.contains(key)) {
                excludedPackages.add(key);
            }
            // The whole selection is written as a new set on every change, replacing the stored
            // one.
            editor.putStringSet("ExcludingPackages", new HashSet<>(excludedPackages));
            editor.apply();
        }
    }

    /**
     * Row data gathered during the load; toString yields the label.
     */
    public static final class AppInfo {

        public final String packageName;
        public final String label;
        public final Drawable icon;

        public AppInfo(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;

            this.icon = icon;
        }

        @Override
        public String toString() {
            return label;
        }
    }


    /**
     * Orders apps by label ignoring case, so "alpha" comes before "Beta". Package names are not
     * compared, so equal labels keep their input order because Collections.sort is stable.
     */
    public static final Comparator<AppInfo> APP_NAME_COMPARATOR = (lhs, rhs) -> lhs.label.compareToIgnoreCase(rhs.label);

    /**
     * Binds appList to rows by reading the outer activity's fields, with position 0 reserved for
     * the extra all-apps row.
     */
    public final class AppListAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter {

        public AppListAdapter( SelectAppsActivity activity ){
            this.activity = activity;
        }

        public SelectAppsActivity activity;

        @Override
        public int getItemCount() {
            // One extra row is added for the all-apps toggle; before the load sets appList, the
            // count is 0. For example, 30 apps give 31 rows.
            return appList == null ? 0 : appList.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.listview_2line_text_checkbox_item, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            View view = viewHolder.itemView;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // Exclude-all exists only in exclusion mode; otherwise every app row is enabled and
            // reflects excludedPackages.
            boolean useAll = false;
            if( selectionMode.equals( "SelectAppsToExcludeFromRecording" ) ) {
                useAll = preferences.getBoolean(getString(R.string.KeyExcludeAllInstalledAppsFromRecording),
                        getResources().getBoolean(R.bool.ValExcludeAllInstalledAppsFromRecording));
            }

            // Bitmaps of any BitmapDrawable compound drawables on the reused title view are
            // recycled first, skipping null or already recycled ones.
            for( Drawable d : ((TextView)view.findViewById(R.id.title_text)).getCompoundDrawables() ){
                if( d instanceof BitmapDrawable ){
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    if( bitmap == null || bitmap.isRecycled() ){
                        continue;
                    }
                    bitmap.recycle();
                }
            }

            // Row 0 is the all-apps toggle, keyed USE_ALL_APPS_CHECKBOX so that onCheckedChanged
            // can tell it apart.
            if( position == 0 ){
                ((TextView)view.findViewById(R.id.title_text)).setText(getString(R.string.exclude_all_apps));
                view.findViewById(R.id.first_image).setVisibility(View.GONE);
                TCheckBox checkBox = view.findViewById(R.id.checkbox);
                // A recycled row still carries the key of an app row
                checkBox.setOnCheckedChangeListener(null);
                // With no listener attached, this setChecked cannot reach onCheckedChanged under
                // the row's old app key.
                checkBox.setChecked(useAll);
                checkBox.setKey("USE_ALL_APPS_CHECKBOX");
                checkBox.setOnCheckedChangeListener(activity);
            }
            else {
                // Row n maps to appList[n-1] because the toggle row takes position 0.
                AppInfo item = appList.get(position-1);
                TCheckBox checkBox = view.findViewById(R.id.checkbox);
                // While exclude-all is on, app rows are greyed out and shown checked.
                checkBox.setEnabled(!useAll);
                checkBox.setKey(item.packageName);
                // The key and listener are set before setChecked below, so a state change there
                // reaches onCheckedChanged with this row's package name. Since the new state
                // equals whether the package is already selected, it adds or removes nothing.
                checkBox.setOnCheckedChangeListener(activity);

                TextView textView = (TextView)view.findViewById(R.id.title_text);
                textView.setText(item.label);

                Drawable iconDrawable = appList.get(position - 1).icon;
                ImageView imageView = view.findViewById(R.id.first_image);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(iconDrawable);
                // The size is 16 sp, which the font scale already enlarges.
                textView.setTextSize( 16 );

                if( useAll ){
                    checkBox.setChecked(true);
                }
                else {
                    checkBox.setChecked(excludedPackages.contains(item.packageName));
                }
            }

            // Each bind creates a new click listener holding the adapter, the row position and the
            // preferences.
            view.setOnClickListener(new AppToggleClickListener(this, position, preferences));
        }

        /**
         * The holder keeps no view references, so binding looks views up on itemView each time.
         */
        public final class AppViewHolder extends RecyclerView.ViewHolder {

            public AppViewHolder( View view ){
                super(view);
            }
        }
    }
}

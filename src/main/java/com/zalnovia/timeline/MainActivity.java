/*
 * Main screen that lists each app with recorded notifications, after a leading "all packages" row,
 * showing its label, event count and latest time from summary cursors of the timeline database.
 * Tapping a row opens TimelineActivity for that package. Long-pressing an app row offers to add
 * the app to the "ExcludingPackages" set and delete its stored events. The activity registers
 * itself as the database callback in onCreate and removes itself in onDestroy, and
 * TimelineDBChanged rebuilds the adapter on the UI thread. The navigation drawer opens the
 * settings screens and store pages and starts donation purchases through PurchaseManager, while
 * purchased and notPurchasedYet hide or show the donate entry.
 */
package com.zalnovia.timeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

//
// Used for maintaining the list of the applications which raised notifications.
//
public class MainActivity extends SubActivityListView implements
        NavigationView.OnNavigationItemSelectedListener
        ,TimelineDBOperations.BVTimelineDBOperationsCallBack
{

    /**
     * Static and public, so other classes can read it. This class only ever sets it to true, at
     * the end of onCreate.
     */
    public static Boolean MAIN_ACTIVITY_SHOWN = false;

    private GlobalValues mGlobalValues;
    private TimelineEventsCursorAdapter mAdapter;
    private PurchaseManager mPurchaseManager;

    private Menu 			          mMenu;

    @Override
    protected int getTitleText(){
        return(R.string.timeline_activity_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long l_position) {
        // Rows are built by TimelineEventsCursorAdapter.getView, which stores the package name as
        // the key and the app label as the sub key. Both are passed on to TimelineActivity.
        ListViewImage3lineTextImageItem it2iView = (ListViewImage3lineTextImageItem)view;
        String packageName = it2iView.getKey();
        String appLabel = it2iView.getSubKey();

        Intent intent = new Intent(getApplicationContext(), TimelineActivity.class);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("APP_LABEL", appLabel);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view,
                                    int position, long id) {

        final ListViewImage3lineTextImageItem convertedView = (ListViewImage3lineTextImageItem)view;
        boolean result = true;
        // The synthetic all-packages row cannot be excluded. Returning false leaves the long press
        // unconsumed.
        if(convertedView.getKey().equals("com.zalnovia.timeline.allpackages")){
            result = false;
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(getString(R.string.exclude_title) + " " + convertedView.getSubKey());
            builder.setMessage(getString(R.string.exclude_package_desc));

            // Set up the buttons
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences sp = MainActivity.this.getSharedPreferences("ExcludingPackages", 0);
                    // The stored set is copied into a new HashSet because the set returned by
                    // SharedPreferences must not be modified. The empty default covers a first
                    // exclusion.
                    Set<String> sas = new HashSet<>(sp.getStringSet("ExcludingPackages", new HashSet<String>()));
                    String packageName = convertedView.getKey();
                    // A package that is already excluded causes no write, but its events below are
                    // still deleted.
                    if (!sas.contains(packageName)) {
                        sas.add(packageName);
                        Set<String> newSas = new HashSet<>();
                        newSas.addAll(sas);

                        SharedPreferences.Editor spE = sp.edit();
                        spE.putStringSet("ExcludingPackages", newSas);
                        spE.apply();
                    }

                    // Runs whether or not the set changed, and only after the user confirms.
                    // Cancel does nothing.
                    mGlobalValues.getTimelineDBOperations().deleteTimelineEventsByPackageName(packageName, null);

                }
            });
            builder.setNegativeButton(getString(android.R.string.cancel), null);

            Dialog dialog = builder.create();
            setShowingDialog(dialog);
            dialog.show();
        }

        return(result);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate, so mGlobalValues, the database callback and the
        // content view are already in place when the parent's onCreate runs.
        // mContentViewAlreadySet is set just before the layout is applied.
        mGlobalValues = GlobalValues.getInstance(this.getApplicationContext(), true);
        mGlobalValues.getTimelineDBOperations().setCallBack(this);

        mContentViewAlreadySet = true;
        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);

        mPurchaseManager = new PurchaseManager(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            // Context.getColor exists only from API 23. Older versions use Resources.getColor for
            // the same color resource.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                toolbar.setTitleTextColor(this.getColor(R.color.colorActionBarText));
            }else{
                toolbar.setTitleTextColor(this.getResources().getColor(R.color.colorActionBarText));
            }
            setSupportActionBar(toolbar);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer != null){
            // The toggle ties the drawer to the toolbar's navigation icon. syncState makes that
            // icon match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if(navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // The status bar color takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which
        // exists from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                window.setStatusBarColor(this.getColor(R.color.colorPrimary));
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
            }
        }

        MAIN_ACTIVITY_SHOWN = true;

        // Runs on every creation, so the access-rights check repeats each time the activity is
        // recreated.
        checkAndShowNotificationsAccessRightsDialog();
        doSomethingBecauseVersionIsChanged();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first. Only when the drawer is closed does it leave the
        // activity.
        if(drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored but nothing is inflated into it. Returning true still lets the menu
        // be displayed.
        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the two donation entries close the drawer here. The other entries start another
        // activity, which covers this screen.
        boolean doClose = false;
        if (id == R.id.nav_select_excluding_apps) {
            Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("SELECTION_MODE", "SelectAppsToExcludeFromRecording");
            intent.putExtra("DIALOG_MODE", "SHOW_WAITING_DIALOG");
            startActivity(intent);

        } else if (id == R.id.nav_blacklist) {
            Intent intent = new Intent(this, BlacklistActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_recording_options) {
            Intent intent = new Intent(this, RecordingOptionsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_speak_out) {
            Intent intent;
            PackageManager pm = getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            // Control then falls to a store-page intent for that package instead of its launch
            // intent.
            try {
                pm.getPackageInfo("com.zalnovia.byvoice3", PackageManager.GET_ACTIVITIES);
                intent = pm.getLaunchIntentForPackage("com.zalnovia.byvoice3");
            } catch (PackageManager.NameNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalnovia.byvoice3"));
            }

            startActivity(intent);

        } else if (id == R.id.nav_rate) {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalnovia.timeline"));
            startActivity(intent);

        }else if(id == R.id.nav_donate_candies) {
            // true selects the candies purchase and false selects coffee.
            doClose = true;
            mPurchaseManager.startPurchasing(true);
        }else if(id == R.id.nav_donate_coffee) {
            doClose = true;
            mPurchaseManager.startPurchasing(false);
        }

        if(doClose) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if(drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        return true;
    }

    @Override
    public void onDestroy(){
        // Unregisters the callback so database changes no longer post work to this destroyed
        // activity.
        mGlobalValues.getTimelineDBOperations().removeCallBack(this);
        super.onDestroy();
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
        // Only the dialog most recently passed to setShowingDialog is tracked. Any earlier dialog
        // is not dismissed here.
        if(mShowingDialog != null && mShowingDialog.isShowing()){
            mShowingDialog.dismiss();
        }
    }
    private Dialog mShowingDialog;
    @Override
    public void setShowingDialog(Dialog dialog){
        mShowingDialog = dialog;
    }
    private void checkAndShowNotificationsAccessRightsDialog(){
        // Utils returns the dialog it showed, or null. The same request code, 10003, is matched in
        // onActivityResult. On Lollipop and later the dialog is not tracked, so onPause leaves it
        // open.
        Dialog dialog = Utils.checkAndShowNotificationsAccessRightsDialog(MainActivity.this, 10003);
        if(dialog != null){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setShowingDialog(dialog);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the screen launched with request code 10003, the check runs again.
        // If a dialog is still shown, the result is not passed on to super.
        if(requestCode == 10003){
            Dialog dialog = Utils.checkAndShowNotificationsAccessRightsDialog(MainActivity.this, 10003);
            if(dialog != null){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    setShowingDialog(dialog);
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doSomethingBecauseVersionIsChanged(){
        Integer currentVersionCode = 12;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        Integer previousVersionCode = prefs.getInt("KeyPreviousVersionCode", 0);
        String previousVersionName = prefs.getString("KeyPreviousVersionName", "");

        if(previousVersionCode.equals(0) && previousVersionName.equals("")){
            // first installation.
        }

        prefsEditor.apply();
    }

    @Override
    protected ArrayAdapter<?> createArrayAdapter(){
        // The sentinel is inserted at index 0, so the "all notifications" row always comes first.
        // The row count is one more than the number of packages, for example 4 packages give 5
        // rows.
        ArrayList<String> packageNames = mGlobalValues.getTimelineDBOperations().getPackageNamesInTimeline();
        packageNames.add(0, "com.zalnovia.timeline.allpackages");
        mAdapter = new TimelineEventsCursorAdapter(this, mGlobalValues, packageNames);
        return(mAdapter);
    }

    @Override
    protected CursorAdapter createCursorAdapter(){
        // null, because this screen is backed only by the array adapter above.
        return(null);
    }

    @Override
    public void TimelineDBChanged(){
        final Activity activity = this;
        // The database may report a change from another thread, so the list is rebuilt on the UI
        // thread. A fresh adapter with a freshly queried package list replaces the old one instead
        // of updating it in place.
        runOnUiThread(new Runnable() {
            public void run() {
                ArrayList<String> packageNames = mGlobalValues.getTimelineDBOperations().getPackageNamesInTimeline();
                packageNames.add(0, "com.zalnovia.timeline.allpackages");
                mAdapter = new TimelineEventsCursorAdapter(activity, mGlobalValues, packageNames);

                mListView.setAdapter(mAdapter);
            }
        });

    }

    /**
     * ArrayAdapter's own list stays empty because the super constructor gets no items. The only
     * overrides are getCount and getView, and both read mItems.
     */
    private class TimelineEventsCursorAdapter extends ArrayAdapter<String>{
        private GlobalValues mGlobalValues;
        private Activity mActivity;
        private ArrayList<String> mItems;

        public TimelineEventsCursorAdapter(Context context,
                                              GlobalValues globalValues,
                                              ArrayList<String> items){
            super(context, R.layout.listview_image_3line_text_image_item);
            mGlobalValues = globalValues;
            mActivity = (Activity)context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as is. The detail line is hidden only once, when a new row
            // is inflated.
            ListViewImage3lineTextImageItem it2iView = (ListViewImage3lineTextImageItem)convertView;
            if(it2iView == null){
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                it2iView = (ListViewImage3lineTextImageItem)vi.inflate(R.layout.listview_image_3line_text_image_item, parent, false);
                it2iView.findViewById(R.id.detail).setVisibility(View.GONE);
            }

            String packageName = mItems.get(position);

            String appLabel = "";
            String count = "0";
            Long date = Long.valueOf("0");

            Cursor cursor = null;
            // Both branches make the same query. What differs is the column layout read below: the
            // all-packages summary has the count at column 1 and the time at column 2, while an
            // app summary has the label, count and time at columns 1, 2 and 3.
            if(packageName.equals("com.zalnovia.timeline.allpackages")){
                cursor = mGlobalValues.getTimelineDBOperations().getSummaryCursor(packageName);
            }else{
                cursor = mGlobalValues.getTimelineDBOperations().getSummaryCursor(packageName);
            }
            // With a null cursor nothing below runs, so a recycled row keeps its previous key and
            // texts. An empty cursor keeps the defaults, count "0" and time 0.
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    if(packageName.equals("com.zalnovia.timeline.allpackages")){
                        count = cursor.getString(1);
                        // Times are stored as strings of epoch milliseconds and parsed with
                        // Long.valueOf. A non-numeric value would throw NumberFormatException.
                        date = Long.valueOf(cursor.getString(2));
                    }else {
                        appLabel = cursor.getString(1);
                        count = cursor.getString(2);
                        date = Long.valueOf(cursor.getString(3));
                    }
                }
                cursor.close();
            }

            if(cursor != null){
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);

                String dateString = DateFormat.getDateTimeInstance().format(calendar.getTime());

                Drawable dr = null;
                // Converts 30 density-independent pixels to pixels, rounded to the nearest whole
                // number. For example, density 2.0 gives 30 × 2.0 + 0.5 = 60.5, which truncates to
                // 60.
                int dp50 = (int) (30.f * getResources().getDisplayMetrics().density + 0.5f);
                try{
                    PackageManager pm = getPackageManager();
                    // The sentinel and any uninstalled app throw NameNotFoundException here, which
                    // leaves dr null and hides the icon.
                    ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
                    dr = pm.getApplicationIcon(app);
                }catch(PackageManager.NameNotFoundException e){
                    dr = null;
                }
                if(dr != null) {
                    Bitmap bitmap = Utils.getBitmap(dr);
                    Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, dp50, dp50, true));
                    if(packageName.equals("com.zalnovia.timeline.allpackages")) {
                        ((View) it2iView.findViewById(R.id.first_image)).setVisibility(View.GONE);
                    }else{
                        ((View) it2iView.findViewById(R.id.first_image)).setVisibility(View.VISIBLE);
                        ImageView icon = (ImageView)it2iView.findViewById(R.id.first_image);
                        icon.setImageDrawable(d);
                    }
                }else{
                    ((View) it2iView.findViewById(R.id.first_image)).setVisibility(View.GONE);
                }

                // onItemClick and onItemLongClick read the key and sub key back from the row.
                it2iView.setKey(packageName);
                it2iView.setSubTitle(dateString);
                if(packageName.equals("com.zalnovia.timeline.allpackages")) {
                    it2iView.setSubKey(getString(R.string.all_notifications));
                    it2iView.setTitle(getString(R.string.all_notifications) + " (" + count + ")");
                }else{
                    it2iView.setSubKey(appLabel);
                    // The title joins the label and the count, for example "Mail (12)".
                    it2iView.setTitle(appLabel + " (" + count + ")");
                }
            }

            return it2iView;
        }
    }

    /**
     * Hides the donate entry in the drawer. notPurchasedYet shows it again. Both do nothing if the
     * view, menu or item is missing.
     */
    public void purchased(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if(navigationView != null) {
            Menu menu = navigationView.getMenu();
            if(menu != null){
                MenuItem item = menu.findItem(R.id.nav_donate);
                if(item != null){
                    item.setVisible(false);
                }
            }
        }
    }

    public void notPurchasedYet(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if(navigationView != null) {
            Menu menu = navigationView.getMenu();
            if(menu != null){
                MenuItem item = menu.findItem(R.id.nav_donate);
                if(item != null){
                    item.setVisible(true);
                }
            }
        }
    }
}

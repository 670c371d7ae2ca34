/*
 * Shows one app's saved notifications grouped by category as a paged list, and lets the user
 * delete that app's entries or run a database synchronization through background services.
 * onCreate reads the app label and package name from the launching intent and builds the action
 * bar, swipe-to-refresh, endless scroll listener and floating action menu. It then calls
 * loadNotificationList, which fetches a page of TimelineCategory rows on a worker thread and
 * merges them into mNotificationList on the UI thread. Default shared preferences carry state
 * between this screen and other components: purchase state, progress percentages, the CAN_OPERATE
 * gate, the label setting and the STOP_ flags. Deleting and synchronizing each register a
 * broadcast receiver, show a non-cancelable progress dialog and start a service, and the finish
 * broadcast reloads the list and dismisses the dialog.
 */
package com.zalnovia.timeline.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.GlobalValues;
import com.zalnovia.timeline.PurchaseManager;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.SynchronizingService;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.database.TimelineCategory;
import com.zalnovia.timeline.database.TimelineDBOperations;
import com.zalnovia.timeline.ui.EndlessRecyclerViewScrollListener;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Registered as the database-operations callback at the end of onCreate and removed first thing in
 * onDestroy; it also listens to default shared preferences over the same span.
 */
public class NotificationCategoryActivity extends AppCompatActivity
        implements TimelineDBOperations.TimelineDBOperationsCallBack, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Both are overwritten in onCreate by intent extras, so either can be null when the extra is
     * absent; mPackageName is the key for the database query, the delete service and the adapter.
     */
    private String mAppLabel = "";
    private String mPackageName = "";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TimelineCursorAdapter mListAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View mEmptyView;

    protected Dialog mShowingDialog;
    private ProgressBar mProgressBar;
    private AlertDialog mDeletingDialog;
    private AlertDialog mSynchronizingDialog;
    private FloatingActionsMenu mFloatingActionMenu;

    /**
     * Never changed here, so every non-empty load saves and restores the layout manager state
     * around the refresh, keeping the visible rows where they were.
     */
    private boolean mKeepListPosition = true;

    /**
     * True from deleteTimelineEvents until the DELETE_FINISHED broadcast arrives; while set, back
     * and home navigation are ignored, and onDestroy writes STOP_DELETING.
     */
    private boolean mDeleting;
    private boolean mSynchronizing;
    private EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;

    /**
     * Backing list for the adapter and also the lock shared by the load merge, onBindViewHolder
     * and getItemCount; in the shown code it is only mutated on the UI thread.
     */
    private final ArrayList<TimelineCategory> mNotificationList = new ArrayList<>();
    private BroadcastReceiver mDeletingBroadcastReceiver;
    private BroadcastReceiver mSynchronizingBroadcastReceiver;
    /**
     * Set when a load is refused because CAN_OPERATE is false; the preference listener clears it
     * and retries the load once CAN_OPERATE turns true.
     */
    private boolean mWaitingForCanOperate;
    private SharedPreferences mPrefs;
    private GlobalValues mGlobalValues;
    private PurchaseManager mPurchaseManager;

    /**
     * One-based page number for getTimelineCategories, written on the worker thread: the first
     * load asks for page 1, two scroll-triggered loads then ask for 2 and 3, and a swipe refresh
     * goes back to 1.
     */
    private int eventPage = 1;

    /**
     * True only while a row tap or a search has sent the user to SavedNotificationsActivity;
     * onResume clears it, so database changes reload this list only while that other screen is in
     * front.
     */
    private boolean mRefreshList = false;
    private boolean mPurchased = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate, so preference changes can arrive as soon as the activity
        // starts; the listener stays registered until onDestroy.
        mGlobalValues = GlobalValues.getInstance(getApplicationContext(), true);
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        mPurchaseManager = new PurchaseManager(NotificationCategoryActivity.this);
        // Seeded from PURCHASED here and kept current by onSharedPreferenceChanged afterwards.
        mPurchased = getSharedPreferences().getBoolean("PURCHASED", false);

        Intent intent = getIntent();
        mAppLabel = intent.getStringExtra("APP_LABEL");
        mPackageName = intent.getStringExtra("PACKAGE_NAME");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_category);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar_title);
        }

        // API 23 and above use Context.getColor, API 21 and 22 use the deprecated
        // Resources.getColor, and older versions leave the status bar untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(getColor(R.color.colorPrimary));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // A pull starts a fresh non-append load and hides the spinner at once, because the load
        // continues on its own thread and does not report back to the layout.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadNotificationList(false);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        mRecyclerView = (RecyclerView) findViewById(R.id.list_container);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each scroll-triggered callback appends the next page; the page and count arguments are
        // ignored because the activity tracks eventPage itself.
        mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNotificationList(true);
            }

            @Override
            public int getFooterViewType(int defaultNoFooterViewType) {
                return -1;
            }
        } ;
        mRecyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);

        mFloatingActionMenu = (FloatingActionsMenu) findViewById(R.id.floating_action_menu);
        // Asks for confirmation before deleting; the dialog is recorded through setShowingDialog
        // so onDestroy can dismiss it if it is still open.
        findViewById(R.id.floating_action_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationCategoryActivity.this);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteTimelineEvents();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                Dialog dialog = builder.create();
                setShowingDialog(dialog);
                dialog.show();
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        findViewById(R.id.floating_action_move_to_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offset 0 puts the first row flush with the top of the list; the menu is then
                // collapsed so it does not cover the rows.
                mLayoutManager.scrollToPositionWithOffset(0, 0);
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        // Consumes the touch only when it collapses an expanded menu; otherwise it returns false
        // so the touch passes through to the views underneath.
        findViewById(R.id.floating_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                    result = true;
                }
                return result;
            }
        });

        mEmptyView = findViewById(R.id.empty_view);
        Glide.with(this).
                load(getResources().getDrawable(R.mipmap.ic_empty_box)).
                into((ImageView) mEmptyView.findViewById(R.id.empty_box));

        // Must run after mFloatingActionMenu is assigned, because it reads the button labels from
        // that menu.
        changeFloatingActionMenuLabelVisibility();

        // The first load also creates and attaches the adapter through refreshList; only
        // afterwards is this activity registered for database-change callbacks.
        loadNotificationList(false);
        TimelineApplication.getTimelineDbOperations(getApplicationContext()).setCallBack(this);

        setTitle(mAppLabel);
        // The icon lookup needs a non-empty package name; with a missing extra the title keeps
        // whatever image the layout provides.
        if(mPackageName != null && !mPackageName.isEmpty()) {
            setTitleImage(mPackageName);
        }
    }

    private void setTitle(String title) {
        TextView actionBarTitle = (TextView) findViewById(R.id.title_text);
        actionBarTitle.setText(title);
    }

    /**
     * Resolves the installed app's icon. Any failure, such as a package that is not installed,
     * leaves dr null, and so does the literal pseudo-package checked below, which skips the lookup
     * entirely. Either way the launcher icon is shown instead.
     */
    private void setTitleImage(String packageName) {
        Drawable dr = null;
        if(!packageName.equals("_com.zalnovia.timeline.allpackages")) {
            try {
                PackageManager pm = getPackageManager();
                ApplicationInfo app = getPackageManager().getApplicationInfo(packageName, 0);
                dr = pm.getApplicationIcon(app);
            } catch (Exception e) {
            }
        }

        if(dr == null) dr = getResources().getDrawable(R.mipmap.ic_launcher);
        ImageView appIcon = (ImageView) findViewById(R.id.title_image);
        appIcon.setImageDrawable(dr);
    }

    /**
     * Lazily caches the default preferences, because onCreate needs them before super.onCreate and
     * before any view exists.
     */
    private SharedPreferences getSharedPreferences() {
        if(mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        return mPrefs;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        if(s.equals("PURCHASED")) {
            boolean purchased = sharedPreferences.getBoolean("PURCHASED", false);
            if(purchased) {
                didPurchased();
            } else {
                didNotPurchased();
            }
        } else if(s.equals("DELETING_PERCENTAGE")) {
            if(mProgressBar != null) mProgressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
        } else if(s.equals("SYNCHRONIZING_PERCENTAGE")) {
            if(mProgressBar != null) mProgressBar.setProgress(getSharedPreferences().getInt("SYNCHRONIZING_PERCENTAGE", 0));
        } else if(s.equals("CAN_OPERATE")) {
            // CAN_OPERATE defaults to true, and a retry happens only if an earlier load was
            // refused while it was false.
            if(getSharedPreferences().getBoolean("CAN_OPERATE", true) && mWaitingForCanOperate) {
                mWaitingForCanOperate = false;
                loadNotificationList(false);
            }
        } else if(s.equals("KeyShowFloatingActionButtonText")) {
            changeFloatingActionMenuLabelVisibility();
        }
    }

    private void didPurchased() {
        mPurchased = true;
    }

    private void didNotPurchased() {
        mPurchased = false;
    }

    /**
     * Each floating button's label TextView is read from its R.id.fab_label tag. When the setting
     * is false, both the remove label and the move-to-top label are hidden. When it is true or
     * unset, both are shown.
     */
    private void changeFloatingActionMenuLabelVisibility() {
        if (!getSharedPreferences().getBoolean("KeyShowFloatingActionButtonText", true)) {
            FloatingActionButton btn = (FloatingActionButton)mFloatingActionMenu.findViewById(R.id.floating_action_remove);
            TextView text = ((TextView) btn.getTag(R.id.fab_label));
            text.setVisibility(View.GONE);

            FloatingActionButton moveToTopBtn = (FloatingActionButton)mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top);
            TextView moveToTopText = ((TextView) moveToTopBtn.getTag(R.id.fab_label));
            moveToTopText.setVisibility(View.GONE);
        } else {
            FloatingActionButton btn = (FloatingActionButton)mFloatingActionMenu.findViewById(R.id.floating_action_remove);
            TextView text = ((TextView) btn.getTag(R.id.fab_label));
            text.setVisibility(View.VISIBLE);

            FloatingActionButton moveToTopBtn = (FloatingActionButton)mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top);
            TextView moveToTopText = ((TextView) moveToTopBtn.getTag(R.id.fab_label));
            moveToTopText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 10011 are offered to mPurchaseManager; if it declines
        // them, or the code differs, the superclass handles the result.
        if (requestCode == 10011) {
            if (!mPurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("LiveNotifications", "onActivityResult handled by IABUtil.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The confirm button recreates the purchase manager if it is missing before starting the
     * purchase flow; the dialog is tracked for dismissal in onDestroy.
     */
    public void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.purchase));
        builder.setMessage(getString(R.string.purchase_confirmation));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mPurchaseManager == null) {
                    mPurchaseManager = new PurchaseManager(NotificationCategoryActivity.this);
                }
                mPurchaseManager.startPurchasing();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        Dialog dialog = builder.create();
        setShowingDialog(dialog);
        dialog.show();
    }

    /**
     * Writes PURCHASED instead of touching mPurchased directly; the preference listener then
     * updates the field through didPurchased or didNotPurchased, and notPurchasedYet works the
     * same way with false.
     */
    public void purchased() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("PURCHASED", true);
        editor.apply();
    }

    public void notPurchasedYet() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("PURCHASED", false);
        editor.apply();
    }

    /**
     * Both RecyclerItemTouchHelper callbacks do nothing in this activity, so moving or swiping a
     * row has no effect on the data.
     */
    @Override
    public void onMoved(int fromPosition, int toPosition) {
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
    }

    /**
     * While a delete runs, back presses are ignored. Otherwise the first press collapses an
     * expanded menu and a later press finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!mDeleting) {
            if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                mFloatingActionMenu.collapse();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home press is reported as handled even when a running delete stops the
                // activity from finishing.
                if (!mDeleting) finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void showDataSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.synchronize_database_title));
        builder.setMessage(getString(R.string.synchronize_database_desc));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                synchronizeDatabase();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), null);

        Dialog dialog = builder.create();
        setShowingDialog(dialog);
        dialog.show();
    }

    /**
     * STOP_SYNCHRONIZING is cleared before the service starts so a flag left over from an earlier
     * cancel does not carry into this run. The receiver is registered before startService so the
     * SYNCHRONIZING_FINISHED broadcast cannot arrive unheard.
     */
    private void synchronizeDatabase() {
        mSynchronizing = true;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_SYNCHRONIZING", false);
        editor.apply();

        mSynchronizingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads, then dismisses the dialog (which also unregisters this receiver). The
                // two flags written here stop onResume from offering the sync again.
                loadNotificationList(false);
                dismissSynchronizingProgressDialog();
                mDeleting = false;

                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putBoolean("PREV_DATA_SYNCED", true);
                editor.putBoolean("NEED_PREV_DATA_SYNC", false);
                editor.apply();
            }
        };
        registerReceiver(mSynchronizingBroadcastReceiver, new IntentFilter("SYNCHRONIZING_FINISHED"));
        showSynchronizingProgressDialog();

        Intent serviceIntent = new Intent(this, SynchronizingService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onResume() {
        // Cleared on every return to this screen, so database changes reload the list only while
        // SavedNotificationsActivity is in front.
        mRefreshList = false;
        if (!mDeleting) {
        }

        SharedPreferences prefs = getSharedPreferences();
        // The sync offer appears only when the data is not yet synced and a sync is marked as
        // needed; both flags default so that no dialog appears on a fresh install.
        if (!prefs.getBoolean("PREV_DATA_SYNCED", false) &&
                prefs.getBoolean("NEED_PREV_DATA_SYNC", false)) {
            showDataSyncDialog();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unhooking the callback and listener first keeps late database or preference events from
        // touching views of a destroyed activity.
        TimelineApplication.getTimelineDbOperations(getApplicationContext()).removeCallBack(this);
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // These calls also unregister any still-registered receivers; if a delete is still
        // running, STOP_DELETING is then written, the same flag deleteTimelineEvents clears before
        // starting.
        dismissDeletingProgressDialog();
        dismissSynchronizingProgressDialog();
        if (mDeleting) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();
        }

        if (mShowingDialog != null && mShowingDialog.isShowing()) {
            mShowingDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Keeps the screen on for the duration and builds a non-cancelable dialog. mProgressBar points
     * at its bar so DELETING_PERCENTAGE changes move it. If no inflater is returned, the screen
     * flag is still set but no dialog appears.
     */
    private void showDeleteProgressDialog() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View progressView = layoutInflater.inflate(R.layout.dialog_progress_bar, null, false);
            mProgressBar = (ProgressBar) progressView.findViewById(R.id.progress);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this).setTitle(R.string.please_wait).
                            setCancelable(false).
                            setView(progressView);
            mDeletingDialog = builder.create();
            mDeletingDialog.show();
        }
    }

    /**
     * Same as the delete dialog, plus the sync message text; it takes over mProgressBar, so
     * SYNCHRONIZING_PERCENTAGE updates land here.
     */
    private void showSynchronizingProgressDialog() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View progressView = layoutInflater.inflate(R.layout.dialog_progress_bar, null, false);
            TextView messageView = (TextView) progressView.findViewById(R.id.message);
            messageView.setText(R.string.data_sync_message);
            mProgressBar = (ProgressBar) progressView.findViewById(R.id.progress);
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this).setTitle(R.string.please_wait).
                            setCancelable(false).
                            setView(progressView);
            mSynchronizingDialog = builder.create();
            mSynchronizingDialog.show();
        }
    }

    /**
     * Detaches the progress bar and writes STOP_DELETING, but leaves the dialog and receiver in
     * place; they go away only through dismissDeletingProgressDialog.
     */
    private void cancelDeleteProgressDialog() {
        mProgressBar = null;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", true);
        editor.apply();
    }

    /**
     * Nulling the receiver and dialog after use makes repeat calls harmless; onDestroy calls this
     * even after the finish broadcast has already done so.
     */
    private void dismissDeletingProgressDialog() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mDeletingBroadcastReceiver != null) {
            unregisterReceiver(mDeletingBroadcastReceiver);
            mDeletingBroadcastReceiver = null;
        }

        if (mDeletingDialog != null) {
            mProgressBar = null;
            mDeletingDialog.dismiss();
            mDeletingDialog = null;
        }
    }

    private void cancelSynchronizingProgressDialog() {
        mProgressBar = null;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_SYNCHRONIZING", true);
        editor.apply();
    }

    /**
     * Same pattern as the deleting version: receiver and dialog are released once, and later calls
     * only clear the keep-screen-on flag.
     */
    private void dismissSynchronizingProgressDialog() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mSynchronizingBroadcastReceiver != null) {
            unregisterReceiver(mSynchronizingBroadcastReceiver);
            mSynchronizingBroadcastReceiver = null;
        }

        if (mSynchronizingDialog != null) {
            mProgressBar = null;
            mSynchronizingDialog.dismiss();
            mSynchronizingDialog = null;
        }
    }

    /**
     * Follows the same order as synchronizeDatabase: clear STOP_DELETING, register for
     * DELETE_FINISHED, show progress, then start DeleteService with this screen's package name.
     */
    private void deleteTimelineEvents() {
        mDeleting = true;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", false);
        editor.apply();

        mDeletingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadNotificationList(false);
                dismissDeletingProgressDialog();
                mDeleting = false;
            }
        };
        registerReceiver(mDeletingBroadcastReceiver, new IntentFilter("DELETE_FINISHED"));
        showDeleteProgressDialog();

        Intent serviceIntent = new Intent(this, DeleteService.class);
        serviceIntent.putExtra("PACKAGE_NAME", mPackageName);
        startService(serviceIntent);
    }

    @Override
    public void timelineDBChanged() {
        // Reloading touches views, so the check and the load are posted to the UI thread; nothing
        // happens unless mRefreshList is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mRefreshList) loadNotificationList(false);
            }
        });
    }

    /**
     * Only the latest dialog is remembered; opening another replaces the reference, and onDestroy
     * dismisses just that one.
     */
    public void setShowingDialog(Dialog showingDialog) {
        mShowingDialog = showingDialog;
    }

    /**
     * Loads one page of categories, or only records the wait when CAN_OPERATE is false. With
     * append false, the list is replaced by page 1. With append true, the next page is added to
     * the end.
     */
    private void loadNotificationList(final boolean append) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs.getBoolean("CAN_OPERATE", true)) {
            // Before the fetch, the empty view reflects the current contents, and refreshList
            // makes sure an adapter is attached even on the very first call.
            if(mNotificationList.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }

            refreshList();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    // eventPage is chosen on the worker thread right before the query, so the page
                    // number and the data it returns come from the same step.
                    if(!append) eventPage = 1;
                    else eventPage++;

                    final ArrayList<TimelineCategory> newEvents =
                            TimelineApplication.getTimelineDbOperations(getApplicationContext()).getTimelineCategories(mPackageName, eventPage);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (mNotificationList) {
                                if (!append) {
                                    // Resetting the scroll listener together with clearing the
                                    // list lets its own paging start over, so scrolling after a
                                    // refresh requests page 2 again.
                                    mEndlessRecyclerViewScrollListener.reset();
                                    mNotificationList.clear();
                                }

                                setTitle(mAppLabel);

                                if (newEvents.size() > 0) {
                                    mNotificationList.addAll(newEvents);
                                    if (mKeepListPosition) {
                                        // Saving and restoring the layout state around
                                        // notifyDataSetChanged keeps the scroll position; for
                                        // example, with page 1 visible and page 2 appended, the
                                        // first visible row stays put.
                                        Parcelable recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                                        refreshList();
                                        mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                    } else {
                                        refreshList();
                                    }
                                } else {
                                    refreshList();
                                }
                                // The floating action menu is shown after every load, whatever
                                // the result.
                                mFloatingActionMenu.setVisibility(View.VISIBLE);

                                // Evaluated after the merge, so an empty first page shows the
                                // empty view while an empty appended page keeps the rows already
                                // there.
                                if (mNotificationList.size() > 0) {
                                    mEmptyView.setVisibility(View.GONE);
                                } else {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            });
            thread.start();
        } else {
            mWaitingForCanOperate = true;
        }
    }

    /**
     * The first call creates the adapter and attaches it. Later calls reattach it if needed and
     * post notifyDataSetChanged to the RecyclerView's queue, so it runs after the current UI work
     * rather than in the middle of it.
     */
    private void refreshList() {
        if (mListAdapter != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mListAdapter);
            }

            mRecyclerView.post(new Runnable() {
                public void run() {
                    mListAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mListAdapter = new TimelineCursorAdapter(this, mGlobalValues, mPackageName);
            mRecyclerView.setAdapter(mListAdapter);
        }
    }

    /**
     * mRefreshList is set before leaving so database changes made while results are shown reload
     * this list; a failed start is printed and otherwise ignored.
     */
    private void wordSearch(String searchWord) {
        mRefreshList = true;

        Intent intent = new Intent(this, SavedNotificationsActivity.class);
        intent.putExtra("APP_LABEL", mAppLabel);
        intent.putExtra("PACKAGE_NAME", mPackageName);
        intent.putExtra("SEARCH_WORD", searchWord);
        intent.putExtra("SEARCH_DATE", 0);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as wordSearch, but with an empty word and the given date as the search criteria.
     */
    private void dateSearch(long searchDate) {
        mRefreshList = true;

        Intent intent = new Intent(this, SavedNotificationsActivity.class);
        intent.putExtra("APP_LABEL", mAppLabel);
        intent.putExtra("PACKAGE_NAME", mPackageName);
        intent.putExtra("SEARCH_WORD", "");
        intent.putExtra("SEARCH_DATE", searchDate);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads rows straight from the outer mNotificationList under its lock; its mGlobalValues and
     * mPackageName fields shadow the activity's fields of the same names.
     */
    public class TimelineCursorAdapter extends RecyclerView.Adapter<TimelineCursorAdapter.RecyclerViewHolder> {
        Activity mActivity;
        GlobalValues mGlobalValues;
        String mPackageName;

        public TimelineCursorAdapter(Activity activity, GlobalValues globalValues, String packageName) {
            mActivity = activity;
            mGlobalValues = globalValues;
            mPackageName = packageName;
        }

        @Override
        public TimelineCursorAdapter.RecyclerViewHolder
        onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout's root is a NotificationCategoryItem, which onBindViewHolder relies
            // on when it casts holder.itemView.
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_category_item, parent, false);

            RecyclerViewHolder rcv = new RecyclerViewHolder(layoutView);
            return rcv;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // A position at or past the list size leaves the view with whatever it showed before,
            // instead of throwing.
            synchronized (mNotificationList) {
                if (mNotificationList.size() > position) {
                    TimelineCategory event = mNotificationList.get(position);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(event.getLastOccurredDate());

                    final String packageName = event.getPackageName();
                    final String category = event.getCategory();
                    final int count = event.getCount();
                    // The last-occurred time in milliseconds is shown with the default locale's
                    // date-time format.
                    final String dateString = DateFormat.getDateTimeInstance().format(calendar.getTime());
                    mActivity.getPackageManager().getLaunchIntentForPackage(packageName);

                    final NotificationCategoryItem itemView = (NotificationCategoryItem) holder.itemView;

                    final LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The long-press dialog is prefilled with the row's key, which is its
                    // category. A non-empty trimmed entry is added to the Blacklist string set in
                    // its own preferences file. The set from getStringSet is copied first because
                    // the framework's returned set must not be modified. For example, {"sale"}
                    // plus " promo " stores {"sale","promo"}, while entering "sale" writes
                    // nothing.
                    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mActivity.getString(R.string.add_a_word_to_blacklist));
                            if (layoutInflater != null) {
                                View addView = layoutInflater.inflate(R.layout.adding_blacklist_layout, null, false);
                                final EditText addingWordView = (EditText) addView.findViewById(R.id.adding_word);
                                addingWordView.setText(itemView.getKey());

                                builder.setView(addView);

                                builder.setView(addView);
                                builder.setPositiveButton(mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String addingWord = addingWordView.getText().toString().trim();
                                        if(!addingWord.isEmpty()) {
                                            SharedPreferences prefs = mActivity.getSharedPreferences("Blacklist", MODE_PRIVATE);
                                            Set<String> blacklist = new HashSet<String>(prefs.getStringSet("Blacklist", new HashSet<String>()));
                                            if (!blacklist.contains(addingWord)) {
                                                blacklist.add(addingWord);
                                                Set<String> newBlacklist = new HashSet<String>();
                                                newBlacklist.addAll(blacklist);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putStringSet("Blacklist", newBlacklist);
                                                editor.apply();
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(mActivity.getString(android.R.string.cancel), null);

                                Dialog dialog = builder.create();
                                ((NotificationCategoryActivity)mActivity).setShowingDialog(dialog);
                                dialog.show();
                            }
                            return true;
                        }
                    };
                    itemView.setOnLongClickListener(longClickListener);

                    // A tap opens the saved-notification list for this app, searching for the
                    // row's category with START_WITH true; setting mRefreshList lets database
                    // changes reload this list meanwhile.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRefreshList = true;
                            Intent intent = new Intent(mActivity, SavedNotificationsActivity.class);
                            intent.putExtra("PACKAGE_NAME", mPackageName);
                            intent.putExtra("APP_LABEL", mAppLabel);
                            // The key is read at click time rather than captured, so a recycled
                            // view always uses the category it was last bound to.
                            intent.putExtra("SEARCH_WORD", itemView.getKey());
                            intent.putExtra("START_WITH", true);
                            startActivity(intent);
                        }
                    });

                    // For category "Messages" with count 3 the title reads "Messages(3)"; the key
                    // is set last and is what both click handlers use.
                    itemView.setTitle(category + "(" + String.valueOf(count) + ")");
                    itemView.setSubTitle(dateString);
                    itemView.setKey(category);
                }
            }
        }

        /**
         * Scales by densityDpi over the 160 dpi baseline: 16 dp on a 480 dpi screen gives 16 × 3 =
         * 48 px.
         */
        private float convertDpToPixel(float dp) {
            Resources resources = mActivity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float px = dp * (metrics.densityDpi / 160f);
            return px;
        }

        @Override
        public int getItemCount() {
            // Uses the same lock as the merge in loadNotificationList, so the count is never read
            // while the list is being cleared or extended.
            synchronized (mNotificationList) {
                return mNotificationList.size();
            }
        }

        /**
         * Looks up the two stacked RelativeLayouts of a row once, when the holder is created,
         * instead of on every bind.
         */
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout viewBackground;
            public RelativeLayout viewForeground;

            RecyclerViewHolder(View itemView) {
                super(itemView);
                viewBackground = (RelativeLayout) itemView.findViewById(R.id.view_background);
                viewForeground = (RelativeLayout) itemView.findViewById(R.id.view_foreground);
            }
        }
    }
}

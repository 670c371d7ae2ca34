/*
 * Lists the notification categories recorded for one package, or for all packages, newest first,
 * with search, pull-to-refresh, endless paging, bulk removal and a banner ad. Every load goes
 * through loadNotifications, which starts a LoadNotificationsTask on a new thread. Its
 * LoadResultRunnable merges rows into the shared notifications list and calls setupAdapter, and
 * NotificationAdapter binds rows from that same list. Page bounds come from the page field: reload
 * and store changes start from page 0, and the endless scroll listener adds one page at a time.
 * Deletion and synchronization progress arrives through shared preference keys.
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
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.database.TimelineCategory;
import com.zalnovia.timeline.ui.EndlessRecyclerViewScrollListener;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.sql.AppUtils;
import app.timeline.TimelineStore;
import callback.DeleteFinishedReceiver;
import timeline.handlers.DataSyncDialogListener;
import timeline.handlers.NotificationTypeYSetter;
import timeline.handlers.NotificationTypeYUpdater;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationTypeActivity extends AppCompatActivity implements TimelineStore.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Zero shared by this screen and its runnables as the first page index and as the empty-list
     * threshold.
     */
    public static final int DEFAULT_ZERO = 0;
    public BroadcastReceiver deleteReceiver;
    public BroadcastReceiver synchronizeReceiver;
    public ProgressBar progressBar;
    public AlertDialog deleteDialog;
    public AlertDialog synchronizeDialog;
    /**
     * Set when a removal is confirmed; while it is true, back and home are ignored and onDestroy
     * writes STOP_DELETING.
     */
    public boolean isDeleting;
    /**
     * Holds the last confirmation dialog, for removal or for the sync prompt; onResume shows no
     * new prompt while it is showing, and onDestroy dismisses it.
     */
    public Dialog dialog;
    public SharedPreferences preferences;
    public TimelineStore database;
    public Toolbar toolbar;
    public View appBarContainer;
    public EditText searchEditText;
    public View emptyView;
    public View loadingView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public NotificationAdapter adapter;
    public LinearLayoutManager layoutManager;
    public FloatingActionsMenu floatingActionsMenu;
    public EndlessRecyclerViewScrollListener endlessScrollListener;
    public View adContainer;
    /**
     * After applyTheme runs, this holds only the night-mode bits, which is the masked value
     * onConfigurationChanged compares against.
     */
    public int uiMode;
    public AdView adView = null;
    /**
     * LoadNotificationsTask reads this off the UI thread; when it is empty, no event-id filter is
     * applied.
     */
    public String searchWord = "";
    public String appLabel = "";
    public String packageName = "";
    /**
     * When true, LoadResultRunnable keeps the scroll position across refreshes that add rows.
     */
    public boolean restoreScroll = true;
    /**
     * ScrollCheckRunnable reads this before it shows the app bar again.
     */
    public boolean hasMorePages = true;
    /**
     * Updated on every global layout; the layout manager reports -1 (no position) when there are
     * no rows.
     */
    public int firstVisibleItem = 0;
    /**
     * Backing list of the adapter; both the adapter and LoadResultRunnable synchronize on this
     * list when they use it.
     */
    public final ArrayList<TimelineCategory> notifications = new ArrayList<>();
    /**
     * End page bound of what has been loaded so far; reload sets it to 1 and the endless listener
     * raises it by one per request.
     */
    public int page = 1;
    /**
     * True while the list is dragging or settling; onChanged starts no load during that time.
     */
    public boolean isScrolling = false;
    /**
     * Set when loadNotifications refuses to run; a later change of CAN_OPERATE to true turns it
     * into a single reload.
     */
    public boolean pendingReload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The store and intent extras are read before super.onCreate. The preference listener is
        // registered first, so progress keys written during this screen's life reach
        // onSharedPreferenceChanged.
        database = TimelineApplication.getTimelineStore(getApplicationContext());
        getPreferences().registerOnSharedPreferenceChangeListener(this);
        Intent intent = getIntent();
        appLabel = intent.getStringExtra("APP_LABEL");
        packageName = intent.getStringExtra("PACKAGE_NAME");

        super.onCreate(savedInstanceState);

        // uiMode first takes the full configuration value, then applyTheme replaces it with the
        // night bits; the theme has to be set before setContentView so the inflated views use it.
        Configuration configuration = getResources().getConfiguration();
        uiMode = configuration.uiMode;
        applyTheme(configuration);

        setContentView(R.layout.activity_notification_types);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar serves as the action bar, with the default title hidden and replaced by
            // the action_bar_title layout, whose title_text is filled from appLabel.
            getDelegate().setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setElevation(0.0f);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayShowCustomEnabled(true);
                ab.setCustomView(R.layout.action_bar_title);
            }
        }

        appBarContainer = findViewById(R.id.app_bar_container);

        searchEditText = findViewById(R.id.search_edit_text);
        // Only the keyboard's search action triggers a search; the typed text becomes the filter
        // and the list reloads from page 0.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchWord = v.getText().toString();
                    reload();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        View deleteSearchWordButton = findViewById(R.id.delete_search_word_button);
        // Clears both the field and the filter, then reloads the unfiltered list.
        deleteSearchWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                searchWord = "";
                reload();
                hideKeyboard();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The pull-to-refresh spinner starts 90 dp and ends 130 dp from the top, converted with
        // AppUtils.dpToPx.
        swipeRefreshLayout.setProgressViewOffset(true, AppUtils.dpToPx(90), AppUtils.dpToPx(130));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        recyclerView = findViewById(R.id.list_container);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Moves the app bar container with the scroll: scrolling down slides it up by dy until the
        // toolbar is fully hidden, and scrolling up slides it back down to 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Stored per listener instance: scrollDirection is the direction that currently moves
            // the app bar (0 while idle), and previousDirection is the sign of the last scroll
            // event.
            public int scrollDirection = 0;
            public int previousDirection = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrollDirection = 0;
                    previousDirection = 0;
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    // Once a direction has taken over, a reversal needs two events in a row. The
                    // first opposite event only updates previousDirection, and the second one
                    // passes through that check.
                    if (scrollDirection == 0 || scrollDirection == +1 || previousDirection == +1) {
                        scrollDirection = +1;

                        hideKeyboard();

                        float currentY = appBarContainer.getY();
                        float newPosition;
                        // Worked example: with a toolbar height of 150, Y at -100 and dy 80, the
                        // new Y would be -180, so it is clamped to -150.
                        float maxTop = -toolbar.getHeight();
                        if (currentY > maxTop) {
                            newPosition = currentY - dy;
                            if (newPosition < maxTop) {
                                newPosition = maxTop;
                            }

                            NotificationTypeYSetter runnable = new NotificationTypeYSetter(NotificationTypeActivity.this, newPosition);
                            // The new Y is posted with zero delay rather than applied inside the
                            // scroll callback.
                            new Handler().postDelayed(runnable, 0);
                        }
                    }

                    previousDirection = 1;
                } else if (dy < 0) {
                    if (scrollDirection == 0 || scrollDirection == -1 || previousDirection == -1) {
                        scrollDirection = -1;

                        hideKeyboard();

                        float currentY = appBarContainer.getY();
                        float newPosition;
                        // Mirror of the downward case: with Y at -40 and dy -60, the new Y would
                        // be 20, so it is clamped to 0.
                        float maxTop = 0;
                        if (currentY < maxTop) {
                            newPosition = currentY - dy;
                            if (newPosition > maxTop) {
                                newPosition = maxTop;
                            }

                            NotificationTypeYUpdater runnable = new NotificationTypeYUpdater(NotificationTypeActivity.this, newPosition);
                            new Handler().postDelayed(runnable, 0);
                        }
                    }

                    previousDirection = -1;
                }
            }
        });

        endlessScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int totalItemCount, int firstVisibleItem) {
                // The argument is read before the increment: with page 1 this calls
                // loadNotifications(1, 2) and leaves page at 2, fetching rows 30 to 59.
                loadNotifications(page, ++page);
            }

            @Override
            public int getFooterViewType(int position) {
                // -1 is returned for every position.
                return -1;
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);

        //! Scroll offset Check
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keeps firstVisibleItem current after every layout pass, for ScrollCheckRunnable.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            }
        });

        floatingActionsMenu = findViewById(R.id.floating_action_menu);
        // Asks for confirmation, then removes all entries of this package through DeleteService
        // while a progress dialog is showing.
        findViewById(R.id.floating_action_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationTypeActivity.this);

                String title = getString(R.string.remove_title);
                builder.setTitle(title);
                String message = getString(R.string.remove_entries_desc);
                builder.setMessage(message);
                builder.setPositiveButton(NotificationTypeActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // STOP_DELETING is cleared first, so the new run does not see a stop
                        // request left over from an earlier one.
                        isDeleting = true;

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putBoolean("STOP_DELETING", false);
                        editor.apply();

                        // The receiver listens for the local "DELETE_FINISHED" broadcast;
                        // dismissDeleteDialog unregisters it.
                        deleteReceiver = new DeleteFinishedReceiver(NotificationTypeActivity.this);
                        LocalBroadcastManager.getInstance(NotificationTypeActivity.this).registerReceiver(deleteReceiver, new IntentFilter("DELETE_FINISHED"));

                        // The screen is kept on for the length of the removal; both dismiss
                        // methods clear this flag.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            // The dialog can't be cancelled, and its bar is the progressBar field
                            // that DELETING_PERCENTAGE updates move forward.
                            View view = inflater.inflate(R.layout.dialog_progress_bar, null, false);
                            progressBar = view.findViewById(R.id.progress);
                            AlertDialog.Builder progressBuilder = new AlertDialog.Builder(NotificationTypeActivity.this);
                            progressBuilder.setTitle(R.string.please_wait);
                            progressBuilder.setCancelable(false);
                            progressBuilder.setView(view);
                            deleteDialog = progressBuilder.create();

                            deleteDialog.show();
                        }

                        Intent intent = new Intent(NotificationTypeActivity.this, DeleteService.class);
                        // The service receives the package being shown, which for the all-packages
                        // view is the special "_com.zalnovia.timeline.allpackages" name.
                        intent.putExtra("PACKAGE_NAME", packageName);
                        startService(intent);
                    }
                });
                builder.setNegativeButton(NotificationTypeActivity.this.getString(android.R.string.cancel), null);
                // This is stored in dialog, so onResume shows no sync prompt over it while it is
                // showing.
                dialog = builder.create();
                dialog.show();

                if (floatingActionsMenu != null && floatingActionsMenu.isExpanded()) {
                    floatingActionsMenu.collapse();
                }
            }
        });
        findViewById(R.id.floating_action_move_to_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first row without animation and brings the app bar back.
                recyclerView.scrollToPosition(DEFAULT_ZERO);

                if (floatingActionsMenu != null && floatingActionsMenu.isExpanded()) {
                    floatingActionsMenu.collapse();
                }

                showAppBar();
            }
        });
        findViewById(R.id.floating_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the background is consumed only when it collapses the menu; otherwise
                // it passes through.
                if (floatingActionsMenu != null && floatingActionsMenu.isExpanded()) {
                    floatingActionsMenu.collapse();
                    return true;
                }

                return false;
            }
        });

        emptyView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.tab_loading_view);
        // Glide loads the empty-state picture into the empty view.
        Glide
                .with(this)
                .load(R.mipmap.ic_empty_box)
                .into((ImageView) emptyView.findViewById(R.id.empty_box));

        // This has to come after floatingActionsMenu is assigned, because the labels are found
        // through it.
        updateFloatingButtonLabels();

        // The first load runs only after emptyView and loadingView are set; before that,
        // loadNotifications would only set pendingReload.
        reload();

        // The store then calls onChanged when its data changes; onDestroy removes the listener.
        TimelineApplication.getTimelineStore(getApplicationContext()).addListener(this);

        TextView title_text = findViewById(R.id.title_text);
        title_text.setText(appLabel);

        if (packageName != null && !packageName.isEmpty()) {
            Drawable icon = null;
            // The all-packages entry skips the lookup, and a package that can't be resolved is
            // ignored, so both cases fall back to the launcher icon.
            if (!packageName.equals("_com.zalnovia.timeline.allpackages")) {
                try {
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packageName, 0);
                    icon = getPackageManager().getApplicationIcon(appInfo);
                } catch (Exception e) {
                }
            }

            if (icon == null) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.mipmap.ic_launcher);
            } else {
                ((ImageView) findViewById(R.id.title_image)).setImageDrawable(icon);
            }
        }

        adContainer = findViewById(R.id.ad_container);
        adView = AppUtils.createBannerAd(this);
        FrameLayout adViewFrame = findViewById(R.id.ad_view_frame);
        adViewFrame.addView(adView);

        // The ad request is posted 300 ms later and only when there is no unlock purchase; the ad
        // view is added either way, and updateAdVisibility decides whether it is seen.
        if (!AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            };

            new Handler().postDelayed(runnable, 300);
        }

        ((TimelineApplication) getApplication()).getBillingLifecycle().purchases.observe(this, purchasesObserver);
        // The purchase observer registered just above is removed in onDestroy; this call sets the
        // ad visibility once for the current state.
        updateAdVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change in night mode restarts the screen. For example, a stored 0x20 (night)
        // against a new 0x10 (day) starts a fresh copy with the same extras and finishes this one,
        // so the new theme is applied in onCreate.
        if (uiMode != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            applyTheme(newConfig);

            Intent intent = new Intent(NotificationTypeActivity.this, getClass()).putExtras(getIntent());
            startActivity(intent);

            finish();
        }
    }

    /**
     * Stores the masked night bits and picks the night or day theme; an undefined mode leaves the
     * current theme as it is.
     */
    public final void applyTheme(Configuration configuration) {
        int nightModeFlags = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        uiMode = nightModeFlags;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme_NoActionBar);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme_NoActionBar);
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }
    }

    /**
     * Any change to the purchases list updates the ad visibility and reloads the list from page 0.
     */
    public final Observer<List<Purchase>> purchasesObserver = new Observer<List<Purchase>>() {
        @Override
        public void onChanged(List<Purchase> purchases) {
            updateAdVisibility();
            reload();
        }
    };

    /**
     * The ad container is hidden when there is an unlock purchase and shown otherwise.
     */
    public final void updateAdVisibility() {
        if (AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        adContainer.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is consumed but does nothing while a removal is running, just as back does.
        if (id == android.R.id.home) {
            if (!isDeleting) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a removal runs, back does nothing; otherwise it first collapses an expanded menu
        // and only finishes the screen when the menu is closed.
        if (!isDeleting) {
            if (floatingActionsMenu != null && floatingActionsMenu.isExpanded()) {
                floatingActionsMenu.collapse();
            } else {
                finish();
            }
        }
    }

    /**
     * Works on partial state: each part is released only when it exists and is then set to null,
     * so a second call does nothing more.
     */
    public final void dismissDeleteDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (deleteReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
            deleteReceiver = null;
        }

        if (deleteDialog != null) {
            // progressBar is shared with the synchronize dialog, so it is cleared whenever either
            // dialog is closed.
            progressBar = null;

            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Same teardown as dismissDeleteDialog, for the synchronize receiver and dialog.
     */
    public final void dismissSynchronizeDialog() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (synchronizeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronizeReceiver);
            synchronizeReceiver = null;
        }

        if (synchronizeDialog != null) {
            progressBar = null;

            synchronizeDialog.dismiss();
            synchronizeDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        ((TimelineApplication) getApplication()).getBillingLifecycle().purchases.removeObserver(purchasesObserver);

        TimelineApplication.getTimelineStore(getApplicationContext()).removeListener(this);

        getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        dismissDeleteDialog();
        dismissSynchronizeDialog();
        // A removal still running when the screen goes away is asked to stop through the
        // STOP_DELETING preference.
        if (isDeleting) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused and resumed only when no unlock purchase exists, which is the same
        // condition under which it was loaded.
        if (adView != null && !AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        SharedPreferences preferences = getPreferences();
        boolean prevDataSynced = preferences.getBoolean("PREV_DATA_SYNCED", false);
        // Asks again on every resume until PREV_DATA_SYNCED is true or NEED_PREV_DATA_SYNC is
        // false, unless a dialog is still showing.
        if (!prevDataSynced && preferences.getBoolean("NEED_PREV_DATA_SYNC", false) && (dialog == null || !dialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.synchronize_database_title);
            builder.setTitle(title);
            String message = getString(R.string.synchronize_database_desc);
            builder.setMessage(message);
            builder.setPositiveButton(NotificationTypeActivity.this.getString(android.R.string.ok), new DataSyncDialogListener(this));
            builder.setNegativeButton(getString(android.R.string.cancel), null);
            dialog = builder.create();
            dialog.show();
        }

        if (adView != null && !AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            adView.resume();
        }

        // The loading and empty views are placed 10 dp below the toolbar's current height; their
        // other margins are kept.
        if (loadingView != null) {
            RelativeLayout.LayoutParams loadingLayoutParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
            int loadingLayoutLeft = loadingLayoutParams.leftMargin;
            int loadingLayoutTop = toolbar.getHeight() + AppUtils.dpToPx(10);
            loadingLayoutParams.setMargins(loadingLayoutLeft, loadingLayoutTop, loadingLayoutParams.rightMargin, loadingLayoutParams.bottomMargin);
        }
        if (emptyView != null) {
            RelativeLayout.LayoutParams emptyViewLayoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
            int emptyViewLayoutLeft = emptyViewLayoutParams.leftMargin;
            int emptyViewLayoutTop = toolbar.getHeight() + AppUtils.dpToPx(10);
            emptyViewLayoutParams.setMargins(emptyViewLayoutLeft, emptyViewLayoutTop, emptyViewLayoutParams.rightMargin, emptyViewLayoutParams.bottomMargin);
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    public void onItemMoved(RecyclerView.ViewHolder source, int fromPosition, int toPosition) {
    }

    public void onSwiped(int position, int direction) {
    }

    /**
     * Fetched on first use and cached, so onCreate can call it before any view exists.
     */
    public final SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }

        return preferences;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both progress keys update the same progressBar, the one belonging to whichever dialog is
        // open; other keys are ignored unless they are listed here.
        if (key.equals("DELETING_PERCENTAGE") && progressBar != null) {
            progressBar.setProgress(getPreferences().getInt("DELETING_PERCENTAGE", 0));
        } else if (key.equals("SYNCHRONIZING_PERCENTAGE") && progressBar != null) {
            progressBar.setProgress(getPreferences().getInt("SYNCHRONIZING_PERCENTAGE", 0));
        } else if (key.equals("CAN_OPERATE") && getPreferences().getBoolean("CAN_OPERATE", true) && pendingReload) {
            pendingReload = false;
            reload();
        } else if (key.equals("KeyShowFloatingActionButtonText")) {
            updateFloatingButtonLabels();
        }
    }

    /**
     * The FAB labels are TextViews stored as tags under R.id.fab_label; labels are shown unless
     * KeyShowFloatingActionButtonText is false.
     */
    public final void updateFloatingButtonLabels() {
        boolean shouldShowFABText = getPreferences().getBoolean("KeyShowFloatingActionButtonText", true);
        TextView fabRemoveText = (TextView) ((FloatingActionButton) floatingActionsMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label);
        TextView fabMoveToTop = (TextView) ((FloatingActionButton) floatingActionsMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label);
        if (!shouldShowFABText) {
            fabRemoveText.setVisibility(View.GONE);
            fabMoveToTop.setVisibility(View.GONE);
        } else {
            fabRemoveText.setVisibility(View.VISIBLE);
            fabMoveToTop.setVisibility(View.VISIBLE);
        }
    }

    public void showAppBar() {
        // The animation is started only when the app bar container is moved; it is posted to the
        // main thread and slides back to 0 over 300 ms.
        if (appBarContainer.getY() != 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    appBarContainer.animate().translationY(0).setDuration(300).start();
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(runnable, 0);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the keyboard attached to the search field's window and removes focus from the
            // field, so the cursor goes away as well.
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchEditText.clearFocus();
    }

    public final void updateEmptyState() {
        // Called when a load has ended: it stops the pull-to-refresh spinner, shows the empty view
        // only when the list has no rows, and always hides the loading view.
        swipeRefreshLayout.setRefreshing(false);
        if (notifications.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
    }

    public void executeNullFunction(View v) {
        // Intentionally empty.
    }

    /**
     * The first call creates the adapter, attaches it and updates the empty state. Later calls
     * make sure the adapter is attached and post a NotificationTypeRefreshTask to the recycler
     * view.
     */
    public static void setupAdapter(NotificationTypeActivity notificationTypeActivity) {
        if (notificationTypeActivity.adapter != null) {
            if (notificationTypeActivity.recyclerView.getAdapter() == null) {
                notificationTypeActivity.recyclerView.setAdapter(notificationTypeActivity.adapter);
            }

            notificationTypeActivity.recyclerView.post(new NotificationTypeRefreshTask(notificationTypeActivity));
        } else {
            NotificationAdapter adapter = notificationTypeActivity.new NotificationAdapter(notificationTypeActivity, notificationTypeActivity.database, notificationTypeActivity.packageName);
            notificationTypeActivity.adapter = adapter;
            notificationTypeActivity.recyclerView.setAdapter(adapter);
            notificationTypeActivity.updateEmptyState();
        }
    }

    public void reload() {
        // Sets the end bound back to 1 and resets the endless listener's own paging state, so the
        // next onLoadMore asks for page 1 again.
        page = 1;
        if (endlessScrollListener != null) {
            endlessScrollListener.reset();
        }
        loadNotifications(DEFAULT_ZERO, page);
    }

    @Override
    public void onChanged() {
        // The store can call this from any thread, so the work is moved to the UI thread; it
        // reloads pages 0 through page, keeping the rows already loaded.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A change that arrives during a scroll starts no load here.
                if (!isScrolling) {
                    loadNotifications(DEFAULT_ZERO, page);
                }
            }
        });
    }

    public void loadNotifications(int startPage, int endPage) {
        // Refuses to run while CAN_OPERATE is false or before the views exist, and only records
        // that a reload is owed.
        if (!getPreferences().getBoolean("CAN_OPERATE", true) || emptyView == null || loadingView == null) {
            pendingReload = true;

            return;
        }

        // The loading view is not shown during a pull-to-refresh, because the swipe spinner
        // already shows progress.
        if (!swipeRefreshLayout.isRefreshing()) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (notifications.size() > DEFAULT_ZERO) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Each call starts its own thread; overlapping loads wait for each other on the store lock
        // in LoadNotificationsTask.
        Thread loadThread = new Thread(new LoadNotificationsTask(this, startPage, endPage));
        loadThread.start();
    }

    /**
     * Binds rows straight from the outer activity's notifications list; the activity and
     * packageName are kept, and the store argument is not stored.
     */
    public class NotificationAdapter extends RecyclerView.Adapter {
        public NotificationTypeActivity activity;
        public String packageName;

        public NotificationAdapter(NotificationTypeActivity activity, TimelineStore db, String packageName) {
            this.activity = activity;
            this.packageName = packageName;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_type_item, parent, false);
            NotificationViewHolder vh = new NotificationViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
            // The size check skips binding when the list is shorter than the position; in that
            // case the row keeps its old content.
            synchronized (notifications) {
                if (notifications.size() > position) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                    RecyclerView.LayoutParams newLayoutParams =
                            new RecyclerView.LayoutParams(layoutParams.width, layoutParams.height);
                    // Only the first row gets a top margin equal to the app bar container's
                    // height; fresh layout params are set every time, so a recycled first row does
                    // not keep that margin at other positions.
                    if (0 == position) {
                        newLayoutParams.setMargins(0, appBarContainer.getHeight(), 0, 0);
                    } else {
                        newLayoutParams.setMargins(0, 0, 0, 0);
                    }
                    viewHolder.itemView.setLayoutParams(newLayoutParams);

                    TimelineCategory category = notifications.get(position);

                    Calendar calendar = Calendar.getInstance();
                    // The last-occurred time is used as epoch milliseconds and shown in the
                    // default locale's date-time format.
                    calendar.setTimeInMillis(category.getLastOccurredDate());

                    String eventId = category.getCategory();
                    String title = category.getEventDetail();
                    int count = category.getCount();

                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    String date = dateFormat.format(calendar.getTime());

                    if (title != null && !title.isEmpty()) {
                        if (eventId != null && !eventId.isEmpty()) {
                            // With an event id present, the text after the first ". + tab + tab +
                            // whitespace" separator is used, for example "Header.\t\t Body" gives
                            // "Body"; when that separator is missing, the event id is used
                            // instead.
                            String items[] = title.split("\\.\\t\\t\\s");
                            if (items.length > 1) {
                                title = items[1];
                            } else {
                                title = eventId;
                            }
                        } else {
                            // Without an event id, the first ". " segment is dropped: "App. Hello.
                            // World" becomes "Hello. World", while text with no ". " is kept as it
                            // is.
                            String items[] = title.split("\\.\\s");
                            if (items.length > 0) {
                                String firstItem = items[0];
                                if (items.length > 1) {
                                    title = title.substring(firstItem.length()).replaceAll("^\\.\\s", "");
                                } else {
                                    title = firstItem;
                                }
                            }
                        }

                        // Display text is cut to at most 50 characters.
                        if (title.length() > 50) {
                            title = title.substring(0, 50);
                        }
                    }

                    NotificationCategoryItem item = (NotificationCategoryItem) viewHolder.itemView;
                    TextView eventDetail = item.findViewById(R.id.event_detail);
                    eventDetail.setText(title);

                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    // New long-click and click listeners are created on every bind, so each one
                    // refers to the item currently bound.
                    AddBlacklistWordLongClickListener longClickListener = new AddBlacklistWordLongClickListener(this, inflater, item);

                    item.findViewById(R.id.view_foreground).setOnLongClickListener(longClickListener);
                    item.findViewById(R.id.view_foreground).setOnClickListener(new OpenSearchClickListener(this, item));

                    // The title shows the event id with its count, for example "alarm(3)".
                    item.setTitle(eventId + "(" + count + ")");
                    item.setSubTitle(date);

                    item.setKey(eventId);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Locks on the same list as onBindViewHolder and LoadResultRunnable.
            synchronized (notifications) {
                return notifications.size();
            }
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            public NotificationViewHolder(View view) {
                super(view);

                RelativeLayout viewBackground = (RelativeLayout) view.findViewById(R.id.view_background);
                RelativeLayout viewForeground = (RelativeLayout) view.findViewById(R.id.view_foreground);
            }
        }
    }
}

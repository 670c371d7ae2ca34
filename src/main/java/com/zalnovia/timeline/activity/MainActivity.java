/*
 * Main screen that shows a row of swipeable timeline tabs: an optional live tab, an all tab and
 * one tab per installed favorite app, plus a shared search box, a collapsible app bar, a
 * navigation drawer and a banner ad. Which fragment sits at which position depends on the
 * KeyShowLiveTab preference. The pager adapter, search, back handling and selection sync each
 * repeat that mapping, most of them under the appTabs lock. loadAppTabs rebuilds appTabs from the
 * stored favorite list and must run before getLastTabIndex or syncFragmentsToTab are used.
 * Purchase updates, preference changes and store changes lead to ad visibility updates, tab
 * rebuilds and background DataLoadTask runs. On resume, a chain of dialogs leads through
 * notification access, a device-protection notice and the storage permission to creating backup
 * folders.
 */
package com.zalnovia.timeline.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.PagerAdapter;

import app.sql.AppUtils;
import app.timeline.TimelineStore;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.billing.BillingClientLifecycle;
import com.zalnovia.timeline.ui.LockableViewPager;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import timeline.handlers.AppTabFragment;
import timeline.handlers.AllTabFragment;
import timeline.handlers.ChangeTabOrderDialogListener;
import timeline.handlers.DataLoadTask;
import timeline.handlers.InformDialogCheckListener;
import timeline.handlers.LiveTabFragment;
import timeline.handlers.OverlayPermissionListener;
import timeline.handlers.PermissionRequestListener;
import timeline.handlers.SelectTabRunnable;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, TimelineStore.Listener, AppUtils.Callback {

    /**
     * Tab position used when no LAST_TAB value is stored; it is the live tab when that tab is
     * shown, otherwise the all tab.
     */
    public static final int defaultTabIndex = 0;

    /**
     * Favorite tab fragments in tab order, placed after the live and all tabs; the list also
     * serves as the lock for code that maps tab positions to fragments.
     */
    public final ArrayList<AppTabFragment> appTabs = new ArrayList<>();
    /**
     * Favorite package list that appTabs was last built from; onResume compares it with the stored
     * list to decide whether to rebuild. Packages whose app lookup failed stay here but get no
     * tab.
     */
    public final ArrayList<String> packageNames = new ArrayList<>();
    public SharedPreferences preferences;
    /**
     * Current search word, handed to a tab's fragment by applySearchToTab and cleared on tab
     * change unless suppressTabReset is set.
     */
    public String searchQuery = "";
    public LockableViewPager viewPager;
    public TabLayout tabLayout;
    public LiveTabFragment liveTabFragment;
    public AllTabFragment allTabFragment;
    public TabPagerAdapter pagerAdapter;
    public EditText searchEditText;
    public Toolbar toolbar;
    public View appBarContainer;
    /**
     * Holds only the night-mode bits once applyTheme has run; onConfigurationChanged compares new
     * configurations against it.
     */
    public int uiMode;
    /**
     * Last dialog shown through this activity, dismissed in onDestroy if it is still showing.
     */
    public Dialog dialog;
    /**
     * Set before a tab is removed in code so that the next onTabSelected keeps the search word;
     * onTabSelected resets it to false.
     */
    public boolean suppressTabReset = false;
    public View adContainer;
    public AdView adView = null;
    public BillingClientLifecycle billingLifecycle;

    /**
     * Passes the current search word to the fragment shown at the given tab position.
     */
    public static void applySearchToTab(final MainActivity activity, final int position) {
        int i = 0;
        // Live tab hidden: position 0 is the all tab and favorites start at 1, so position 3 maps
        // to appTabs index 2. A position past the last favorite matches nothing and returns
        // without searching.
        if (!activity.preferences.getBoolean("KeyShowLiveTab", true)) {
            if (position != 0) {
                // "favorite" tab
                final int selectedIndex = position - 1;
                for (final AppTabFragment tab : activity.appTabs) {
                    if (i == selectedIndex) {
                        tab.pendingQuery = activity.searchQuery;
                        tab.applySearch();
                        return;
                    }
                    i++;
                }
                return;
            }
            // "all" tab
            final AllTabFragment allTab = activity.allTabFragment;
            allTab.pendingQuery = activity.searchQuery;
            allTab.applySearch();
        } else if (position == 0) {
            // live tab
            final LiveTabFragment liveTab = activity.liveTabFragment;
            liveTab.pendingQuery = activity.searchQuery;
            liveTab.applySearch();
        } else {
            // Live tab shown: 0 is live, 1 is all and favorites start at 2, so position 3 maps to
            // appTabs index 1.
            if (position != 1) {
                // "favorite" tab
                final int selectedIndex = position - 2;
                for (final AppTabFragment tab : activity.appTabs) {
                    if (i == selectedIndex) {
                        tab.pendingQuery = activity.searchQuery;
                        tab.applySearch();
                        return;
                    }
                    i++;
                }
                return;
            }
            // "all" tab
            final AllTabFragment allTab = activity.allTabFragment;
            allTab.pendingQuery = activity.searchQuery;
            allTab.applySearch();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener stays registered until onDestroy and reloads tabs, data or labels when the
        // matching keys change.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        final Configuration configuration = getResources().getConfiguration();
        // applyTheme then overwrites uiMode with only the night bits; it has to run before
        // setContentView so that the chosen theme applies to the inflated layout.
        uiMode = configuration.uiMode;
        applyTheme(configuration);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            getDelegate().setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.action_bar_data_warning);
            }
        }

        // for toggle in toolbar
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);

            // sync the toggle indicator with the drawer state
            toggle.syncState();
        }

        // navigation
        final NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        appBarContainer = findViewById(R.id.app_bar_container);

        searchEditText = findViewById(R.id.search_edit_text);
        // Only the keyboard's search action runs a search; other editor actions return false so
        // the default handling goes on.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchQuery = v.getText().toString();
                    applySearchToTab(MainActivity.this, tabLayout.getSelectedTabPosition());
                    hideKeyboard();                                      // hide the keyboard
                    return true;
                }
                return false;
            }
        });

        // delete search word button
        findViewById(R.id.delete_search_word_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing also sends the empty word to the current tab's fragment, not just the
                // text field.
                searchEditText.setText("");
                searchQuery = "";
                applySearchToTab(MainActivity.this, tabLayout.getSelectedTabPosition());
                hideKeyboard();
            }
        });

        // The store calls onChanged on this activity when it changes; onDestroy removes the
        // listener again.
        TimelineApplication.getTimelineStore(getApplicationContext()).addListener(this);

        // Loads on a separate thread so the UI thread is not blocked; it is started again on store
        // changes and on KeyMaxDataCountForWarning edits.
        new Thread(new DataLoadTask(this)).start();

        //---------------
        // permissions
        //---------------

        // ask draw overlay over other apps permission
        if (preferences.getBoolean(getString(R.string.KeyShowOverlayPopup), getResources().getBoolean(R.bool.ValShowOverlayPopup))
                && !AppUtils.hasOverlayPermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Shown only when the preference allows it, the overlay permission is missing and the
            // platform is API 23 or later; it cannot be cancelled, so OK with
            // OverlayPermissionListener is the only way out.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setCancelable(false);

            builder1.setTitle(R.string.get_draw_overlay_permission_title);
            builder1.setMessage(R.string.get_draw_overlay_permission_desc);        // set the dialog content text
            // listener for ok button
            builder1.setPositiveButton(android.R.string.ok, new OverlayPermissionListener(this));
            AlertDialog d1 = builder1.create();
            d1.show();
        }

        //-----
        // ad
        //-----

        // setup ad view
        adContainer = findViewById(R.id.ad_container);
        final FrameLayout adViewFrame = findViewById(R.id.ad_view_frame);
        // The banner is created and attached even for buyers; updateAdVisibility hides its
        // container instead, and reloadAd skips loading.
        adView = AppUtils.createBannerAd(MainActivity.this);
        adViewFrame.addView(adView);

        //------
        // tabs
        //------

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // The adapter is attached while the fragment lists are still empty; loadAppTabs below
        // calls notifyDataSetChanged once they are filled.
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // The live and all fragments are created once per activity and reused by the adapter; each
        // gets this activity as both its activity and its listener.
        liveTabFragment = new LiveTabFragment();
        liveTabFragment.activity = this;
        liveTabFragment.listener = this;

        allTabFragment = new AllTabFragment();
        allTabFragment.activity = this;
        allTabFragment.listener = this;

        // Must come before getLastTabIndex, which clamps the stored tab against appTabs.size().
        loadAppTabs();

        // Mark the fragment of the last opened tab as selected.
        syncFragmentsToTab(getLastTabIndex());

        // Then select the last opened tab.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Runs after onCreate returns, when the listener below is already registered, so
                // choosing a tab other than the current one goes through onTabSelected and stores
                // LAST_TAB again.
                viewPager.setCurrentItem(getLastTabIndex());
            }
        });

        // Tab selected listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // Reselecting a tab only posts a SelectTabRunnable for that position after 300 ms;
                // the search word and app bar are left alone.
                new Handler().postDelayed(new SelectTabRunnable(MainActivity.this, tab.getPosition()), 300);
            }

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Order: store the position, reload the banner, mark the fragments, bring the app
                // bar back, then clear the search unless a removal asked to keep it.
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("LAST_TAB", tab.getPosition());
                editor.apply();

                reloadAd();

                syncFragmentsToTab(tab.getPosition());
                restoreAppBar();

                if (!suppressTabReset) {
                    searchQuery = "";  // clear searchQuery
                    searchEditText.setText("");
                }
                // The flag covers a single selection, so the next switch by the user clears the
                // search again.
                suppressTabReset = false;

                hideKeyboard();  // hide the keyboard
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }
        });

        // The application owns the billing lifecycle; this activity's lifecycle drives it until
        // onDestroy removes the observer.
        billingLifecycle = ((TimelineApplication) getApplication()).getBillingLifecycle();
        getLifecycle().addObserver(billingLifecycle);

        // Create the observer which updates the UI.
        billingLifecycle.purchaseUpdates.observe(this, purchaseObserver);

        //----------------
        // interstitial ad
        //----------------
        final Handler handler1 = new Handler();
        // Each launch without the unlock purchase adds one to EXECUTE_COUNT after 300 ms. The
        // editor is reused, but apply updates the in-memory values at once, so the check reads the
        // new count: a stored 5 becomes 6, 6 > 5 shows the interstitial and the count resets to 0.
        // The count also grows while no interstitial is loaded, so the ad then shows on the first
        // launch where one is available.
        final Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.hasUnlockPurchase((TimelineApplication) getApplication()) && !isFinishing()) {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("EXECUTE_COUNT", preferences.getInt("EXECUTE_COUNT", 0) + 1);
                    editor.apply();
                    if (((TimelineApplication) getApplication()).interstitialAd != null) {
                        if (preferences.getInt("EXECUTE_COUNT", 0) > 5) {
                            ((TimelineApplication) getApplication()).interstitialAd.show(MainActivity.this);
                            editor.putInt("EXECUTE_COUNT", 0);
                            editor.apply();
                        }
                    }
                }
            }
        };
        handler1.postDelayed(runnable1, 300);
    }

    @Override
    public final void onDestroy() {
        // Undoes the registrations from onCreate: purchase observer, billing lifecycle observer,
        // preference listener and store listener.
        billingLifecycle.purchaseUpdates.removeObserver(purchaseObserver);
        getLifecycle().removeObserver(billingLifecycle);

        // don't forget to prevent leaks
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        TimelineApplication.getTimelineStore(getApplicationContext()).removeListener(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A failure to find the drawer menu or its purchase item is only logged, so the rest of
        // resume still runs.
        try {
            final NavigationView navigationView = findViewById(R.id.nav_view);
            final MenuItem nav_purchase = navigationView.getMenu().findItem(R.id.nav_purchase);
            nav_purchase.setVisible(!AppUtils.hasUnlockPurchase((TimelineApplication) getApplication()));
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Favourites changed on another screen (the tab order opened from View options) rebuild
        // the tabs.
        if (!packageNames.equals(AppUtils.loadFavoritePackages(preferences))) {
            // The lists are compared in order, so a change of order alone also rebuilds the tabs.
            loadAppTabs();
        }

        // While KeyShowInformDialog is true, every resume shows the tips dialog, which cannot be
        // cancelled; OK goes on through PermissionRequestListener and the checkbox goes to
        // InformDialogCheckListener. Otherwise the notification-access step runs. When it returns
        // null, checkDeviceProtection follows at once; otherwise onActivityResult handles request
        // code 10010 by calling it again.
        if (this.preferences.getBoolean(getString(R.string.KeyShowInformDialog), true)) {
            // inform permission/requirement
            final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_tips, null);

            final CheckBox mCheckboxDialog;
            mCheckboxDialog = dialogLayout.findViewById(R.id.checkbox_dialog_checkbox);
            mCheckboxDialog.setText(getString(R.string.do_not_show_this_inform_dialog));
            mCheckboxDialog.setOnCheckedChangeListener(new InformDialogCheckListener(this));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.tips));
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            builder.setPositiveButton(this.getString(android.R.string.ok), new PermissionRequestListener(this));
            // Kept in dialog so that onDestroy can dismiss it.
            dialog = builder.create();
            dialog.show();

        } else {
            if (AppUtils.showNotificationAccessDialog(this, 10010) == null) {
                checkDeviceProtection();
            }
        }

        // for ad
        if (adView != null && !AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {

            // Resume and reload happen only without the unlock purchase, matching the pause in
            // onPause.
            adView.resume();

            reloadAd();
        }
    }

    @Override
    public final void onPause() {
        if (adView != null && !AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // uiMode holds only the night bits, so the new value is masked the same way before
        // comparing. A change restarts the activity as a fresh instance, because setTheme only
        // affects views created afterwards; applyTheme here just records the new mode.
        if (uiMode != (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            // restart to apply the new theme
            applyTheme(newConfig);
            startActivity(new Intent(this, getClass()));
            finish();
        }
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        switch (key) {
            // A new label length rebuilds the tabs, so titles are cut again from the full app
            // names.
            case "KeyNumberOfCharactersOfFavoriteTab":
                loadAppTabs();
                break;
            case "KeyMaxDataCountForWarning":
                new Thread(new DataLoadTask(MainActivity.this)).start();
                break;
            // Showing or hiding the live tab shifts every position by one, so the pager is
            // refreshed and the label truncation and long-click handlers are applied again.
            case "KeyShowLiveTab": {
                // to redraw a tab
                final PagerAdapter fragmentPagerAdapter = this.pagerAdapter;
                if (fragmentPagerAdapter != null) {
                    fragmentPagerAdapter.notifyDataSetChanged();
                }
                updateTabLabels();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Back is consumed in this order: an open drawer closes first. Then the current tab's
        // fragment may block back through suppressBack, or have its expanded action menu
        // collapsed. The default back handling runs only if none of these applies.
        boolean alreadyConsumed = false;

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {

            final boolean drawerOpen = drawer.isDrawerOpen(GravityCompat.START);
            if (drawerOpen) {
                drawer.closeDrawers();
                return;
            }
        }

        // Same position mapping as TabPagerAdapter, held under the appTabs lock so loadAppTabs
        // cannot rebuild the list during the walk.
        synchronized (appTabs) {
            final int currentPosition = this.tabLayout.getSelectedTabPosition();
            if (!this.preferences.getBoolean("KeyShowLiveTab", true)) {
                if (currentPosition == 0) {
                    if (this.allTabFragment != null) {
                        if (allTabFragment.suppressBack) {
                            alreadyConsumed = true;
                        } else {
                            // close the floating action menu
                            final FloatingActionsMenu fabMenu = allTabFragment.fabMenu;
                            if (fabMenu != null && fabMenu.isExpanded()) {
                                fabMenu.collapse();
                                alreadyConsumed = true;
                            }
                        }
                    }
                } else {
                    // Live tab hidden: favorites begin at position 1.
                    final int selectedTabPosition = currentPosition - 1;
                    int i = 0;
                    for (final AppTabFragment fragment : this.appTabs) {
                        if (i == selectedTabPosition) {
                            if (fragment.suppressBack) {
                                alreadyConsumed = true;
                                break;
                            }
                            // close the floating action menu
                            final FloatingActionsMenu fabMenu = fragment.fabMenu;
                            if (fabMenu != null && fabMenu.isExpanded()) {
                                fabMenu.collapse();
                                alreadyConsumed = true;
                            }
                            break;
                        }
                        i++;
                    }
                }

            } else {
                if (currentPosition == 0) {
                    if (this.liveTabFragment != null) {
                        if (liveTabFragment.suppressBack) {
                            alreadyConsumed = true;
                        } else {
                            // close the floating action menu
                            final FloatingActionsMenu fabMenu = liveTabFragment.fabMenu;
                            if (fabMenu != null && fabMenu.isExpanded()) {
                                fabMenu.collapse();
                                alreadyConsumed = true;
                            }
                        }
                    }
                } else if (currentPosition == 1) {
                    if (this.allTabFragment != null) {
                        if (allTabFragment.suppressBack) {
                            alreadyConsumed = true;
                        } else {
                            // close the floating action menu
                            final FloatingActionsMenu fabMenu = allTabFragment.fabMenu;
                            if (fabMenu != null && fabMenu.isExpanded()) {
                                fabMenu.collapse();
                                alreadyConsumed = true;
                            }
                        }
                    }
                } else {
                    // Live tab shown: favorites begin at position 2, so position 4 is appTabs
                    // index 2.
                    final int selectedTabPosition = currentPosition - 2;
                    int i = 0;
                    for (final AppTabFragment fragment : this.appTabs) {
                        if (i == selectedTabPosition) {
                            if (fragment.suppressBack) {
                                alreadyConsumed = true;
                                break;
                            }
                            // close the floating action menu
                            final FloatingActionsMenu fabMenu = fragment.fabMenu;
                            if (fabMenu != null && fabMenu.isExpanded()) {
                                fabMenu.collapse();
                                alreadyConsumed = true;
                            }
                            break;
                        }
                        i++;
                    }
                }
            }

            if (!alreadyConsumed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public final boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        boolean doClose = false;
        // The excluding-apps screen gets two string extras that tell it which selection mode and
        // dialog mode to use.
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

        } else if (id == R.id.nav_basic_options) {
            Intent intent = new Intent(this, BasicOptionsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_view_options) {
            Intent intent = new Intent(this, ViewOptionsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_purchase) {
            // Only the purchase entry closes the drawer. The others open another screen and leave
            // the drawer as it was.
            doClose = true;
            AppUtils.launchBillingFlow(this);
        }

        if (doClose) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }
        // Returning true marks the item as handled and shows it as selected.
        return true;
    }

    public final void loadAppTabs() {
        // Rebuilds the favorite tabs from the stored list under the appTabs lock. A package whose
        // info or label lookup throws, for example because it is not installed, is skipped, so
        // appTabs can be shorter than packageNames; tab order follows the stored order. New
        // fragments are made on every call, and getItemId and getItemPosition let the pager drop
        // the old ones after notifyDataSetChanged.
        synchronized (appTabs) {
            // load favorite packages
            final ArrayList<String> fetchedPackageNames = AppUtils.loadFavoritePackages(preferences);
            packageNames.clear();
            packageNames.addAll(fetchedPackageNames);

            // create a tab fragment for each installed favorite app
            appTabs.clear();

            for (final String packageName : packageNames) {
                String appName = null;
                try {
                    final PackageManager packageManager = getPackageManager();
                    final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    appName = packageManager.getApplicationLabel(applicationInfo).toString();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                if (appName != null) {
                    final AppTabFragment tab = new AppTabFragment();
                    tab.packageName = packageName;
                    tab.label = appName;
                    tab.activity = this;
                    tab.listener = this;
                    appTabs.add(tab);
                }
            }

            final PagerAdapter fragmentPagerAdapter = this.pagerAdapter;
            if (fragmentPagerAdapter != null) {
                fragmentPagerAdapter.notifyDataSetChanged();
            }

            // Runs after notifyDataSetChanged, which repopulates the tabs with full titles from
            // getPageTitle, so the titles are truncated afterwards.
            updateTabLabels();
        }
    }

    /**
     * Remove app (String) from the favorite list and its tab.
     */
    public final void removePackage(final String packageName) {
        // The stored list is updated first. The packageNames field is left as it was, so the next
        // onResume sees a difference and rebuilds every tab.
        final ArrayList<String> favoritePackageNames = AppUtils.loadFavoritePackages(this.preferences);
        favoritePackageNames.remove(packageName);
        AppUtils.saveFavoritePackages(preferences, favoritePackageNames);

        // =========================================
        boolean found = false;
        AppTabFragment foundTab = null;
        int foundIndex = 0;
        // foundIndex is the package's position in appTabs, which is also its offset among the
        // favorite tabs; the found flag guards its use.
        for (final AppTabFragment fragment : this.appTabs) {
            if (packageName.equals(fragment.packageName)) {
                found = true;
                foundTab = fragment;
                break;
            }
            foundIndex++;
        }

        // =========================================
        if (!preferences.getBoolean("KeyShowLiveTab", true)) {
            // first tab is all tab.
            // Check simply Tab's index.
            if (found) {
                // With the live tab hidden the favorite's tab is foundIndex + 1, so the third
                // favorite (index 2) is tab 3. The bounds check keeps removeTabAt within the
                // current tab count.
                if (this.tabLayout.getTabCount() >= 1) {
                    if (foundIndex + 1 < this.tabLayout.getTabCount()) {
                        // Removing a tab can select another one; the flag keeps the search word
                        // through that selection.
                        this.suppressTabReset = true;
                        this.tabLayout.removeTabAt(foundIndex + 1);
                        appTabs.remove(foundTab);
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // first tabs are live tab and all tab.
            if (found) {
                if (this.tabLayout.getTabCount() >= 1) {
                    // With the live tab shown the offset is 2, so favorite index 2 becomes tab 4.
                    if (foundIndex + 2 < this.tabLayout.getTabCount()) {
                        this.suppressTabReset = true;
                        this.tabLayout.removeTabAt(foundIndex + 2);
                        appTabs.remove(foundTab);
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        updateTabLabels();
    }

    /**
     * Lets helpers record a dialog so that onDestroy dismisses it.
     */
    public final void setShowingDialog(final Dialog dialog) {
        this.dialog = dialog;
    }

    public final void syncFragmentsToTab(final int tabIndex) {
        // Each call also refreshes the ad container, so every tab switch checks the purchase state
        // again.
        updateAdVisibility();

        synchronized (appTabs) {
            // Marks the fragment at the given position as selected and clears the all and favorite
            // flags, and the live flag when that tab is shown. It uses the same mapping as
            // TabPagerAdapter. A favorite index past the end leaves every favorite unselected.
            if (!this.preferences.getBoolean("KeyShowLiveTab", true)) {
                if (tabIndex == 0) {
                    if (allTabFragment != null) {
                        // "all" tab
                        allTabFragment.allSelected = true;
                        for (final AppTabFragment tab : this.appTabs) {
                            tab.selected = false;
                        }
                    }
                } else {
                    // "favorite" tab
                    allTabFragment.allSelected = false;
                    final int selectedIndex = tabIndex - 1;
                    int i = 0;
                    for (final AppTabFragment tab : this.appTabs) {
                        tab.selected = i == selectedIndex;
                        i++;
                    }
                }
            } else {
                if (tabIndex == 0) {
                    // live tab
                    if (liveTabFragment != null && allTabFragment != null) {
                        liveTabFragment.liveSelected = true;
                        allTabFragment.allSelected = false;
                        for (final AppTabFragment tab : this.appTabs) {
                            tab.selected = false;
                        }
                    }
                } else if (tabIndex == 1) {
                    // "all" tab
                    if (liveTabFragment != null && allTabFragment != null) {
                        liveTabFragment.liveSelected = false;
                        allTabFragment.allSelected = true;
                        for (final AppTabFragment tab : this.appTabs) {
                            tab.selected = false;
                        }
                    }
                } else {
                    // "favorite" tab
                    liveTabFragment.liveSelected = false;
                    allTabFragment.allSelected = false;
                    final int selectedIndex = tabIndex - 2;
                    int i = 0;
                    for (final AppTabFragment tab : this.appTabs) {
                        tab.selected = i == selectedIndex;
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Sets the day or night theme according to the night mode of the configuration.
     */
    public final void applyTheme(final Configuration configuration) {
        // Only the night bits are kept in uiMode. When night mode is undefined neither branch
        // calls setTheme, so the current theme stays.
        final int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        uiMode = nightMode;
        if (nightMode != Configuration.UI_MODE_NIGHT_NO) {
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.NightTheme_NoActionBar);
            }
        } else {
            setTheme(R.style.DayTheme_NoActionBar);
        }
    }

    public final void updateTabLabels() {
        // Does nothing until tabLayout is set.
        if (tabLayout != null) {
            final SharedPreferences sharedPreferences = preferences;
            final int nMaxTittleChars = sharedPreferences.getInt(MainActivity.this.getString(R.string.KeyNumberOfCharactersOfFavoriteTab),
                    MainActivity.this.getResources().getInteger(R.integer.ValNumberOfCharactersOfFavoriteTab));

            for (int i = preferences.getBoolean("KeyShowLiveTab", true) ? 2 : 1; i < tabLayout.getTabCount(); i++) {
                // Favorite tabs start after the live tab (when shown) and the all tab.
                final TabLayout.Tab tab = tabLayout.getTabAt(i);

                if (null != tab) {
                    // Each favorite tab gets a long-click handler. While
                    // KeyShowChangeTabOrderAlertDialog is false, it explains reordering in a
                    // dialog whose OK goes to ChangeTabOrderDialogListener. Once the key is true,
                    // it opens ChangeTabOrderActivity directly with request code 10016, and an OK
                    // result from that screen reloads the tabs in onActivityResult.
                    tab.view.setLongClickable(true);
                    tab.view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View view) {
                            if (!preferences.getBoolean("KeyShowChangeTabOrderAlertDialog", false)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                {
                                    final String title = MainActivity.this.getString(R.string.change_tab_order);
                                    builder.setTitle(title);
                                }
                                {
                                    String msg =
                                            MainActivity.this.getString(R.string.change_tab_order_desc);
                                    builder.setMessage(msg);
                                }
                                builder.setPositiveButton(MainActivity.this.getString(android.R.string.ok), new ChangeTabOrderDialogListener(MainActivity.this));
                                builder.setNegativeButton(MainActivity.this.getString(android.R.string.cancel), null);

                                dialog = builder.create();
                                dialog.show();
                            } else {
                                final Intent intent = new Intent(MainActivity.this, ChangeTabOrderActivity.class);
                                startActivityForResult(intent, 10016);
                            }
                            return true;
                        }
                    });

                    final CharSequence chSeqTittle = tab.getText();
                    if (chSeqTittle != null) {
                        final String strTittle = chSeqTittle.toString();
                        // Titles are cut to the preferred length: with a limit of 5, Calendar
                        // becomes Calen, and a title of exactly 5 characters is set to itself.
                        if (strTittle.length() >= nMaxTittleChars) {
                            tab.setText(strTittle.substring(0, nMaxTittleChars));
                        }
                    }
                }
            }
        }
    }

    /**
     * Last opened tab index, limited to the existing tabs.
     */
    public final int getLastTabIndex() {

        // Clamps the stored position to the last existing tab. With three favorites that is 4 when
        // the live tab is shown and 3 when it is hidden, so a stored 6 returns 4 or 3. Values at
        // or below the limit are returned unchanged.
        int lastTabIndex = this.preferences.getInt("LAST_TAB", defaultTabIndex);

        final int max;
        final int shownTabCount = this.appTabs.size() + 2;
        if (!this.preferences.getBoolean("KeyShowLiveTab", true)) {
            max = shownTabCount - 2;
        } else {
            max = shownTabCount - 1;
        }

        if (lastTabIndex > max) {
            lastTabIndex = max;
        }
        return lastTabIndex;
    }

    /**
     * Hide keyboard
     */
    public final void hideKeyboard() {
        // hide the keyboard
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        // Focus is cleared as well, so the search box stops holding the cursor.
        searchEditText.clearFocus();
    }

    public final int getAppBarHeight() {
        return this.appBarContainer.getHeight();
    }

    /**
     * Show app bar
     */
    public final void expandAppBar(final int dy) {

        hideKeyboard();

        // show "app bar"
        final float y = this.appBarContainer.getY();

        // Moves only a bar that is partly hidden (y below 0). The new y is y - dy capped at 0:
        // with y = -100, dy = -40 gives -60, and dy = -150 gives 0 rather than 50.
        if (y < 0) {

            float v = y - dy;
            if (v > 0) {
                v = 0;
            }
            final float targetY = v;

            final Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    appBarContainer.setY(targetY);
                }
            };
            final Handler handler1 = new Handler();
            // Posted with zero delay, so setY runs on a later pass of the main loop rather than
            // inside the caller.
            handler1.postDelayed(runnable1, 0);
        }
    }

    /**
     * Hide app bar
     */
    public final void collapseAppBar(final int dy) {

        hideKeyboard();

        // hide "app bar"
        final float y = this.appBarContainer.getY();

        // The lowest position hides the toolbar and tabs together; with heights 56 and 48 the
        // floor is -104. With y = -80 and dy = 40 the target -120 is raised to -104, and once the
        // bar is at the floor nothing is posted.
        final int height = this.toolbar.getHeight();
        final int height1 = this.tabLayout.getHeight();

        if (y > -(height + height1)) {

            float v = y - dy;
            if (v < -(height + height1)) {
                v = -(height + height1);
            }
            final float targetY = v;
            final Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    appBarContainer.setY(targetY);
                }
            };
            final Handler handler1 = new Handler();
            handler1.postDelayed(runnable1, 0);

        }
    }

    /**
     * Load a new ad into the banner.
     */
    public final void reloadAd() {
        // Skipped for buyers; otherwise a fresh AdRequest is loaded 300 ms later on the main
        // thread. Called on every tab selection and on resume.
        if (adView != null && !AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            final Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            };
            final Handler handler1 = new Handler();
            handler1.postDelayed(runnable1, 300);
        }
    }

    /**
     * Move the app bar back to its original position.
     */
    public final void restoreAppBar() {
        // setY in expandAppBar and collapseAppBar moves the bar by changing its translation; this
        // animates translationY back to 0 over 300 ms when the bar is not at y 0.
        if (this.appBarContainer.getY() != 0f) {
            final Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    appBarContainer.animate().translationY(0f).setDuration(300).start();
                }
            };
            final Handler handler1 = new Handler();
            //noinspection ConstantConditions
            handler1.postDelayed(runnable1, 0);
        }
    }

    /**
     * Show or hide the ad container.
     */
    public final void updateAdVisibility() {
        // GONE takes the container out of the layout for buyers; this is called from tab sync,
        // purchaseObserver and AdVisibilityObserver.
        if (AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
        this.adContainer.invalidate();
    }

    public final void checkDeviceProtection() {

        // ask storage permission and create folder
        if (!this.preferences.getBoolean("protected_on_huawei_xiaomi", false)) {
            // Until the device-protection notice has been confirmed once, each call shows it with
            // no cancel option. Confirming stores the flag and goes on to the storage permission;
            // once the flag is stored, the permission step follows directly.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.general_device_headline);
            builder.setMessage(R.string.general_device_text);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // user confirmed the device setup.
                    preferences.edit().putBoolean("protected_on_huawei_xiaomi", true).apply();

                    requestStoragePermission();
                }
            });

            final AlertDialog d1 = builder.create();
            d1.show();

        } else {
            requestStoragePermission();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request codes: 10010 repeats the notification-access check and goes on to the
        // device-protection check only when it returns null. 10013 shows a quit warning on API 26
        // only. 10016 reloads tabs after an OK result from the reorder screen. Any other code goes
        // to the default handling and then to the device-protection check.
        boolean askDeviceProtection = false;
        if (requestCode == 10010) {
            if (AppUtils.showNotificationAccessDialog(this, 10010) == null) {
                super.onActivityResult(requestCode, resultCode, data);
                askDeviceProtection = true;
            }
        } else if (requestCode == 10013) {
            // Oreo goes here.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                {
                    final String title = this.getString(R.string.quit_app_warning_title);
                    builder.setTitle(title);
                }
                {
                    final String msg = this.getString(R.string.quit_app_warning_desc);
                    builder.setMessage(msg);
                }
                // OK finishes this activity; cancel just closes the dialog.
                builder.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // finish Launcher activity
                        MainActivity.this.finish();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                dialog.show();
            }
        } else if (requestCode == 10016) {
            if (resultCode == Activity.RESULT_OK) {
                loadAppTabs();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            askDeviceProtection = true;
        }

        if (askDeviceProtection) {
            checkDeviceProtection();
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 111111 is the request code used by requestStoragePermission; folders are created only if
        // write access was granted, otherwise nothing happens.
        if (requestCode == 111111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                createBackupDirectories();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onChanged() {
        // Posting to the UI thread first means each DataLoadTask thread is started from the main
        // thread, as in onCreate and onSharedPreferenceChanged; the loading itself runs on the new
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread(new DataLoadTask(MainActivity.this)).start();
            }
        });
    }

    /**
     * ask storage permission and create folder.
     */
    public final void requestStoragePermission() {
        // Before API 23 the permission is granted at install, so folders are created at once. From
        // API 23 a missing grant triggers the system request with code 111111, which
        // onRequestPermissionsResult finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_DENIED) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111111);

                // Now do the rest in onRequestPermissionsResult()

            } else {
                createBackupDirectories();
            }
        } else {
            createBackupDirectories();
        }
    }

    /**
     * Create back up directories
     */
    public final void createBackupDirectories() {

        // Creates the app-specific documents and pictures folders, each with an empty .nomedia
        // file. success records step outcomes and gates the .nomedia steps; if it ends false, a
        // short colored Snackbar reports the failure.
        boolean success = true;

        // A null result from getExternalFilesDir makes exists() throw; the catch then marks this
        // step as failed.
        final File documentsDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        try {
            if (!documentsDir.exists()) {
                success = documentsDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (success) {
            try {
                final File dotNomediaFile = new File(documentsDir, ".nomedia");
                if (!dotNomediaFile.exists()) {
                    // keep media scanners out of the directory
                    success = dotNomediaFile.createNewFile();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        final File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            if (!picturesDir.exists()) {
                success = picturesDir.mkdirs();
            } else {
                success = true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (success) {
            try {
                final File dotNomediaFile = new File(picturesDir, ".nomedia");
                if (!dotNomediaFile.exists()) {
                    success = dotNomediaFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (success) {
            try {
                final File nomoFile = new File(picturesDir, ".nomedia");
                if (!nomoFile.exists()) {
                    success = nomoFile.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            final Spanned warn = Html.fromHtml(
                    "<font color=\"#ffff00\">"
                            + this.getString(R.string.backup_directory_creation_failed)
                            + "</font>");
            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), warn, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }

    }

    /**
     * Runs on each purchase update: it hides the purchase entry once the unlock is owned and
     * refreshes the banner container. It is registered in onCreate and removed in onDestroy.
     */
    public final Observer purchaseObserver = new Observer() {
        @Override
        public void onChanged(final Object purchases) {

            final NavigationView navigationView = findViewById(R.id.nav_view);
            final MenuItem nav_purchase = navigationView.getMenu().findItem(R.id.nav_purchase);
            nav_purchase.setVisible(!AppUtils.hasUnlockPurchase((TimelineApplication) getApplication()));

            updateAdVisibility();
        }
    };

    /**
     * Serves the same fragment instances that MainActivity holds, in live, all, favorites order,
     * with the live tab left out when KeyShowLiveTab is false; each position lookup takes the
     * appTabs lock.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(final int position) {
            synchronized (appTabs) {
                if (preferences.getBoolean("KeyShowLiveTab", true)) {
                    if (position == 0) {
                        return liveTabFragment;
                    }
                    // Live tab shown: position 1 is the all tab and position 4 is appTabs index 2.
                    return position == 1 ? allTabFragment : appTabs.get(position - 2);
                }
                return position == 0 ? allTabFragment : appTabs.get(position - 1);
            }
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            synchronized (appTabs) {
                if (preferences.getBoolean("KeyShowLiveTab", true)) {
                    if (position == 0) {
                        return getString(R.string.tab_live);
                    }
                    // After the live tab is skipped, the index lines up with the hidden-live case:
                    // position 3 becomes 2, the label of appTabs index 1.
                    position--;
                }
                return position == 0 ? getString(R.string.tab_all) : appTabs.get(position - 1).label;
            }
        }

        /**
         * Each tab fragment keeps its own id, so tabs rebuilt in another order or count get their
         * own fragments back rather than those that stood at their position before.
         */
        @Override
        public final long getItemId(final int position) {
            return System.identityHashCode(getItem(position));
        }

        @Override
        public final int getItemPosition(final Object object) {
            // Returns the fragment's current position, or POSITION_NONE when it is no longer
            // served. notifyDataSetChanged then drops tabs replaced by loadAppTabs and moves those
            // that shifted.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public final int getCount() {
            // One all tab plus the favorites, and one more when the live tab is shown; three
            // favorites give 4 or 5 pages.
            synchronized (appTabs) {
                if (!preferences.getBoolean("KeyShowLiveTab", true)) {
                    // live tab is hidden.

                    return 1 + appTabs.size();
                }

                return 2 + appTabs.size();
            }
        }

    }

}

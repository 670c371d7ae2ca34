/*
 * Shows per-app notification totals from the timeline store as a list with a leading "all
 * notifications" row, plus a floating menu to delete everything, search by word or by date, and
 * jump to the top. loadNotificationList fetches AppStatistic rows on a worker thread, filters them
 * by pendingQuery and swaps them into mNotificationList on the UI thread. refreshList then derives
 * the top and total counts and recent usage stats and hands them to the adapter, which draws
 * proportional bars for each row. The default shared preferences also act as a channel with the
 * delete service (stop flag, progress percentage, an operate gate) and hold the label setting.
 * onAttach must run first because it supplies the context every other method uses, and the store
 * listener is only registered between onResume and onPause.
 */
package timeline.handlers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.activity.NotificationTypeActivity;
import com.zalnovia.timeline.activity.SavedNotificationsActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import app.sql.AppUtils;
import app.sql.LiveNotificationManager;
import app.timeline.AppStatistic;
import app.timeline.TimelineStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AllTabFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener, TimelineStore.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach and used by nearly every method; several paths cast it to MainActivity or
     * Activity, so the host must be a MainActivity.
     */
    private Context mContext;
    public Context context;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public NotificationCategoryAdapter adapter;
    /**
     * Backing data for the adapter. Adapter position 0 is the header, so the row at adapter
     * position p shows mNotificationList.get(p - 1). Code locks on this list wherever it is read
     * or replaced.
     */
    private final ArrayList<AppStatistic> mNotificationList = new ArrayList<>();
    // Drag steps run one after another, in the order the user made them.
    private static final ExecutorService sMoveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Same list object as mNotificationList under a public name, so any change made through one
     * name is seen through the other.
     */
    public final List<AppStatistic> appStatistics = mNotificationList;
    /**
     * When true, a reload saves the layout manager state before redrawing and restores it
     * afterwards, so the list keeps its scroll offset.
     */
    public boolean keepScrollPosition = true;
    private View mEmptyView;
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    public LinearLayoutManager layoutManager;
    private FloatingActionsMenu mFloatingActionMenu;
    /**
     * onChanged reloads the list only while this is true; wordSearch and dateSearch set it.
     */
    private boolean mRefreshList = true;
    /**
     * Non-null only while the delete progress dialog is built; onSharedPreferenceChanged pushes
     * DELETING_PERCENTAGE into it.
     */
    private ProgressBar mProgressBar;
    private AlertDialog mDeletingDialog;
    /**
     * Set by deleteTimelineEvents. While it is true, onResume skips the pending first load, and
     * onDetach uses it to decide whether to ask the service to stop.
     */
    public boolean isDeleting;
    /**
     * Registered for DELETE_FINISHED in deleteTimelineEvents and released in finishDeleting; null
     * whenever no delete is being watched.
     */
    private BroadcastReceiver mDeletingBroadcastReceiver;
    private boolean mIsVisibleToUser = false;
    public SharedPreferences preferences;
    /**
     * Set when a load is refused because CAN_OPERATE is false; the next change of CAN_OPERATE to
     * true runs the deferred load and clears it.
     */
    private boolean mWaitingForCanOperate = false;
    /**
     * Raised in onCreateView and consumed in onResume, so each new view gets exactly one initial
     * load once the fragment is resumed.
     */
    private boolean mWaitingForOnAttach = false;
    public MainActivity activity;
    public AppUtils.Callback listener;
    /**
     * Search text, lowercased in loadNotificationList and matched as a substring against each
     * app's label and package name.
     */
    public String pendingQuery = "";
    public boolean suppressBack;
    public FloatingActionsMenu fabMenu;
    public boolean allSelected;
    public int statisticsMode;

    /**
     * applySearch, refresh and reloadAll all reload the same way; applySearch relies on
     * pendingQuery having been set beforehand.
     */
    public void applySearch() {
        loadNotificationList();
    }

    public void refresh() {
        loadNotificationList();
    }

    public void reloadAll() {
        loadNotificationList();
    }

    /**
     * Only toggles the empty view from the current list size; it leaves the loading view as it is.
     */
    public void onListRefreshed() {
        mEmptyView.setVisibility(mNotificationList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Static entry point that hands the request to the private deleteTimelineEvents on the given
     * fragment.
     */
    public static void startDeleting(AllTabFragment fragment, String packageName, String word) {
        fragment.deleteTimelineEvents(packageName, word);
    }

    /**
     * Redraws the list with the counts {top, total} that TimelineStore.loadCounts returned.
     */
    public static void showStatistics(AllTabFragment fragment, int[] counts) {
        // refreshList computes and sets its own counts from the list, so the supplied counts are
        // applied afterwards to take precedence.
        fragment.refreshList();
        fragment.adapter.setCount(counts[0], counts[1]);
    }

    /**
     * Relies on mContext from onAttach: the divider, layout manager and Glide all use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here as well as in onAttach; onDetach unregisters it.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        View contentView = inflater.inflate(R.layout.fragment_notifications_category, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // The load runs asynchronously, so the swipe spinner is dismissed at once
                        // and the loading view shows progress instead.
                        loadNotificationList();

                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.list_container);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // Kept in a public field so the scroll-to-top button and other callers can scroll the list
        // directly.
        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mFloatingActionMenu = (FloatingActionsMenu) contentView.findViewById(R.id.floating_action_menu);
        fabMenu = mFloatingActionMenu;

        // Asks for confirmation, then deletes every app's events through the all-packages key.
        FloatingActionButton floatingActionRemove = (FloatingActionButton) contentView.findViewById(R.id.floating_action_remove);
        floatingActionRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The all-packages key with an empty search word is the request
                                // the remove-all path hands to DeleteService.
                                deleteTimelineEvents("_com.zalnovia.timeline.allpackages", "");

                            }
                        }
                );
                builder.setNegativeButton(getString(android.R.string.cancel), null);

                AlertDialog dialog = builder.create();

                ((MainActivity) mContext).setShowingDialog(dialog);
                dialog.show();

                // Each menu action collapses the floating menu afterwards so it is closed when the
                // user comes back.
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        FloatingActionButton floatingActionCalendar = (FloatingActionButton) contentView.findViewById(R.id.floating_action_calendar);
        floatingActionCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today's date in the default time zone.
                Calendar calendar = Calendar.getInstance();
                int y = calendar.get(Calendar.YEAR);
                int m = calendar.get(Calendar.MONTH);
                int d = calendar.get(Calendar.DAY_OF_MONTH);

                
                /* DatePickerDialog */
                final DatePickerDialog datePickerDialog = new DatePickerDialog(
                        mContext,
                        null, y, m, d);

                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);
                // The dialog's own date listener is null, so this positive button reads the picker
                // directly. DatePicker months are zero-based like Calendar.MONTH, so the month is
                // passed through unchanged.
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(android.R.string.search_go),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                                c.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                                c.set(Calendar.DATE, datePickerDialog.getDatePicker().getDayOfMonth());
                                // Moves to the last millisecond of the chosen day in local time,
                                // so the value sent covers that whole day.
                                c.set(Calendar.HOUR_OF_DAY, 23);
                                c.set(Calendar.MINUTE, 59);
                                c.set(Calendar.SECOND, 59);
                                c.set(Calendar.MILLISECOND, 999);

                                dateSearch(c.getTimeInMillis());
                            }
                        }
                );
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );

                datePickerDialog.show();

                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });


        // Opens a one-field dialog; the text is trimmed, and empty or whitespace-only input starts
        // no search.
        FloatingActionButton floatingActionSearch = (FloatingActionButton) contentView.findViewById(R.id.floating_action_search);
        floatingActionSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.search_title));

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If no inflater is available no dialog is shown, but the menu still collapses
                // below.
                if (inflater != null) {

                    View dialogView = inflater.inflate(R.layout.search_dialog_layout, null, false);
                    final EditText searchWordView = (EditText) dialogView.findViewById(R.id.search_word);

                    builder.setView(dialogView);

                    builder.setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    String word = searchWordView.getText().toString().trim();

                                    if (!word.isEmpty()) {
                                        wordSearch(word);
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(android.R.string.cancel), null);

                    AlertDialog dialog = builder.create();

                    ((MainActivity) mContext).setShowingDialog(dialog);
                    dialog.show();
                }

                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        FloatingActionButton floatingActionMoveToTop = (FloatingActionButton) contentView.findViewById(R.id.floating_action_move_to_top);
        floatingActionMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the header row, so this jumps to the very top with no offset.
                layoutManager.scrollToPositionWithOffset(0, 0);

                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        View floatingBackground = contentView.findViewById(R.id.floating_background);
        // Consumes a touch only to close an expanded menu; otherwise returns false so the touch
        // passes through to the views underneath.
        floatingBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                        return true;
                    }
                }

                return false;
            }
        });

        mEmptyView = contentView.findViewById(R.id.empty_view);
        mLoadingView = contentView.findViewById(R.id.loading_view);

        ImageView emptyBox = (ImageView) mEmptyView.findViewById(R.id.empty_box);
        Glide.with(mContext)
                .load(mContext.getResources().getDrawable(R.mipmap.ic_empty_box))
                .into(emptyBox);

        // Vertical drag flags with 0 for the second argument; drags come back through onMoved.
        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0, this);
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(mRecyclerView);

        // Must run after mFloatingActionMenu is assigned above, because it looks the buttons up
        // inside that menu.
        changeFloatingActionMenuLabelVisibility();

        // A new view gets its list when the fragment resumes.
        mWaitingForOnAttach = true;
        return contentView;
    }

    /**
     * Left empty: nothing happens on a swipe.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        mIsVisibleToUser = isVisibleToUser;

        if (isVisibleToUser) {
            getActivity();
        } else {
            // fragment is no longer visible

            // collapse floating action menu
            if (mFloatingActionMenu != null) {
                if (mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        }
    }

    @Override
    public void onMoved(final int fromPosition, final int toPosition) {

        // Position 0 is the header, so any move from or onto it is ignored.
        if (fromPosition == 0 || toPosition == 0) {
            return;
        }

        // Moves are queued on the single move thread, so consecutive drag steps are handled in the
        // order they arrive.
        sMoveExecutor.execute(new MoveItemTask(this, fromPosition, toPosition));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored before any other callback runs; getSharedPreferences below already depends on it.
        mContext = context;
        this.context = context;

        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {

        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // Clears the keep-screen-on flag, unregisters the delete receiver and dismisses the
        // progress dialog, each only if present.
        finishDeleting();

        // The receiver is unregistered just above, so DELETE_FINISHED will not reach this
        // fragment. The service is told to stop through the preference, and isDeleting is cleared
        // here instead.
        if (isDeleting) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();

            isDeleting = false;
        }

        super.onDetach();
    }

    @Override
    public void onResume() {

        // Store change callbacks reach onChanged only while resumed; onPause removes this
        // listener.
        TimelineApplication.getTimelineStore(mContext.getApplicationContext()).addListener(this);

        // With usage statistics enabled but no usage access, the user is prompted. Cancelling
        // switches the preference off, so later resumes stop asking.
        if (getSharedPreferences().getBoolean(getString(R.string.KeyUseStatistics), getResources().getBoolean(R.bool.ValUseStatistics))) {
            if (!AppUtils.hasUsageStatsPermission(getActivity())) {
                AppUtils.showUsageAccessDialog(
                        getActivity(),
                        true,
                        new UsageAccessHandler.CancelListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences.Editor editor = getSharedPreferences().edit();
                                editor.putBoolean(getString(R.string.KeyUseStatistics), false);
                                editor.apply();
                            }
                        }
                );
            }
        }

        // The initial load waits for resume and is skipped during a delete. mWaitingForOnAttach
        // then stays set, so the first resume after the delete loads the list.
        if (!isDeleting) {
            if (mWaitingForOnAttach) {
                mWaitingForOnAttach = false;
                loadNotificationList();
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        TimelineApplication.getTimelineStore(mContext.getApplicationContext()).removeListener(this);
        super.onPause();
    }

    /**
     * Keeps the screen on and shows a non-cancelable dialog; the progress bar reference is kept so
     * preference updates can move it.
     */
    private void showDeleteProgressDialog() {

        Activity activity = (Activity) mContext;

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_progress_bar, null, false);

            mProgressBar = (ProgressBar) dialogView.findViewById(R.id.progress);

            mDeletingDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.please_wait)
                    .setCancelable(false)
                    .setView(dialogView)
                    .create();

            mDeletingDialog.show();
        }
    }

    /**
     * Drops the progress bar reference and raises STOP_DELETING, but does not dismiss the dialog;
     * finishDeleting does that.
     */
    private void cancelDeleteProgressDialog() {
        mProgressBar = null;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", true);
        editor.apply();
    }

    /**
     * Every teardown step after the screen flag is null-checked, so calling this with no delete
     * running only clears the keep-screen-on flag.
     */
    public void finishDeleting() {

        Activity activity = (Activity) mContext;

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDeletingBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeletingBroadcastReceiver);
            mDeletingBroadcastReceiver = null;
        }

        if (mDeletingDialog != null) {
            mProgressBar = null;
            mDeletingDialog.dismiss();
            mDeletingDialog = null;
        }
    }

    private void deleteTimelineEvents(String packageName, String word) {

        isDeleting = true;

        // STOP_DELETING is reset to false before the service starts, so a stop request from an
        // earlier run is not left set for this one.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", false);
        editor.apply();

        // On DELETE_FINISHED the list is updated, the dialog and receiver are torn down, and
        // buttons work normally again.
        mDeletingBroadcastReceiver = new PackageRemovedReceiver(this, packageName);
        // The receiver is registered before the service is started, so a fast DELETE_FINISHED
        // broadcast is not missed.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeletingBroadcastReceiver, new IntentFilter("DELETE_FINISHED"));

        showDeleteProgressDialog();

        // The package name and search word are passed to DeleteService as extras.
        Intent intent = new Intent(mContext, DeleteService.class);
        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("SEARCH_WORD", word);
        mContext.startService(intent);
    }

    private void wordSearch(String searchWord) {

        // Re-arms onChanged reloads for when the user returns from the results screen.
        mRefreshList = true;

        // Opens the saved-notifications screen across all packages, filtered by the word; a
        // failure to start it is printed and dropped.
        Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
        intent.putExtra("APP_LABEL", getString(R.string.all_notifications));
        intent.putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages");
        intent.putExtra("SEARCH_WORD", searchWord);

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dateSearch(long time) {

        mRefreshList = true;

        // Same all-packages screen, filtered by the end-of-day timestamp chosen in the date
        // picker.
        Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
        intent.putExtra("APP_LABEL", getString(R.string.all_notifications));
        intent.putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages");
        intent.putExtra("SEARCH_DATE", time);

        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily fetches the default preferences for mContext, so it must not run before onAttach. The
     * adapter also reads the public preferences field directly, and it relies on this method
     * having filled that field first.
     */
    private SharedPreferences getSharedPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        return preferences;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("DELETING_PERCENTAGE")) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
            }
        } else if (key.equals("CAN_OPERATE")) {
            // A missing CAN_OPERATE counts as true. A deferred load runs only on the change that
            // makes it true.
            if (getSharedPreferences().getBoolean("CAN_OPERATE", true)) {
                if (mWaitingForCanOperate) {
                    mWaitingForCanOperate = false;

                    loadNotificationList();
                }
            }
        } else if (key.equals("KeyShowFloatingActionButtonText")) {
            changeFloatingActionMenuLabelVisibility();
        }
    }

    /**
     * Each button keeps its label view as a tag under R.id.fab_label; a missing preference means
     * labels are shown.
     */
    private void changeFloatingActionMenuLabelVisibility() {

        if (!getSharedPreferences().getBoolean("KeyShowFloatingActionButtonText", true)) {

            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label)).setVisibility(View.GONE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label)).setVisibility(View.GONE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label)).setVisibility(View.GONE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label)).setVisibility(View.GONE);
        } else {

            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
            ((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public synchronized void onChanged() {
        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mRefreshList) {

                    if (getSharedPreferences().getBoolean("KeyAutoRefresh", true)) {

                        loadNotificationList();
                    }
                }
            }
        });
    }

    /**
     * Three outcomes are possible: not attached, so retry later; CAN_OPERATE false, so defer until
     * it changes; otherwise redraw the current data right away, fetch fresh statistics on a worker
     * thread, and swap them in on the UI thread.
     */
    public void loadNotificationList() {

        if (getActivity() == null || !isAdded()) {

            // not attached yet, retry later
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadNotificationList();
                }
            };

            // The Handler binds to the calling thread's looper and retries every 500 ms until the
            // fragment is attached.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
            return;
        }

        if (getActivity() != null && getSharedPreferences().getBoolean("CAN_OPERATE", true)) {

            // Views don't exist before onCreateView; in that case the call returns without setting
            // any waiting flag.
            if (mLoadingView == null || mEmptyView == null) {
                return;
            }

            mLoadingView.setVisibility(View.VISIBLE);
            synchronized (mNotificationList) {
                if (mNotificationList.size() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
            // Redraws from the old list immediately, so the loading view appears over existing
            // rows instead of a blank list.
            refreshList();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Looper.prepare();

                    final ArrayList<AppStatistic> statistics =
                            TimelineApplication.getTimelineStore(mContext.getApplicationContext()).getTimelineStatistics();
                    // The search word keeps only the apps whose label or package name contains it.
                    final String word = pendingQuery.toLowerCase(Locale.getDefault());
                    // Filtering happens in place on the fetched list. For example, with query
                    // "clock" an app labeled "Clock" with package "a.b.c" matches on "clock a.b.c"
                    // and is kept. Because the two parts are joined by a space, a query containing
                    // a space can match across the end of the label and the start of the package
                    // name.
                    for (Iterator<AppStatistic> iterator = statistics.iterator(); iterator.hasNext(); ) {
                        AppStatistic statistic = iterator.next();
                        if (!(statistic.appLabel + " " + statistic.packageName).toLowerCase(Locale.getDefault()).contains(word)) {
                            iterator.remove();
                        }
                    }

                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The list is replaced under its lock so the adapter never sees it
                            // half cleared.
                            synchronized (mNotificationList) {

                                mNotificationList.clear();
                                mNotificationList.addAll(statistics);

                                if (keepScrollPosition) {
                                    Parcelable recyclerViewState;
                                    // Layout manager state is saved before the adapter is
                                    // refreshed and restored after, so the visible rows don't jump
                                    // to the top.
                                    recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState(); //save reference to state of recycle view

                                    refreshList();

                                    mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                } else {
                                    refreshList();
                                }

                                if (mNotificationList.size() > 0) {
                                    mEmptyView.setVisibility(View.GONE);
                                } else {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                }
                                mLoadingView.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The work is done: quitting first lets loop() return, so the thread ends.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }).start();
        } else {
            // Remembered so onSharedPreferenceChanged runs the load once CAN_OPERATE turns true.
            mWaitingForCanOperate = true;
        }
    }

    private void refreshList() {

        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Usage stats cover the last seven days. They are fetched only when the preference is on,
        // on API 22 or later, and with usage access; otherwise they stay null.
        List<UsageStats> usageStatsList = null;
        if (getSharedPreferences().getBoolean(getString(R.string.KeyUseStatistics), getResources().getBoolean(R.bool.ValUseStatistics))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (mContext != null && AppUtils.hasUsageStatsPermission(getActivity())) {
                    UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                    if (usageStatsManager != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, -7);

                        usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, cal.getTimeInMillis(), System.currentTimeMillis());
                    }
                }
            }
        }

        int topCount = 0;
        int totalCount = 0;

        // The all-packages entry is skipped so it does not count twice. For example, apps with 5
        // and 3 plus an all-packages row of 8 give top 5 and total 8.
        synchronized (mNotificationList) {
            for (AppStatistic statistic : mNotificationList) {
                if (!statistic.packageName.equals("_com.zalnovia.timeline.allpackages")) {
                    if (statistic.count > topCount) {
                        topCount = statistic.count;
                    }
                    totalCount = totalCount + statistic.count;
                }
            }
        }

        if (adapter != null) {
            // setCount must come before setUsageStats, because setUsageStats derives its bar
            // ratios from the top and total counts.
            adapter.setCount(topCount, totalCount);
            adapter.setUsageStats(usageStatsList);

            // The adapter is attached the first time; after that NotificationsRefreshTask is
            // posted to the view's queue instead of being run at once.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(adapter);
            } else {
                mRecyclerView.post(new NotificationsRefreshTask(this));
            }

        } else {
            adapter = new NotificationCategoryAdapter(this);
            adapter.setCount(topCount, totalCount);
            adapter.setUsageStats(usageStatsList);
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Adapter position 0 is a header summarizing all notifications; every later position maps to
     * mNotificationList at position - 1.
     */
    public class NotificationCategoryAdapter extends RecyclerView.Adapter<NotificationCategoryAdapter.RecyclerViewHolder> {
        public class RecyclerViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout viewBackground;
            public RelativeLayout viewForeground;

            RecyclerViewHolder(View itemView) {
                super(itemView);
                viewBackground = (RelativeLayout) itemView.findViewById(R.id.view_background);
                viewForeground = (RelativeLayout) itemView.findViewById(R.id.view_foreground);
            }
        }

        private int mTopCount;
        private int mTotalCount;
        private long mTopUsageTime;
        private long mTotalUsageTime;
        /**
         * The two bar scales: whichever of top-count share and top-usage share is larger gets 1.0,
         * and the other is scaled down relative to it.
         */
        private float mCountRatio = 1.0f;
        private float mUsageRatio = 1.0f;
        /**
         * Pixel width available to a full bar: screen width minus 195 dp, computed on first use in
         * the bind runnable.
         */
        private int mBasicWidth;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        public final AllTabFragment fragment;
        public final Context context;
        public final LiveNotificationManager liveNotificationManager;

        private List<UsageStats> mUsageStats;

        public NotificationCategoryAdapter(AllTabFragment fragment) {
            this.fragment = fragment;
            context = fragment.mContext;
            liveNotificationManager = LiveNotificationManager.getInstance(context);
        }

        /**
         * Total usage sums every returned package, but top usage counts only packages present in
         * the list. With null input both times reset to 0 and the ratio fields keep their previous
         * values.
         */
        public void setUsageStats(List<UsageStats> usageStats) {
            mUsageStats = usageStats;

            mTotalUsageTime = 0;
            mTopUsageTime = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && usageStats != null) {
                synchronized (mNotificationList) {
                    for (UsageStats stats : usageStats) {
                        long time = stats.getTotalTimeInForeground();
                        mTotalUsageTime = mTotalUsageTime + time;

                        boolean found = false;
                        for (AppStatistic statistic : mNotificationList) {
                            if (stats.getPackageName().equals(statistic.packageName)) {
                                found = true;
                                break;
                            }
                        }

                        if (time > mTopUsageTime && found) {
                            mTopUsageTime = time;
                        }
                    }

                    // Example: top count 40 of 100 gives 0.4, and top usage 30 of 200 minutes
                    // gives 0.15. Since 0.4 > 0.15, mCountRatio is 1 and mUsageRatio is 0.375.
                    float countTop = (float) mTopCount / (float) mTotalCount;
                    float usageTop = (float) mTopUsageTime / (float) mTotalUsageTime;

                    if (countTop > usageTop) {
                        mCountRatio = 1.0f;
                        mUsageRatio = usageTop / countTop;
                    } else {
                        mCountRatio = countTop / usageTop;
                        mUsageRatio = 1.0f;
                    }
                }
            }
        }

        public void setCount(int topCount, int totalCount) {
            mTopCount = topCount;
            mTotalCount = totalCount;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_history_item, parent, false);

            RecyclerViewHolder vh = new RecyclerViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder holder, int position) {

            // The list lock is held for the whole bind, so the row read matches the size checked.
            synchronized (mNotificationList) {
                if (isPositionHeader(position)) {
                    // Header row: icon, subtitle and options are hidden, and the title shows the
                    // total count. The key set on the view is the all-packages key, which the
                    // click listener reads back.
                    final NotificationCategoryItem it2iView = (NotificationCategoryItem) holder.itemView;

                    it2iView.findViewById(R.id.first_image).setVisibility(View.GONE);
                    it2iView.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    it2iView.findViewById(R.id.sub_title).setVisibility(View.GONE);
                    it2iView.findViewById(R.id.view_option_container).setVisibility(View.GONE);

                    it2iView.setOnClickListener(new OpenSavedNotificationsListener(this, it2iView));
                    it2iView.findViewById(R.id.first_image_container).setVisibility(View.GONE);
                    it2iView.setKey("_com.zalnovia.timeline.allpackages");
                    it2iView.setSubKey(getString(R.string.all_notifications));
                    it2iView.setTitle(getString(R.string.all_notifications) + " (" + mTotalCount + ")");
                    it2iView.setSubTitle(getString(R.string.all_notifications));
                } else {

                    // Guards against a position beyond the current list size.
                    if (getItemCount() > position) {

                        final NotificationCategoryItem it2iView = (NotificationCategoryItem) holder.itemView;

                        AppStatistic statistic = mNotificationList.get(position - 1);
                        final String packageName = statistic.packageName;
                        final String appLabel = statistic.appLabel;
                        final int count = statistic.count;
                        final long lastDate = statistic.lastOccurredDate;


                        it2iView.findViewById(R.id.exclude_button).setOnClickListener(new ExcludeConfirmClickListener(this, it2iView));

                        // Favorite state comes from the package set stored in
                        // fragment.preferences, read again on every bind.
                        if (!AppUtils.loadFavoritePackages(fragment.preferences).contains(packageName)) {
                            // App is not marked as a favorite so set the empty favorite drawable to the favorite button's image view
                            ((ImageButton) it2iView.findViewById(R.id.favorite_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favorite_empty));
                        } else {
                            ((ImageButton) it2iView.findViewById(R.id.favorite_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favorite_fill));
                        }


                        it2iView.findViewById(R.id.favorite_button).setOnClickListener(new AddAppClickListener(this, it2iView));


                        it2iView.findViewById(R.id.first_image).setVisibility(View.VISIBLE);
                        it2iView.findViewById(R.id.icon_container).setVisibility(View.VISIBLE);

                        it2iView.setOnClickListener(new OpenSavedNotificationsClickListener(this, it2iView));
                        it2iView.findViewById(R.id.view_option_container).setVisibility(View.VISIBLE);
                        it2iView.findViewById(R.id.view_by_time).setOnClickListener(new OpenSavedNotificationsListener(this, it2iView));
                        // Key and label are read from the view at click time, so the handler
                        // follows whatever the recycled view was last bound to.
                        it2iView.findViewById(R.id.view_by_type).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = it2iView.getKey();
                                String appLabel = it2iView.getSubKey();

                                Intent intent = new Intent(mContext, NotificationTypeActivity.class);
                                intent.putExtra("PACKAGE_NAME", packageName);
                                intent.putExtra("APP_LABEL", appLabel);

                                startActivity(intent);
                            }
                        });

                        TextView lastEventTextView = (TextView) it2iView.findViewById(R.id.last_event_text);

                        String eventTitle = statistic.eventId;
                        String eventDetail = statistic.eventDetail;

                        // Builds the preview line. Without a title, the first ". "-separated
                        // sentence is dropped: "A. B. C" becomes "B. C", and a single sentence is
                        // kept whole. With a title, the text after the first period-tab-tab-space
                        // separator is used, falling back to the title. In both cases the result
                        // is cut to 50 characters.
                        if (eventDetail != null && !eventDetail.isEmpty()) {
                            if (eventTitle == null || eventTitle.isEmpty()) {

                                String[] splitEventDetail = eventDetail.split("\\.\\s");

                                if (splitEventDetail.length > 0) {

                                    String firstPart = splitEventDetail[0];

                                    if (splitEventDetail.length > 1) {
                                        eventDetail = eventDetail.substring(firstPart.length()).replaceAll("^\\.\\s", "");
                                    } else {
                                        eventDetail = firstPart;
                                    }
                                }

                            } else {

                                String[] splitEventDetail = eventDetail.split("\\.\\t\\t\\s");

                                if (splitEventDetail.length > 1) {
                                    eventDetail = splitEventDetail[1];
                                } else {
                                    eventDetail = eventTitle;
                                }
                            }

                            if (eventDetail.length() > 50) {
                                eventDetail = eventDetail.substring(0, 50);
                            }
                        }

                        // On API 24 and later the flagged fromHtml overload is used; older
                        // versions use the one-argument form. The title is rendered in black and
                        // followed by ". ".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            lastEventTextView.setText(Html.fromHtml("<font color='black'>" + eventTitle + ".&nbsp;</font>" + eventDetail, Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            lastEventTextView.setText(Html.fromHtml("<font color='black'>" + eventTitle + ".&nbsp;</font>" + eventDetail));
                        }

                        final View statisticsContainer = it2iView.findViewById(R.id.statistics_container);
                        // Bars are reset to zero width at bind so a recycled row doesn't briefly
                        // show another app's bars before the delayed runnable sets them.
                        statisticsContainer.findViewById(R.id.notifications_statistics_bar).getLayoutParams().width = 0;
                        statisticsContainer.findViewById(R.id.app_usage_statistics_bar).getLayoutParams().width = 0;

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                // A zero top or total count is replaced by this row's count, so
                                // the ratios below always have a nonzero divisor.
                                if (mTotalCount == 0) {
                                    mTotalCount = count;
                                }

                                if (mTopCount == 0) {
                                    mTopCount = count;
                                }

                                // Example: count 10, top 40, total 100, mBasicWidth 600 px and
                                // mCountRatio 1 give a 150 px bar and the text "10 / 10%".
                                float countRatio = (float) count / (float) mTopCount;
                                float countTotalRatio = (float) count / (float) mTotalCount;

                                // If no activity is available, the width stays 0 and bars fall
                                // back to the 1 dp minimum below.
                                if (mBasicWidth <= 0) {
                                    if (getActivity() != null) {
                                        Display display = getActivity().getWindowManager().getDefaultDisplay();
                                        Point size = new Point();
                                        display.getSize(size);
                                        int width = size.x;

                                        mBasicWidth = width - dpToPixel(195);
                                    }
                                }

                                float value = mBasicWidth * countRatio * mCountRatio;
                                // Bars never go below 1 dp, so every listed app shows at least a
                                // sliver.
                                if (value <= dpToPixel(1)) {
                                    value = dpToPixel(1);
                                }

                                ViewGroup.LayoutParams params = statisticsContainer.findViewById(R.id.notifications_statistics_bar).getLayoutParams();
                                params.width = (int) value;
                                statisticsContainer.findViewById(R.id.notifications_statistics_bar).setLayoutParams(params);

                                TextView statisticsText = (TextView) statisticsContainer.findViewById(R.id.notifications_statistics_text);
                                // %1d sets a minimum width of one, so numbers print in full; the
                                // percentage is truncated toward zero.
                                statisticsText.setText(String.format(Locale.getDefault(), "%1d / %1d%%", count, (int) (countTotalRatio * 100)));


                                boolean hideUsageBar = true;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    if (mContext != null) {
                                        if (mUsageStats != null) {

                                            UsageStats usageStats = null;
                                            // Finds this package's entry in the usage stats. The
                                            // usage bar is scaled by top usage and mUsageRatio,
                                            // and its text shows the share of total usage.
                                            for (Iterator iterator = mUsageStats.iterator(); iterator.hasNext(); ) {
                                                UsageStats stats = (UsageStats) iterator.next();
                                                if (stats.getPackageName().equals(packageName)) {
                                                    usageStats = stats;
                                                    break;
                                                }
                                            }

                                            if (usageStats != null) {

                                                statisticsContainer.findViewById(R.id.app_usage_statistics_container).setVisibility(View.VISIBLE);

                                                float topUsageRatio = (float) usageStats.getTotalTimeInForeground() / (float) mTopUsageTime;
                                                float totalUsageRatio = (float) usageStats.getTotalTimeInForeground() / (float) mTotalUsageTime;

                                                float value2 = mBasicWidth * topUsageRatio * mUsageRatio;
                                                if (value2 <= dpToPixel(1)) {
                                                    value2 = dpToPixel(1);
                                                }

                                                ViewGroup.LayoutParams params2 = statisticsContainer.findViewById(R.id.app_usage_statistics_bar).getLayoutParams();
                                                params2.width = (int) value2;
                                                statisticsContainer.findViewById(R.id.app_usage_statistics_bar).setLayoutParams(params2);

                                                TextView statisticsText2 = (TextView) statisticsContainer.findViewById(R.id.app_usage_statistics_text);
                                                statisticsText2.setText(String.format(Locale.getDefault(), "%1d%%", (int) (totalUsageRatio * 100)));

                                                hideUsageBar = false;
                                            }
                                        }
                                    }
                                }

                                // Hidden when usage is off, unsupported, or this package has no
                                // entry.
                                if (hideUsageBar) {
                                    statisticsContainer.findViewById(R.id.app_usage_statistics_container).setVisibility(View.GONE);
                                }
                            }
                        };

                        // bind runs on the UI thread, so this Handler posts the bar runnable back
                        // to it after 100 ms, once layout has settled.
                        Handler handler = new Handler();
                        handler.postDelayed(runnable, 100);


                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(lastDate);
                        // Subtitle uses the default locale's date-time format for the last event
                        // time.
                        String date = DateFormat.getDateTimeInstance().format(cal.getTime());

                        it2iView.findViewById(R.id.first_image_container).setVisibility(View.VISIBLE);

                        {
                            Drawable icon = null;
                            // An icon lookup that fails (for example, a package no longer
                            // installed) clears the image so a recycled row doesn't keep another
                            // app's icon.
                            try {
                                PackageManager packageManager = mContext.getPackageManager();
                                icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, 0));
                            } catch (Exception e) {
                                // ignore
                            }
                            if (icon != null) {
                                ((ImageView) it2iView.findViewById(R.id.first_image)).setImageDrawable(icon);
                            } else {
                                ((ImageView) it2iView.findViewById(R.id.first_image)).setImageDrawable(null);
                            }
                        }


                        // Key and subKey are stored on the view because the click listeners read
                        // them back at click time.
                        it2iView.setKey(packageName);
                        it2iView.setSubTitle(date);
                        it2iView.setSubKey(appLabel);
                        it2iView.setTitle(appLabel);
                    }
                }
            }
        }

        private void doNotifyItemMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public int getItemCount() {
            synchronized (mNotificationList) {
                // The extra one is the header, so an empty list still yields one row.
                return mNotificationList.size() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }

            return TYPE_ITEM;
        }

        /**
         * Returns 0 when detached. Example: 195 dp at density 2.0 is 390 px.
         */
        private int dpToPixel(int dp) {
            int converted = 0;

            if (getActivity() != null) {
                converted = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getResources().getDisplayMetrics()
                );
            }

            return converted;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

    }
}

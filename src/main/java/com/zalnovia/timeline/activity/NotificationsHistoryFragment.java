/*
 * Shows per-app notification statistics from the timeline database in a RecyclerView, with a
 * floating action menu to delete all entries, search by word or by date, and scroll back to the
 * top. loadNotificationList reads the statistics on a background thread and then swaps them into
 * mNotificationList on the UI thread. The inner adapter binds rows from that same list, and drag
 * moves reorder it on a single-thread executor before the new order is written back to the
 * database. Every read or write of mNotificationList locks on the list itself. Deletion runs in
 * DeleteService: a progress dialog follows the DELETING_PERCENTAGE preference and closes when a
 * DELETE_FINISHED broadcast arrives. The CAN_OPERATE preference gates loading, so a load requested
 * while it is false is put off until it turns true.
 */
package com.zalnovia.timeline.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.GlobalValues;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.database.TimelineDBOperations;
import com.zalnovia.timeline.database.TimelineStatistic;
import com.zalnovia.timeline.ui.NotificationHistoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets row drag events from the item touch helper, database-change callbacks between onResume and
 * onPause, and preference changes while attached. The host context must be a MainActivity, because
 * several handlers cast mContext and mActivity to it.
 */
public class NotificationsHistoryFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener, TimelineDBOperations.TimelineDBOperationsCallBack, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Backing list for the adapter. It is changed on the UI thread by loads and on the move
     * executor by drags, and read during bind and getItemCount, so each of these synchronizes on
     * this list.
     */
    private final ArrayList<TimelineStatistic> mNotificationList = new ArrayList<>();
    // Drag steps run one after another, in the order the user made them.
    private static final ExecutorService sMoveExecutor = Executors.newSingleThreadExecutor();
    /**
     * When true, a reload saves the layout manager's state before refreshList and restores it
     * afterward, so the scroll position survives a reload. The shown code only ever assigns it at
     * its declaration.
     */
    private boolean mKeepListPosition = true;
    /**
     * Set when the user opens a search screen or when setRefreshList is called. timelineDBChanged
     * reloads only while it is true.
     */
    private boolean mRefreshList = false;
    /**
     * Holds the last value passed to setUserVisibleHint, so setRefreshList reloads only while this
     * page is showing.
     */
    private boolean mIsVisibleToUser = false;
    /**
     * Set when a load is asked for while CAN_OPERATE is false. The next change of CAN_OPERATE to
     * true clears it and runs the load that was put off.
     */
    private boolean mWaitingForCanOperate = false;
    /**
     * Set by setContext or onAttach. Every context cast in this class assumes an Activity, most of
     * them a MainActivity.
     */
    private Context mContext;
    /**
     * Created lazily by the first refreshList and kept across view re-creation.
     */
    private TimelineEventsCursorAdapter mListAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionsMenu mFloatingActionMenu;
    /**
     * True from deleteTimelineEvents until the DELETE_FINISHED receiver fires or the fragment
     * detaches. While it is true, onResume skips reloading and collapseFloatingActionMenu always
     * reports the event as consumed.
     */
    private boolean mDeleting;
    /**
     * A new receiver is registered for each deletion. dismissDeletingProgressDialog unregisters it
     * and nulls it out.
     */
    private BroadcastReceiver mDeletingBroadcastReceiver;
    private AlertDialog mDeletingDialog;
    /**
     * Non-null only while the deletion dialog is up, so percentage updates that arrive after
     * dismissal are ignored.
     */
    private ProgressBar mProgressBar;
    /**
     * Cached by getSharedPreferences on first use.
     */
    private SharedPreferences mPrefs;
    private GlobalValues mGlobalValues;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public NotificationsHistoryFragment() {

    }

    /**
     * Lets the host supply a context before attach. onAttach overwrites it with the attaching
     * context.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mGlobalValues = GlobalValues.getInstance(mContext, true);

        // Registered both here and in onAttach. onDetach unregisters it.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        View view = inflater.inflate(R.layout.fragment_notifications_history, container,
                false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner is cleared at once because the reload finishes on its own thread and updates
        // the list when the data arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotificationList();

                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list_container);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mFloatingActionMenu = (FloatingActionsMenu) view.findViewById(R.id.floating_action_menu);

        // Remove-all action: after confirmation, deletion runs for the all-packages key with an
        // empty search word. The dialog is handed to the host through setShowingDialog before it
        // is shown.
        view.findViewById(R.id.floating_action_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteTimelineEvents("_com.zalnovia.timeline.allpackages", "");
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                Dialog dialog = builder.create();
                ((MainActivity) mContext).setShowingDialog(dialog);
                dialog.show();

                // Each menu action collapses the expanded menu once its own work has started.
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        // Date-search action. The picker opens on today's date. The constructor gets no date
        // listener; the positive button reads the picker's fields directly.
        view.findViewById(R.id.floating_action_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                // date picker dialog
                final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, null, year, month, day);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.search_go),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Turns the picked day into its last millisecond, 23:59:59.999
                                // local time, so dateSearch gets the end of that day rather than
                                // its start. For example, picking the 5th of a month yields the
                                // timestamp of the 5th at 23:59:59.999.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                                calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);

                                dateSearch(calendar.getTimeInMillis());
                            }
                        });
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                datePickerDialog.show();

                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        // Word-search action. The typed text is trimmed, and a word that is empty after trimming
        // starts no search: "  mail " searches for "mail", while "   " does nothing.
        view.findViewById(R.id.floating_action_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.search_title));
                LayoutInflater layoutInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If no inflater is available, no dialog appears, but the menu below still
                // collapses.
                if (layoutInflater != null) {
                    View baseView = layoutInflater.inflate(R.layout.search_dialog_layout, null, false);

                    final EditText searchWordView = (EditText) baseView.findViewById(R.id.search_word);
                    builder.setView(baseView);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String searchWord = searchWordView.getText().toString().trim();
                            if (!searchWord.isEmpty()) {
                                wordSearch(searchWord);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), null);
                    Dialog dialog = builder.create();
                    ((MainActivity) mContext).setShowingDialog(dialog);
                    dialog.show();
                }

                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        view.findViewById(R.id.floating_action_move_to_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to row 0 with no offset, without a smooth scroll.
                mLayoutManager.scrollToPositionWithOffset(0, 0);
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        });

        // Backdrop touches are consumed only when they collapse an open menu. Otherwise the method
        // returns false so the touch reaches the views beneath.
        view.findViewById(R.id.floating_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                    result = true;
                }

                return result;
            }
        });

        mEmptyView = view.findViewById(R.id.empty_view);
        // Loads the empty-state image through Glide into the empty view's image.
        Glide.with(mContext)
                .load(mContext.getResources().getDrawable(R.mipmap.ic_empty_box))
                .into((ImageView) mEmptyView.findViewById(R.id.empty_box));

        // Rows can be dragged up or down, and the swipe-direction argument is 0. Moves come back
        // through onMoved.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);

        // Applies the current label preference once the menu view exists, since later changes
        // arrive only through onSharedPreferenceChanged.
        changeFloatingActionMenuLabelVisibility();

        return view;
    }

    /**
     * Required by the listener interface; it does nothing here.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

    }

    /**
     * Each drag step is queued on the single-thread executor, so steps are applied to the list one
     * at a time in the order they arrive. The list is changed only when both positions are inside
     * it.
     */
    @Override
    public void onMoved(final int fromPosition, final int toPosition) {

        sMoveExecutor.execute(new Runnable() {
            @Override
            public void run() {

                synchronized (mNotificationList) {
                    if (mNotificationList.size() > fromPosition && mNotificationList.size() > toPosition) {
                        // Orders and package names are read before swapping, because afterward
                        // these positions hold different rows.
                        int order0 = mNotificationList.get(fromPosition).getListingOrder();
                        int order1 = mNotificationList.get(toPosition).getListingOrder();
                        String package0 = mNotificationList.get(fromPosition).getPackageName();
                        String package1 = mNotificationList.get(toPosition).getPackageName();

                        // Adjacent swaps move one row and shift the rows in between by one place.
                        // From 1 to 3 on [A,B,C,D], swap(1,2) gives [A,C,B,D] and swap(2,3) gives
                        // [A,C,D,B]. From 3 to 1, the result is [A,D,B,C].
                        if (fromPosition < toPosition) {
                            for (int i = fromPosition; i < toPosition; i++) {
                                Collections.swap(mNotificationList, i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(mNotificationList, i, i - 1);
                            }
                        }

                        // When neither row's listing order is 999999, only the two packages and
                        // their positions are written. Otherwise the whole list is written in its
                        // new order.
                        if (order0 != 999999 && order1 != 999999) {
                            TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext()).changeStatisticsListingOrder(
                                    package0, fromPosition, package1, toPosition);
                        } else {
                            TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext()).changeStatisticsListingOrder(mNotificationList);
                        }
                    }

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mListAdapter != null) {
                                mListAdapter.doNotifyItemMoved(fromPosition, toPosition);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the saved-notifications screen for all packages, filtered by the word. mRefreshList is
     * set so that, from then on, database changes reload this list. A failure to start the
     * activity is printed and ignored.
     */
    private void wordSearch(String searchWord) {
        mRefreshList = true;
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

    /**
     * Same as wordSearch, but it passes the end-of-day timestamp from the date picker instead of a
     * word.
     */
    private void dateSearch(long searchDate) {
        mRefreshList = true;
        Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
        intent.putExtra("APP_LABEL", getString(R.string.all_notifications));
        intent.putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages");
        intent.putExtra("SEARCH_DATE", searchDate);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the default preferences once and caches them. mContext must already be set.
     */
    private SharedPreferences getSharedPreferences() {
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        return mPrefs;
    }

    /**
     * Handles three keys. DELETING_PERCENTAGE moves the progress bar only while the dialog is up.
     * CAN_OPERATE turning true runs a load that was put off, and only if one was waiting. The
     * label key re-applies label visibility.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("DELETING_PERCENTAGE")) {
            if (mProgressBar != null) {
                // Reads the value again from the cached preferences instead of using the prefs
                // argument, with 0 as the default when it is absent.
                mProgressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
            }
        } else if (key.equals("CAN_OPERATE") && getSharedPreferences().getBoolean("CAN_OPERATE", true)) {
            if (mWaitingForCanOperate) {
                mWaitingForCanOperate = false;
                loadNotificationList();
            }
        } else if (key.equals("KeyShowFloatingActionButtonText")) {
            changeFloatingActionMenuLabelVisibility();
        }
    }

    /**
     * Shows or hides the text label beside each of the four menu buttons. Each label view is taken
     * from the button's R.id.fab_label tag. When the preference is unset, it defaults to true, so
     * labels are shown.
     */
    private void changeFloatingActionMenuLabelVisibility() {
        if (!getSharedPreferences().getBoolean("KeyShowFloatingActionButtonText", true)) {
            FloatingActionButton btn = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove);
            ((TextView) btn.getTag(R.id.fab_label)).setVisibility(View.GONE);

            FloatingActionButton calendarButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar);
            ((TextView) calendarButton.getTag(R.id.fab_label)).setVisibility(View.GONE);

            FloatingActionButton searchButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search);
            ((TextView) searchButton.getTag(R.id.fab_label)).setVisibility(View.GONE);

            FloatingActionButton moveToTopButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top);
            ((TextView) moveToTopButton.getTag(R.id.fab_label)).setVisibility(View.GONE);
        } else {
            FloatingActionButton btn = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove);
            ((TextView) btn.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);

            FloatingActionButton calendarButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar);
            ((TextView) calendarButton.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);

            FloatingActionButton searchButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search);
            ((TextView) searchButton.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);

            FloatingActionButton moveToTopButton = (FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top);
            ((TextView) moveToTopButton.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the event was handled. While a deletion runs, it always returns true.
     * Otherwise it returns true only when it collapsed an expanded menu, and false when the menu
     * was already closed or missing.
     */
    public boolean collapseFloatingActionMenu() {
        // While deleting, the event is always consumed
        boolean result = true;

        if (!mDeleting) {
            if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                mFloatingActionMenu.collapse();
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Reloads when the page becomes visible, but only if the fragment is attached to an activity,
     * since loading needs mContext and the views. Collapses the menu when the page is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (getActivity() != null) {
                loadNotificationList();
            }
        } else {
            if (mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()) {
                mFloatingActionMenu.collapse();
            }
        }
    }

    /**
     * Takes the attaching context as mContext and starts listening to preference changes, which
     * lets the deletion progress and deferred loads work.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mGlobalValues = GlobalValues.getInstance(mContext, true);

        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops preference callbacks, closes the deletion dialog and receiver, and clears the
     * keep-screen-on flag. If a deletion was still running, it sets STOP_DELETING to true and
     * drops the deleting state, because no receiver is left to report the finish.
     */
    @Override
    public void onDetach() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        dismissDeletingProgressDialog();
        if (mDeleting) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();
            mDeleting = false;
        }
        super.onDetach();
    }

    /**
     * Callers can switch auto-refresh on database changes on or off. Setting it also reloads at
     * once when the page is visible and attached.
     */
    public void setRefreshList(boolean refreshList) {
        mRefreshList = refreshList;
        if (mIsVisibleToUser) {
            if (getActivity() != null) {
                loadNotificationList();
            }
        }
    }

    /**
     * Registers for database-change callbacks. It skips the reload while a deletion runs, because
     * the DELETE_FINISHED receiver reloads when the deletion ends.
     */
    @Override
    public void onResume() {
        TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext()).setCallBack(this);
        if (!mDeleting) {
            loadNotificationList();
        }
        super.onResume();
    }

    /**
     * Removes the callback that onResume registered, so timelineDBChanged is only wired up while
     * resumed.
     */
    @Override
    public void onPause() {
        TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext()).removeCallBack(this);
        super.onPause();
    }

    /**
     * Keeps the screen on for the length of the deletion and shows a dialog that can't be
     * cancelled. Its progress bar is then driven by DELETING_PERCENTAGE changes. With no inflater,
     * no dialog is shown and mProgressBar stays null.
     */
    private void showDeleteProgressDialog() {
        Activity activity = ((Activity) mContext);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            View baseView = layoutInflater.inflate(R.layout.dialog_progress_bar, null, false);

            mProgressBar = (ProgressBar) baseView.findViewById(R.id.progress);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity).
                    setTitle(R.string.please_wait).setCancelable(false).
                    setView(baseView);

            mDeletingDialog = builder.create();
            mDeletingDialog.show();
        }
    }

    /**
     * Drops the progress bar so later percentage updates are ignored, and sets STOP_DELETING to
     * true.
     */
    private void cancelDeleteProgressDialog() {
        mProgressBar = null;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", true);
        editor.apply();
    }

    /**
     * Clears the keep-screen-on flag, unregisters the deletion receiver and dismisses the dialog.
     * Each field is nulled after use, so a second call doesn't unregister or dismiss again.
     */
    private void dismissDeletingProgressDialog() {
        Window window = ((Activity) mContext).getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDeletingBroadcastReceiver != null) {
            mContext.unregisterReceiver(mDeletingBroadcastReceiver);
            mDeletingBroadcastReceiver = null;
        }

        if (mDeletingDialog != null) {
            mProgressBar = null;
            mDeletingDialog.dismiss();
            mDeletingDialog = null;
        }
    }

    /**
     * The order matters. STOP_DELETING is reset first, so an earlier stop request doesn't carry
     * over. The finish receiver is registered before the service starts, so the DELETE_FINISHED
     * broadcast can't be missed. Then the dialog appears. Remove-all passes the all-packages key
     * with "", and exclude passes one package with null.
     */
    private void deleteTimelineEvents(String packageName, String searchWord) {
        mDeleting = true;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", false);
        editor.apply();

        mDeletingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On finish, it reloads before dismissing and clears mDeleting, so the list shows
                // what remains.
                loadNotificationList();
                dismissDeletingProgressDialog();
                mDeleting = false;
            }
        };

        mContext.registerReceiver(mDeletingBroadcastReceiver, new IntentFilter("DELETE_FINISHED"));

        showDeleteProgressDialog();

        Intent deleteIntent = new Intent(mContext, DeleteService.class);
        deleteIntent.putExtra("PACKAGE_NAME", packageName);
        deleteIntent.putExtra("SEARCH_WORD", searchWord);
        mContext.startService(deleteIntent);
    }

    /**
     * Can be called from a non-UI thread, so it hops to the UI thread. It reloads only when
     * mRefreshList is set and the KeyAutoRefresh preference, true by default, allows it.
     */
    @Override
    public synchronized void timelineDBChanged() {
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
     * When CAN_OPERATE is true, which is also the default, it first updates the empty view and
     * adapter from the current list for quick feedback, then fetches fresh statistics on a new
     * thread. When CAN_OPERATE is false, it only marks the load as waiting.
     */
    public void loadNotificationList() {
        if (getSharedPreferences().getBoolean("CAN_OPERATE", true)) {
            if (mNotificationList.size() > 1) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }

            refreshList();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The database query runs off the UI thread. Only the resulting list is passed
                    // back.
                    final ArrayList<TimelineStatistic> statistics = TimelineApplication.getTimelineDbOperations(mContext.getApplicationContext()).getTimelineStatistics();

                    ((MainActivity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is cleared and refilled under the lock, so bind and drag
                            // steps never see it half-replaced.
                            synchronized (mNotificationList) {
                                mNotificationList.clear();
                                mNotificationList.addAll(statistics);
                                // Saves the layout manager state before notifying the adapter and
                                // restores it afterward, so the rows keep their scroll position.
                                if (mKeepListPosition) {
                                    Parcelable recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                                    refreshList();
                                    mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                } else {
                                    refreshList();
                                }

                                // A list of one entry or none shows the empty view. Two or more
                                // entries hide it.
                                if (mNotificationList.size() > 1) {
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
     * Creates the adapter on first use. If the RecyclerView has no adapter yet, for example a view
     * re-created after the adapter was built, it attaches the existing one. Otherwise it posts
     * notifyDataSetChanged to the RecyclerView's queue instead of calling it directly.
     */
    private void refreshList() {
        if (mListAdapter != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mListAdapter);
            } else {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            mListAdapter = new TimelineEventsCursorAdapter(((Activity) mContext), mGlobalValues);
            mRecyclerView.setAdapter(mListAdapter);
        }
    }

    /**
     * Binds each position directly to the same index in mNotificationList. Drags and reloads
     * change that list and then notify this adapter.
     */
    public class TimelineEventsCursorAdapter extends RecyclerView.Adapter<TimelineEventsCursorAdapter.RecyclerViewHolder> {

        private Activity mActivity;
        private GlobalValues mGlobalValues;

        public TimelineEventsCursorAdapter(Activity activity, GlobalValues globalValues) {
            mActivity = activity;
            mGlobalValues = globalValues;
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_history_item, parent, false);
            layoutView.findViewById(R.id.detail).setVisibility(View.GONE);
            final RecyclerViewHolder viewHolder = new RecyclerViewHolder(layoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, final int position) {

            synchronized (mNotificationList) {
                if (mNotificationList.size() > position) {
                    final NotificationHistoryItem historyItem = ((NotificationHistoryItem) holder.itemView);
                    TimelineStatistic statistic = mNotificationList.get(position);
                    final String packageName = statistic.getPackageName();
                    String appLabel = statistic.getAppLable();
                    int count = statistic.getCount();
                    long date = statistic.getLastOccurredDate();

                    historyItem.findViewById(R.id.exclude_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String packageName = historyItem.getKey();

                            // The all-packages row can't be excluded.
                            if (!packageName.equals("_com.zalnovia.timeline.allpackages")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle(getString(R.string.exclude_title) + " " + historyItem.getSubKey());
                                builder.setMessage(getString(R.string.exclude_package_desc));
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletes that package's saved entries, then adds it to
                                        // ExcludingPackages if it is not already there. The set
                                        // returned by getStringSet is copied before it is changed,
                                        // because preference sets must not be modified in place.
                                        deleteTimelineEvents(packageName, null);
                                        Set<String> sas = new HashSet<>(mPrefs.getStringSet("ExcludingPackages", new HashSet<String>()));
                                        if (!sas.contains(packageName)) {
                                            sas.add(packageName);
                                            Set<String> newSas = new HashSet<>();
                                            newSas.addAll(sas);
                                            SharedPreferences.Editor spE = mPrefs.edit();
                                            spE.putStringSet("ExcludingPackages", newSas);
                                            spE.apply();
                                            ((MainActivity) mActivity).removeTab(packageName);

                                            mGlobalValues.updateExcludingPackages();
                                            mGlobalValues.excludePackageFromLiveNotifications(packageName);
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(android.R.string.cancel), null);
                                Dialog dialog = builder.create();
                                ((MainActivity) mContext).setShowingDialog(dialog);
                                dialog.show();
                            }
                        }
                    });

                    // Picks the filled or empty heart from whether the package is in the
                    // FavoritePackages collection the host loads.
                    ArrayList<String> favoritePackages = ((MainActivity) mActivity).loadCollection("FavoritePackages");
                    if (!favoritePackages.contains(packageName)) {
                        ((ImageButton) historyItem.findViewById(R.id.favorite_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favorite_empty));
                    } else {
                        ((ImageButton) historyItem.findViewById(R.id.favorite_button)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favorite_fill));
                    }

                    historyItem.findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String packageName = historyItem.getKey();

                            if (!packageName.equals("_com.zalnovia.timeline.allpackages")) {
                                ArrayList<String> favoritePackages = ((MainActivity) mActivity).loadCollection("FavoritePackages");

                                if (!favoritePackages.contains(packageName)) {
                                    // Without a purchase, only one favorite is allowed. With 0
                                    // favorites the tab is added. With 1 or more, the purchase
                                    // dialog opens instead. Tapping a package that is already a
                                    // favorite removes its tab.
                                    if (!((MainActivity) mContext).isPurchased() && favoritePackages.size() > 0) {
                                        ((MainActivity) mContext).showPurchaseDialog();
                                    } else {
                                        ((MainActivity) mActivity).addTab(packageName);
                                    }
                                } else {
                                    ((MainActivity) mActivity).removeTab(packageName);
                                }
                            }
                        }
                    });

                    // The all-packages row shows a left spacer in place of the icon, has no view
                    // options, and opens the unfiltered saved-notifications screen.
                    if (packageName.equals("_com.zalnovia.timeline.allpackages")) {
                        appLabel = getString(R.string.all_notifications);
                        historyItem.findViewById(R.id.content_left_space).setVisibility(View.VISIBLE);
                        historyItem.findViewById(R.id.icon_container).setVisibility(View.GONE);
                        historyItem.findViewById(R.id.view_option_container).setVisibility(View.GONE);
                        historyItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = historyItem.getKey();
                                String appLabel = historyItem.getSubKey();

                                final Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
                                intent.putExtra("PACKAGE_NAME", packageName);
                                intent.putExtra("APP_LABEL", appLabel);
                                intent.putExtra("SEARCH_WORD", "");
                                startActivity(intent);
                            }
                        });
                    } else {
                        // A package row shows its icon and view options. A row click and
                        // view_by_time both open saved notifications for this package with an
                        // empty search word. view_by_type opens the category screen.
                        historyItem.findViewById(R.id.content_left_space).setVisibility(View.GONE);
                        historyItem.findViewById(R.id.icon_container).setVisibility(View.VISIBLE);
                        historyItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = historyItem.getKey();
                                String appLabel = historyItem.getSubKey();

                                final Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
                                intent.putExtra("PACKAGE_NAME", packageName);
                                intent.putExtra("APP_LABEL", appLabel);
                                intent.putExtra("SEARCH_WORD", "");
                                startActivity(intent);
                            }
                        });
                        historyItem.findViewById(R.id.view_option_container).setVisibility(View.VISIBLE);
                        historyItem.findViewById(R.id.view_by_time).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = historyItem.getKey();
                                String appLabel = historyItem.getSubKey();

                                final Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
                                intent.putExtra("PACKAGE_NAME", packageName);
                                intent.putExtra("APP_LABEL", appLabel);
                                intent.putExtra("SEARCH_WORD", "");
                                startActivity(intent);
                            }
                        });
                        historyItem.findViewById(R.id.view_by_type).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String packageName = historyItem.getKey();
                                String appLabel = historyItem.getSubKey();

                                final Intent intent = new Intent(mContext, NotificationCategoryActivity.class);
                                intent.putExtra("PACKAGE_NAME", packageName);
                                intent.putExtra("APP_LABEL", appLabel);
                                startActivity(intent);
                            }
                        });
                    }

                    // The last-occurred time is formatted with the device's default date-time
                    // style and locale.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date);
                    String dateString = DateFormat.getDateTimeInstance().format(calendar.getTime());

                    int i = (int) (30 * getResources().getDisplayMetrics().density + 0.5f);

                    // Any failure in the icon lookup, such as a package that is not installed or
                    // the all-packages key, leaves dr null instead of breaking the bind.
                    Drawable dr = null;
                    try {
                        PackageManager pm = mContext.getPackageManager();
                        ApplicationInfo app = pm.getApplicationInfo(packageName, 0);

                        dr = pm.getApplicationIcon(app);
                    } catch (Exception e) {

                    }

                    // Package rows get their icon when one is found. Otherwise the image is
                    // cleared, so a recycled view does not keep the previous row's icon. The
                    // all-packages row hides the image container either way.
                    if (dr != null) {
                        if (packageName.equals("_com.zalnovia.timeline.allpackages")) {
                            historyItem.findViewById(R.id.first_image_container).setVisibility(View.GONE);
                        } else {
                            historyItem.findViewById(R.id.first_image_container).setVisibility(View.VISIBLE);
                            ImageView icon = (ImageView) historyItem.findViewById(R.id.first_image);
                            icon.setImageDrawable(dr);
                        }
                    } else {
                        if (packageName.equals("_com.zalnovia.timeline.allpackages")) {
                            historyItem.findViewById(R.id.first_image_container).setVisibility(View.GONE);
                        } else {
                            ImageView icon = (ImageView) historyItem.findViewById(R.id.first_image);
                            icon.setImageDrawable(null);
                        }
                    }

                    // The key and sub-key set here are what the click listeners read later. The
                    // title appends the count, for example a label with 12 entries reads "Label
                    // (12)".
                    historyItem.setKey(packageName);
                    historyItem.setSubTitle(dateString);
                    if (packageName.equals("_com.zalnovia.timeline.allpackages")) {
                        historyItem.setSubKey(getString(R.string.all_notifications));

                        historyItem.setTitle(getString(R.string.all_notifications) + " (" + count + ")");
                    } else {
                        historyItem.setSubKey(appLabel);
                        historyItem.setTitle(appLabel + " (" + count + ")");
                    }
                }
            }
        }

        /**
         * Public wrapper so onMoved can play the move animation for one row without a full reload.
         */
        public void doNotifyItemMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Reads the size under the lock, because drags and reloads change the list on other
         * threads.
         */
        @Override
        public int getItemCount() {
            synchronized (mNotificationList) {
                return mNotificationList.size();
            }
        }

        /**
         * Caches the row's background and foreground layouts when the holder is created.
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

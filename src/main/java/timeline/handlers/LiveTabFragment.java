/*
 * Shows the live notifications held by a shared LiveNotificationManager as a swipeable list, where
 * each row draws the notification's own layout. onCreateView builds the list, the floating menu
 * and its dialogs, then marks the view for loading. onResume registers the fragment as a manager
 * listener and does the first load, and onChanged reloads on the UI thread when a reload is forced
 * or auto refresh is on. loadNotificationList copies the matching manager entries into
 * mNotificationList, and refreshList hands that list to the RecyclerAdapter, which rebuilds each
 * row from its RemoteViews. Word and date searches open another activity instead of filtering
 * here.
 */
package timeline.handlers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.activity.SavedNotificationsActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.snackbar.Snackbar;

import app.sql.AppUtils;
import app.sql.LiveNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Live tab: lists LiveNotificationManager's entries, narrowed by the search word. It offers
 * swipe-to-remove, search, date search and per-package options (tie, fix, exclude).
 */
public class LiveTabFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        LiveNotificationManager.ChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    public LinearLayoutManager layoutManager;
    private FloatingActionsMenu mFloatingActionMenu;
    public RecyclerAdapter adapter;
    private final ArrayList<LiveNotificationManager.NotificationEntry> mNotificationList = new ArrayList<>();
    /**
     * The same list object as mNotificationList, not a copy, so code outside this class sees each
     * reload in place; the loader and the adapter both lock on this list.
     */
    public final List<LiveNotificationManager.NotificationEntry> entries = mNotificationList;
    public LiveNotificationManager liveNotificationManager;
    private Context mContext;
    public Context context;
    /**
     * When true, a reload saves the layout manager's state before it refreshes the adapter and
     * restores it afterwards, so the visible rows stay where they were.
     */
    public boolean keepScrollPosition = true;
    public ProgressBar progressBar;
    public SharedPreferences preferences;
    private View mEmptyView;
    private View mLoadingView;
    /**
     * Assigned outside the shown methods; onDetach reads it to write STOP_DELETING to preferences
     * and then resets it.
     */
    public boolean isDeleting;
    /**
     * Gates the auto refresh branch of onChanged; this class only ever assigns it true, at
     * construction and in the two searches.
     */
    private boolean mRefreshList = true;
    private boolean mIsVisibleToUser = false;
    /**
     * Set by the remove-all action so that the next onChanged reloads even when KeyAutoRefresh is
     * off; onChanged clears it after that reload.
     */
    private boolean mForceRefreshList = false;
    /**
     * Set at the end of onCreateView and consumed once by onResume, which then does the first load
     * for that view.
     */
    private boolean mWaitingForOnAttach = false;
    public AlertDialog progressDialog;
    public BroadcastReceiver deleteFinishedReceiver;
    public MainActivity activity;
    public AppUtils.Callback listener;
    /**
     * The word that applySearch passes on as the filter; the empty default lets every entry
     * through.
     */
    public String pendingQuery = "";
    /**
     * Read later by the copy loop when its UI runnable runs; null or empty keeps every entry, any
     * other value is tested with matches.
     */
    public String filter = "";
    public boolean suppressBack;
    public FloatingActionsMenu fabMenu;
    public boolean liveSelected;

    public LiveTabFragment() {
    }

    public void applySearch() {
        // The offset 0 is ignored by loadNotifications, so this is a full reload narrowed by
        // pendingQuery.
        loadNotifications(0, pendingQuery);
    }

    public void refresh() {
        applySearch();
    }

    public void onListRefreshed() {
        // Shows the empty view exactly when the last copy produced no entries.
        mEmptyView.setVisibility(mNotificationList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The live list has no pages, so the list is always loaded whole; filter narrows it.
     */
    public void loadNotifications(int offset, String filter) {
        // The field is stored because the background load reads this.filter later, when its posted
        // runnable runs, not the argument itself.
        this.filter = filter;
        loadNotificationList();
    }

    /**
     * An entry matches when its app label, title or text contains the word, ignoring case.
     */
    private static boolean matches(LiveNotificationManager.NotificationEntry entry, String word) {
        // Without extras the text to search is only the app label.
        String text = entry.appLabel;
        if (entry.notification != null && entry.notification.extras != null) {
            // Label, title and text are joined with spaces, e.g. label Mail, title Bob and text
            // Hello give Mail Bob Hello, which the word bob matches once both sides are
            // lowercased.
            text = text + " " + entry.notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " " + entry.notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        // text is null only when appLabel is null and there are no extras; both sides are
        // lowercased with the default locale before the substring test.
        return text != null && text.toLowerCase().contains(word.toLowerCase());
    }

    public static void refreshList(LiveTabFragment fragment) {
        // Gives code holding only a fragment reference a way to reach the private refreshList.
        fragment.refreshList();
    }

    public SharedPreferences getDeletePreferences() {
        // Returns the same lazily created default preferences that getSharedPreferences caches.
        return getSharedPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext was set in onAttach, which runs before onCreateView, so the views below can use
        // it.
        View view = inflater.inflate(R.layout.fragment_live_notifications, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a reload and hides the spinner at once; during the copy the
                // loading view shows progress, not the swipe spinner.
                loadNotificationList();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView = view.findViewById(R.id.list_container);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // The layout manager is kept in a field so the move-to-top button and the scroll save and
        // restore can reach it.
        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mFloatingActionMenu = view.findViewById(R.id.floating_action_menu);
        fabMenu = mFloatingActionMenu;
        FloatingActionButton floatingActionRemove = view.findViewById(R.id.floating_action_remove);
        floatingActionRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the manager is notified, so the following onChanged reloads
                        // even when KeyAutoRefresh is off.
                        mForceRefreshList = true;
                        // The clear runs under the manager's list lock, the same lock the copy
                        // loop takes, so a reload never walks the list while it is being cleared.
                        synchronized (liveNotificationManager.notifications) {
                            liveNotificationManager.notifications.clear();
                            liveNotificationManager.notifyListeners();
                        }
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                Dialog dialog = builder.create();
                ((MainActivity) mContext).setShowingDialog(dialog);
                dialog.show();
                // Every menu action collapses the menu afterwards so it does not stay open over
                // the list.
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        FloatingActionButton floatingActionCalendar = view.findViewById(R.id.floating_action_calendar);
        floatingActionCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date.
                Calendar mCalendar = Calendar.getInstance();
                int mYear = mCalendar.get(Calendar.YEAR);
                int mMonth = mCalendar.get(Calendar.MONTH);
                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

                // No date-set listener is passed; the chosen date is read from the picker when the
                // positive button is pressed.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        null, mYear, mMonth, mDay);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(android.R.string.search_go), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                                // DatePicker's getMonth is zero-based, like Calendar.MONTH, so the
                                // month is set without adjustment.
                                calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
                                // Together with the next three lines this moves the time to the
                                // last millisecond of the chosen day, e.g. picking the 5th gives
                                // 23:59:59.999 local time on the 5th, so the value marks the end
                                // of that day.
                                calendar.set(Calendar.HOUR_OF_DAY, 23);
                                calendar.set(Calendar.MINUTE, 59);
                                calendar.set(Calendar.SECOND, 59);
                                calendar.set(Calendar.MILLISECOND, 999);
                                dateSearch(calendar.getTimeInMillis());
                            }
                        });
                // The empty listener still puts a cancel button on the dialog; pressing it just
                // dismisses the dialog.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                datePickerDialog.show();

                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        FloatingActionButton floatingActionSearch = view.findViewById(R.id.floating_action_search);
        floatingActionSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.search_title));
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // If no inflater is returned, no dialog appears, but the menu still collapses
                // below.
                if (inflater != null) {
                    View searchDialogView = inflater.inflate(R.layout.search_dialog_layout, null, false);
                    final EditText searchWordView = searchDialogView.findViewById(R.id.search_word);

                    builder.setView(searchDialogView);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Surrounding whitespace is trimmed and blank input is dropped, so no
                            // search screen opens for it.
                            String word = searchWordView.getText().toString().trim();
                            if (!word.isEmpty())
                                wordSearch(word);
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), null);
                    Dialog alertDialog = builder.create();
                    ((MainActivity) mContext).setShowingDialog(alertDialog);
                    alertDialog.show();
                }
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        FloatingActionButton floatingActionMoveToTop = view.findViewById(R.id.floating_action_move_to_top);
        floatingActionMoveToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the first row with offset 0 and no animation.
                layoutManager.scrollToPositionWithOffset(0, 0);
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        View floatingBackground = view.findViewById(R.id.floating_background);
        floatingBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the dimmed background closes an open menu and is consumed; when the
                // menu is closed the touch returns false and passes through.
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                        return true;
                    }
                }
                return false;
            }
        });

        mEmptyView = view.findViewById(R.id.empty_view);
        mLoadingView = view.findViewById(R.id.loading_view);
        ImageView imageView = mEmptyView.findViewById(R.id.empty_box);
        // Glide loads the drawable into the empty-box image of the empty view.
        Glide.with(mContext).load(mContext.getResources().getDrawable(R.mipmap.ic_empty_box)).into(imageView);

        // Applies the label preference now, because the preference listener only reacts to later
        // changes.
        changeFloatingActionMenuLabelVisibility();

        // Drag directions are 0 and only left swipes are enabled; swipe results come back to
        // onSwiped through this fragment.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);

        // A new view gets its list when the fragment resumes.
        mWaitingForOnAttach = true;
        // The view is returned with no adapter yet; the first refreshList sets one.
        return view;
    }


    /**
     * Opens SavedNotificationsActivity for all packages with the word in SEARCH_WORD instead of
     * filtering this list; a failure to start it is printed and ignored.
     */
    private void wordSearch(String word) {
        mRefreshList = true;
        Intent resultViewer = new Intent(mContext, SavedNotificationsActivity.class);
        resultViewer.putExtra("APP_LABEL", getString(R.string.all_notifications));
        resultViewer.putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages");
        resultViewer.putExtra("SEARCH_WORD", word);
        try {
            startActivity(resultViewer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the same screen as wordSearch, with the end-of-day time in SEARCH_DATE instead of a
     * word.
     */
    private void dateSearch(long dateTime) {
        mRefreshList = true;
        Intent resultViewer = new Intent(mContext, SavedNotificationsActivity.class);
        resultViewer.putExtra("APP_LABEL", getString(R.string.all_notifications));
        resultViewer.putExtra("PACKAGE_NAME", "_com.zalnovia.timeline.allpackages");
        resultViewer.putExtra("SEARCH_DATE", dateTime);
        try {
            startActivity(resultViewer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is compared with key.equals, so the key passed in must not be null; the bar is
        // updated only while a progress dialog has set progressBar.
        if (key.equals("DELETING_PERCENTAGE") && progressBar != null) {
            // Reads from getSharedPreferences, the same object this listener was registered on,
            // with 0 as the default.
            progressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
        } else if (key.equals("KeyShowFloatingActionButtonText")) {
            changeFloatingActionMenuLabelVisibility();
        }
    }

    private void changeFloatingActionMenuLabelVisibility() {
        // The preference defaults to true, so labels show until it is turned off; all four buttons
        // are switched together.
        boolean isVisible = getSharedPreferences().getBoolean("KeyShowFloatingActionButtonText", true);
        if (!isVisible) {
            // The label of each menu button is read from the button's fab_label tag and cast to
            // TextView.
            TextView textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label);
            textView.setVisibility(View.GONE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label);
            textView.setVisibility(View.GONE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label);
            textView.setVisibility(View.GONE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label);
            textView.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label);
            textView.setVisibility(View.VISIBLE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label);
            textView.setVisibility(View.VISIBLE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label);
            textView.setVisibility(View.VISIBLE);

            textView = (TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        // Only this adapter's holders react; the swipe itself removes nothing, and
        // onBindViewHolder hides the background again when the row is rebound.
        if (viewHolder instanceof RecyclerAdapter.ItemViewHolder) {
            // The row stays swiped open on its background, whose delete button removes the entry.
            ((RecyclerAdapter.ItemViewHolder) viewHolder).backgroundView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded on every call; only becoming hidden acts, by collapsing an open menu.
        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (getActivity() != null) {
            }
        } else {
            if (mFloatingActionMenu != null) {
                if (mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        }
    }


    private SharedPreferences getSharedPreferences() {
        // Created on first use from mContext, so it needs onAttach to have run; later calls return
        // the cached instance.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        this.context = context;
        // The manager is fetched on each attach; onResume and onPause rely on it being set.
        liveNotificationManager = LiveNotificationManager.getInstance(mContext);
        // Registered here and removed in onDetach, so preference changes reach the fragment even
        // while it is paused.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // finishDeleting runs first to clear keep-screen-on, the receiver and any progress dialog.
        finishDeleting();
        if (isDeleting) {
            // If a delete was still running, STOP_DELETING is written with apply, which saves in
            // the background, and the flag is reset.
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();
            isDeleting = false;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Added before the first load so changes made during it are heard; onPause removes it, so
        // a paused fragment does not reload.
        liveNotificationManager.listeners.add(this);
        super.onResume();

        // This is the load of a view that onCreateView made.
        if (mWaitingForOnAttach) {
            // Cleared before loading, so a later resume of the same view does not load again.
            mWaitingForOnAttach = false;
            loadNotificationList();
        }
    }

    @Override
    public void onPause() {
        liveNotificationManager.listeners.remove(this);
        super.onPause();
    }

    /**
     * Undoes delete-time state; each part is guarded by a null check, so a second call only clears
     * the window flag again. mContext must be an Activity.
     */
    public void finishDeleting() {
        Activity activity = (Activity) mContext;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (deleteFinishedReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(deleteFinishedReceiver);
            deleteFinishedReceiver = null;
        }
        if (progressDialog != null) {
            // progressBar is dropped together with its dialog so onSharedPreferenceChanged stops
            // updating it.
            progressBar = null;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onChanged() {
        // The reload is posted to the UI thread because it touches views; before onAttach the
        // change is ignored.
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A forced reload takes priority and is consumed once; otherwise mRefreshList
                    // and KeyAutoRefresh, which defaults to true, decide.
                    if (mForceRefreshList) {
                        loadNotificationList();
                        mForceRefreshList = false;
                    } else if (mRefreshList) {
                        boolean autoRefreshList = getSharedPreferences().getBoolean("KeyAutoRefresh", true);
                        if (autoRefreshList) {
                            loadNotificationList();
                        }
                    }
                }
            });
        }
    }

    public void loadNotificationList() {
        // Before the fragment is added, the else branch retries after 500 ms, and again each time,
        // until it is added.
        if (getActivity() != null && isAdded()) {
            // The views are null before onCreateView; then the call does nothing, and it does not
            // retry either.
            if (mLoadingView != null && mEmptyView != null) {
                mLoadingView.setVisibility(View.VISIBLE);
                synchronized (mNotificationList) {
                    // Until the new copy is done, the empty view reflects the previous contents.
                    if (mNotificationList.size() > 0) {
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
                // This first refresh uses the old list, so the adapter exists and is set before
                // the copy runs.
                refreshList();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread needs its own Looper for Looper.myLooper below; runOnUiThread
                        // posts the copy to the main thread.
                        Looper.prepare();
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Lock order is mNotificationList first, then the manager's list;
                                // keep that order anywhere both are held.
                                synchronized (mNotificationList) {
                                    mNotificationList.clear();
                                    synchronized (liveNotificationManager.notifications) {
                                        for (LiveNotificationManager.NotificationEntry entry : liveNotificationManager.notifications) {
                                            // An entry with no notification can still match, since
                                            // matches then tests only its label.
                                            if (filter == null || filter.isEmpty() || matches(entry, filter)) {
                                                mNotificationList.add(entry);
                                            }
                                        }
                                    }
                                    // Saving and restoring the layout state around the refresh
                                    // keeps the scroll place, e.g. a list showing row 10 at the
                                    // top still shows row 10 at the top after the reload.
                                    Parcelable recyclerViewState = null;
                                    if (keepScrollPosition) {
                                        if (mRecyclerView.getLayoutManager() != null) {
                                            recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                                        }
                                        refreshList();
                                        if (mRecyclerView.getLayoutManager() != null) {
                                            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                                        }
                                    } else {
                                        refreshList();
                                    }
                                    // The empty view and loading view are set from the new copy,
                                    // still under the list lock.
                                    if (mNotificationList.size() == 0)
                                        mEmptyView.setVisibility(View.VISIBLE);
                                    else
                                        mEmptyView.setVisibility(View.GONE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                            }
                        });
                        // The work is done: quitting first lets loop() return, so the thread ends.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
            }
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadNotificationList();
                }
            };
            // new Handler() uses the calling thread's Looper, so this retry path needs a thread
            // with one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
        }
    }

    private void refreshList() {
        // Does nothing while detached, so a refresh posted before onAttach or after onDetach has
        // no effect.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (adapter != null) {
            // A view rebuilt by onCreateView starts without an adapter while the adapter field
            // survives, so the existing adapter is set again here.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(adapter);
            }
            // The refresh task is posted to the list view, so it runs on the UI thread after the
            // current message.
            mRecyclerView.post(new AppListRefreshTask(this));
        } else {
            // On the first call the new adapter is set straight away and no refresh task is
            // posted.
            adapter = new RecyclerAdapter(this);
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Holds no copy of its own: count and rows are read from mNotificationList under its lock, so
     * they follow the latest copy.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {
        public final LiveTabFragment fragment;

        RecyclerAdapter(LiveTabFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_notification_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            synchronized (mNotificationList) {
                // A position past the end of a list that shrank since layout is skipped and the
                // row is left as it was.
                if (holder == null || position >= mNotificationList.size())
                    return;
                FrameLayout parentView = holder.foregroundView;
                // A row left swiped open is closed again when it is bound.
                parentView.setTranslationX(0);
                holder.backgroundView.setVisibility(View.GONE);
                ImageButton deleteButton = holder.backgroundView.findViewById(R.id.delete_button);
                deleteButton.setVisibility(View.VISIBLE);
                // The listener receives the position captured at bind time, together with the
                // holder and its button.
                deleteButton.setOnClickListener(new SwipeRemoveClickListener(this, deleteButton, holder, position));
                // Old content is removed because holders are reused for other entries.
                parentView.removeAllViews();

                final LiveNotificationManager.NotificationEntry savedLiveNotification = mNotificationList.get(position);

                // Kept for the click handler; it may be null, and then a click falls back to
                // launching the app.
                final PendingIntent pendingIntent = savedLiveNotification.notification.contentIntent;

                RemoteViews remoteView = null;
                // for API >= 24
                if (Build.VERSION.SDK_INT >= 24) {
                    // From API 24 the builder is recovered from the posted notification, and the
                    // big view is tried before the normal one; any exception leaves remoteView
                    // null for the fallback below.
                    try {
                        //noinspection deprecation
                        Notification.Builder builder = Notification.Builder.recoverBuilder(parentView.getContext(), savedLiveNotification.notification);
                        remoteView = builder.createBigContentView();
                        if (remoteView == null)
                            remoteView = builder.createContentView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // for API < 24 and null remoteView from API >= 24
                if (remoteView == null) {
                    // From API 21 the stored big view is preferred over the normal one, below 21
                    // the normal one is preferred, e.g. on API 22 with both set the big view is
                    // shown.
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (savedLiveNotification.notification.bigContentView == null)
                            remoteView = savedLiveNotification.notification.contentView;
                        else
                            remoteView = savedLiveNotification.notification.bigContentView;
                    } else {
                        if (savedLiveNotification.notification.contentView == null)
                            remoteView = savedLiveNotification.notification.bigContentView;
                        else
                            remoteView = savedLiveNotification.notification.contentView;
                    }
                }

                View layout = null;
                if (remoteView != null) {
                    try {
                        // apply inflates the RemoteViews with the application context and returns
                        // a view that is not yet attached, hence the addView below.
                        layout = remoteView.apply(mContext.getApplicationContext(), parentView);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fallbacks run in order: send the notification's own intent, else
                                // launch the app's main activity, else show a snackbar.
                                boolean failed = true;
                                try {
                                    if (pendingIntent != null) {
                                        pendingIntent.send();
                                        failed = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (failed) {
                                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(savedLiveNotification.packageName);
                                    try {
                                        if (intent != null) {
                                            mContext.startActivity(intent);
                                            failed = false;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (failed) {
                                        Snackbar.make(mRecyclerView, getString(R.string.could_not_open_the_app), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        layout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showPackageOptionDialog(savedLiveNotification.tied, savedLiveNotification.positionFixed,
                                        savedLiveNotification.appLabel, savedLiveNotification.packageName);
                                // Returning true consumes the long press, so the release does
                                // not also click the row and open the app.
                                return true;
                            }
                        });
                        parentView.addView(layout);
                    } catch (Exception e) {
                        // If inflating or binding fails, the placeholder row is shown instead and
                        // the touch rewiring is skipped.
                        e.printStackTrace();
                        addEmptyView(parentView, savedLiveNotification.packageName);
                        return;
                    }
                    try {
                        // A plain View layout fails this cast, and the exception is ignored,
                        // leaving its listeners as set above.
                        reconfigureOnTouchListener((ViewGroup) layout);
                    } catch (Exception ignore) {

                    }
                } else {
                    addEmptyView(parentView, savedLiveNotification.packageName);
                }
            }
        }

        /**
         * Walks the view tree depth first. On ACTION_UP a child performs its click and consumes
         * the event; other events return false, so the child's own touch handling still runs.
         * Casting a leaf to ViewGroup throws ClassCastException, which ends the walk on that
         * branch.
         */
        private void reconfigureOnTouchListener(ViewGroup viewGroup) {
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View childView = viewGroup.getChildAt(idx);
                childView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                v.performClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Snackbar.make(mRecyclerView, getString(R.string.could_not_open_the_app), Snackbar.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                try {
                    reconfigureOnTouchListener((ViewGroup) childView);
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Builds the placeholder row for an entry with no view to draw: the title is hidden, the
         * subtitle explains, and a tap tries to launch the package, printing any failure.
         */
        private void addEmptyView(ViewGroup parentView, final String packageName) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                NotificationCategoryItem historyItem = (NotificationCategoryItem) inflater.inflate(R.layout.live_notification_empty_item, parentView, false);
                historyItem.findViewById(R.id.title).setVisibility(View.GONE);
                historyItem.setSubTitle(getString(R.string.empty_live_notifications));
                historyItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                parentView.addView(historyItem);
            }
        }

        @Override
        public int getItemCount() {
            synchronized (mNotificationList) {
                // The count is read under the same lock the loader holds while it rebuilds the
                // list.
                return mNotificationList.size();
            }
        }

        /**
         * The foreground frame holds the rendered notification, and the background holds the
         * delete button that a swipe reveals.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout backgroundView;
            public FrameLayout foregroundView;

            ItemViewHolder(View itemView) {
                super(itemView);
                backgroundView = itemView.findViewById(R.id.view_background);
                foregroundView = itemView.findViewById(R.id.view_foreground);
            }
        }
    }

    /**
     * Builds three option labels from the entry's current state: tie or untie, fix or unfix the
     * position, and exclude with the app label. The listener gets the package and both flags so it
     * can act on the chosen item.
     */
    private void showPackageOptionDialog(boolean tied, boolean positionFixed, final String packageLable, final String packageName) {
        String[] items;
        // Only the middle label depends on positionFixed; the first depends on tied alone.
        if (positionFixed) {
            items = new String[]{getString(tied ? R.string.untie_package : R.string.tie_package), getString(R.string.unfix_package_position),
                    getString(R.string.exclude_title) + " " + packageLable};
        } else {
            items = new String[]{getString(tied ? R.string.untie_package : R.string.tie_package), getString(R.string.fix_package_position),
                    getString(R.string.exclude_title) + " " + packageLable};
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(getString(R.string.select_live_option));

        // Passing -1 means no item is preselected. Item 0 toggles tying, item 1 the fixed position
        // of the package, and item 2 asks before excluding it.
        dialogBuilder.setSingleChoiceItems(items, -1, new PackageOptionsDialogListener(this, packageName, packageLable, tied, positionFixed));

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

        // Like the other dialogs, it is handed to the MainActivity before it is shown, so mContext
        // must be one.
        Dialog alertDialog = dialogBuilder.create();
        ((MainActivity) mContext).setShowingDialog(alertDialog);
        alertDialog.show();
    }

}

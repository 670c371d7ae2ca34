package com.zalnovia.timeline.activity;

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
import android.support.design.widget.Snackbar;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.GlobalValues;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.NotificationHistoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * This fragment lists the saved live notifications from GlobalValues. It offers swipe-to-remove,
 * search, date search and per-package options, and runs the package delete with a progress dialog.
 */
public class LiveNotificationsFragment extends Fragment implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
        GlobalValues.LiveNotificationsCallBack,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private FloatingActionsMenu mFloatingActionMenu;
    private LiveNotificationListAdapter mListAdapter;
    private final ArrayList<GlobalValues.SavedLiveNotification> mNotificationList = new ArrayList<>();
    private GlobalValues mGlobalValues;
    private Context mContext;
    private boolean mKeepListPosition = true;
    private ProgressBar mProgressBar;
    private SharedPreferences mPrefs;
    private View mEmptyView;
    private View mLoadingView;
    private boolean mDeleting;
    private boolean mRefreshList = false;
    private boolean mIsVisibleToUser = false;
    private boolean mForceRefreshList = false;
    private boolean mWaitingForOnAttach = false;
    private AlertDialog mDeletingDialog;
    private BroadcastReceiver mDeletingBroadcastReceiver;

    public LiveNotificationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_notifications, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotificationList();
                // The spinner is stopped at once, because loadNotificationList shows its own
                // loading view.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mRecyclerView = view.findViewById(R.id.list_container);
        // mContext must be set before the view is created; it is used to build the decoration and
        // the layout manager.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mFloatingActionMenu = view.findViewById(R.id.floating_action_menu);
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
                        // The reload happens in liveNotificationsChanged once the removal is
                        // reported, not here.
                        mForceRefreshList = true;
                        mGlobalValues.removeAllLiveNotifications();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                Dialog dialog = builder.create();
                ((MainActivity) mContext).setShowingDialog(dialog);
                dialog.show();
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
                Calendar mCalendar = Calendar.getInstance();
                int mYear = mCalendar.get(Calendar.YEAR);
                int mMonth = mCalendar.get(Calendar.MONTH);
                int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        null, mYear, mMonth, mDay);
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(android.R.string.search_go), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The search date is set to the last millisecond of the chosen day
                                // (23:59:59.999), so results include the whole day. DatePicker and
                                // Calendar both count months from 0, so the month passes through
                                // unchanged.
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
                if (inflater != null) {
                    View searchDialogView = inflater.inflate(R.layout.search_dialog_layout, null, false);
                    final EditText searchWordView = searchDialogView.findViewById(R.id.search_word);

                    builder.setView(searchDialogView);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String word = searchWordView.getText().toString().trim();
                            // A blank or whitespace-only search word starts no search.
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
                mLayoutManager.scrollToPositionWithOffset(0, 0);
                if (mFloatingActionMenu != null) {
                    if (mFloatingActionMenu.isExpanded()) {
                        mFloatingActionMenu.collapse();
                    }
                }
            }
        });

        View floatingBackground = view.findViewById(R.id.floating_background);
        // A touch on the backdrop is consumed only when it collapses an expanded menu; otherwise
        // it passes through.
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

        mEmptyView = view.findViewById(R.id.empty_view);
        mLoadingView = view.findViewById(R.id.loading_view);
        ImageView imageView = mEmptyView.findViewById(R.id.empty_box);
        Glide.with(mContext).load(mContext.getResources().getDrawable(R.mipmap.ic_empty_box)).into(imageView);

        changeFloatingActionMenuLabelVisibility();

        // Items can only be swiped left and cannot be dragged; a swipe ends in onSwiped.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0,
                ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);

        return view;
    }


    private void wordSearch(String word) {
        // This marks the list for reloading so changes made while the results screen is open show
        // up on return.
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

    private void dateSearch(long dateTime) {
        // Same as in wordSearch: the list is marked for reloading while the results screen is
        // open.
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

    /**
     * Returns true when it handled the call. While a delete is running it always returns true and
     * leaves the menu alone.
     */
    public boolean collapseFloatingActionMenu() {
        if (mDeleting) {
            return true;
        }
        if (mFloatingActionMenu != null) {
            if (mFloatingActionMenu.isExpanded()) {
                mFloatingActionMenu.collapse();
                return true;
            }
        }
        return false;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The delete progress reaches this fragment as a percentage stored in shared preferences;
        // it is shown only while the progress dialog exists.
        if (key.equals("DELETING_PERCENTAGE") && mProgressBar != null) {
            mProgressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
        } else if (key.equals("KeyShowFloatingActionButtonText")) {
            changeFloatingActionMenuLabelVisibility();
        }
    }

    /**
     * Each label TextView is taken from its button's tag under R.id.fab_label. The preference
     * defaults to showing the labels.
     */
    private void changeFloatingActionMenuLabelVisibility() {
        boolean isVisible = getSharedPreferences().getBoolean("KeyShowFloatingActionButtonText", true);
        if (!isVisible) {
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
        if (viewHolder instanceof LiveNotificationListAdapter.RecyclerViewHolder) {
            int itemCount = mListAdapter.getItemCount();
            // The swiped position is checked against the adapter count because the row may already
            // be gone from the list.
            if (itemCount > position) {
                mGlobalValues.removeLiveNotification(position);
            }
            // The list is always reloaded, so a swiped row that was not removed slides back into
            // place.
            loadNotificationList();
        }
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (getActivity() != null) {
            }
        } else {
            // When the page becomes hidden, an expanded menu is collapsed so it is not left open
            // off-screen.
            if (mFloatingActionMenu != null) {
                if (mFloatingActionMenu.isExpanded()) {
                    mFloatingActionMenu.collapse();
                }
            }
        }
    }

    /**
     * When the fragment has no activity yet, the load is deferred to onResume through
     * mWaitingForOnAttach.
     */
    public void setRefreshList(boolean refreshList) {
        mRefreshList = refreshList;
        if (mRefreshList) {
            if (getActivity() != null) {
                loadNotificationList();
            } else {
                mWaitingForOnAttach = true;
            }
        }
    }


    /**
     * The preferences are created lazily and cached; mContext must already be set, which onAttach
     * or setContext does.
     */
    private SharedPreferences getSharedPreferences() {
        if (mPrefs == null)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return mPrefs;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mGlobalValues = GlobalValues.getInstance(mContext);
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        dismissDeletingProgressDialog();
        // Once detached, the finish receiver is unregistered and the dialog is gone, so a running
        // delete is told to stop through the STOP_DELETING preference.
        if (mDeleting) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("STOP_DELETING", true);
            editor.apply();
            mDeleting = false;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        // The change callback is registered only between onResume and onPause, so no UI work is
        // triggered while the fragment is not in the foreground.
        mGlobalValues.addLiveNotificationsCallBack(this);
        super.onResume();

        // This is a load that setRefreshList deferred because the fragment had no activity at the
        // time.
        if (mWaitingForOnAttach) {
            mWaitingForOnAttach = false;
            loadNotificationList();
        }
    }

    @Override
    public void onPause() {
        mGlobalValues.removeListNotificationsCallBack(this);
        super.onPause();
    }

    private void showDeleteProgressDialog() {
        Activity activity = (Activity) mContext;
        // The screen is kept on while deleting; dismissDeletingProgressDialog clears the flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View dialogView = inflater.inflate(R.layout.dialog_progress_bar, null, false);

            mProgressBar = dialogView.findViewById(R.id.progress);

            mDeletingDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.please_wait)
                    .setCancelable(false)
                    .setView(dialogView)
                    .create();

            mDeletingDialog.show();
        }
    }

    private void cancelDeleteProgressDialog() {
        mProgressBar = null;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", true);
        editor.apply();
    }

    private void dismissDeletingProgressDialog() {
        Activity activity = (Activity) mContext;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The receiver field is nulled after unregistering, so a second dismiss, for example from
        // onDetach after the finish broadcast, does not unregister the same receiver twice.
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

    // delete timeline events with the same package name through DeleteService
    private void deleteTimelineEvents(String packageName, String searchWord) {
        // STOP_DELETING is cleared before the service starts; otherwise a stop request left over
        // from an earlier delete would still be set.
        mDeleting = true;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("STOP_DELETING", false);
        editor.apply();
        mDeletingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadNotificationList();
                dismissDeletingProgressDialog();
                mDeleting = false;
            }
        };
        // The receiver is registered before the service starts, so a DELETE_FINISHED broadcast
        // cannot arrive before anyone is listening.
        mContext.registerReceiver(mDeletingBroadcastReceiver, new IntentFilter("DELETE_FINISHED"));
        showDeleteProgressDialog();
        Intent deleteService = new Intent(mContext, DeleteService.class);
        deleteService.putExtra("PACKAGE_NAME", packageName);
        deleteService.putExtra("SEARCH_WORD", searchWord);
        mContext.startService(deleteService);
    }

    @Override
    public void liveNotificationsChanged() {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A forced refresh, requested after removing all entries, reloads even when
                    // automatic refresh is off. Otherwise the list reloads only if a refresh was
                    // requested and KeyAutoRefresh allows it, which defaults to true.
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
        if (getActivity() != null && isAdded()) {
            if (mLoadingView != null && mEmptyView != null) {
                mLoadingView.setVisibility(View.VISIBLE);
                // The visibility set here is provisional, from the list as it stood before
                // reloading; the block posted below corrects it once the fresh list is in place.
                synchronized (mNotificationList) {
                    if (mNotificationList.size() > 1) {
                        mEmptyView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
                refreshList();
                // The list is rebuilt inside a Runnable posted back to the UI thread, so the
                // adapter and every other reader of mNotificationList see the change on the thread
                // that draws the list.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mNotificationList) {
                                    mNotificationList.clear();
                                    mNotificationList.addAll(mGlobalValues.getSavedLiveNotifications());
                                    Parcelable recyclerViewState = null;
                                    // The layout manager state is saved before notifying and
                                    // restored afterwards, so a reload keeps the user's scroll
                                    // position instead of jumping to the top.
                                    if (mKeepListPosition) {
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
                                    if (mNotificationList.size() == 0)
                                        mEmptyView.setVisibility(View.VISIBLE);
                                    else
                                        mEmptyView.setVisibility(View.GONE);
                                    mLoadingView.setVisibility(View.GONE);
                                }
                            }
                        });
                        Looper.loop();
                    }
                }).start();
            }
        } else {
            // Not attached yet, so there is no activity to post to; retry every 500 ms until the
            // fragment is added.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadNotificationList();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 500);
        }
    }

    private void refreshList() {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (mListAdapter != null) {
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mListAdapter);
            }
            // The notify is posted rather than run directly, so it runs after any layout pass in
            // progress on the RecyclerView.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.notifyDataSetChanged();
                }
            });
        } else {
            // The first call only creates and attaches the adapter; setting an adapter already
            // triggers a full bind, so no notify is needed here.
            mListAdapter = new LiveNotificationListAdapter();
            mRecyclerView.setAdapter(mListAdapter);
        }
    }

    /**
     * The adapter renders each saved live notification by applying its own RemoteViews into the
     * row's foreground FrameLayout.
     */
    public class LiveNotificationListAdapter extends RecyclerView.Adapter<LiveNotificationListAdapter.RecyclerViewHolder> {
        LiveNotificationListAdapter() {
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_notification_item, parent, false);
            return new RecyclerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            synchronized (mNotificationList) {
                // A holder can be bound for a position past the end when the list shrank after the
                // last notify; such rows are left as they are.
                if (holder == null || position >= mNotificationList.size())
                    return;
                FrameLayout parentView = holder.viewForeground;
                // Holders are recycled, so the previous row's inflated notification view must be
                // removed before a new one is added.
                parentView.removeAllViews();

                final GlobalValues.SavedLiveNotification savedLiveNotification = mNotificationList.get(position);

                final PendingIntent pendingIntent = savedLiveNotification.notification.contentIntent;

                RemoteViews remoteView = null;
                // for API >= 24
                if (Build.VERSION.SDK_INT >= 24) {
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
                    // On API 21+ the expanded view wins when present; below 21 the collapsed view
                    // wins. Either way the other one is used only when the preferred one is null.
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
                        layout = remoteView.apply(mContext.getApplicationContext(), parentView);
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opening falls through three stages: the notification's own
                                // content intent, then the app's launch intent, then a Snackbar
                                // when neither worked.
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
                                showPackageOptionDialog(savedLiveNotification.positionFixed,
                                        savedLiveNotification.packageLable, savedLiveNotification.packageName);
                                // Returning false leaves the long press unconsumed, so other
                                // listeners still receive it.
                                return false;
                            }
                        });
                        parentView.addView(layout);
                    } catch (Exception e) {
                        e.printStackTrace();
                        addEmptyView(parentView, savedLiveNotification.packageName);
                        return;
                    }
                    try {
                        // The cast fails when the applied layout is not a ViewGroup; then there
                        // are no children to rewire and the exception is ignored.
                        reconfigureOnTouchLister((ViewGroup) layout);
                    } catch (Exception ignore) {

                    }
                } else {
                    addEmptyView(parentView, savedLiveNotification.packageName);
                }
            }
        }

        /**
         * Walks every descendant of the applied notification view and makes a finger lift act as a
         * click. Leaves are not ViewGroups, so the cast in the recursive call throws and is
         * ignored; that is what ends the recursion.
         */
        private void reconfigureOnTouchLister(ViewGroup viewGroup) {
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
                            // Consuming ACTION_UP keeps the child's own click handling from
                            // running a second time after performClick.
                            return true;
                        }
                        return false;
                    }
                });
                try {
                    reconfigureOnTouchLister((ViewGroup) childView);
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * This placeholder is used when the notification has no view to render, or when applying
         * its view failed. Tapping it tries to launch the app, and any failure is only printed.
         */
        private void addEmptyView(ViewGroup parentView, final String packageName) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                NotificationHistoryItem historyItem = (NotificationHistoryItem) inflater.inflate(R.layout.live_notification_empty_item, parentView, false);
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
            // The count is read under the same lock the reload uses, so it never sees the list
            // halfway through being rebuilt.
            synchronized (mNotificationList) {
                return mNotificationList.size();
            }
        }

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout viewBackground;
            public FrameLayout viewForeground;

            RecyclerViewHolder(View itemView) {
                super(itemView);
                viewBackground = itemView.findViewById(R.id.view_background);
                viewForeground = itemView.findViewById(R.id.view_foreground);
            }
        }
    }

    private void showPackageOptionDialog(boolean positionFixed, final String packageLable, final String packageName) {
        String[] items;
        if (positionFixed) {
            items = new String[]{getString(R.string.unfix_package_position),
                    getString(R.string.exclude_title) + " " + packageLable};
        } else {
            items = new String[]{getString(R.string.fix_package_position),
                    getString(R.string.exclude_title) + " " + packageLable};
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(getString(R.string.select_live_option));

        // Passing -1 means no item is preselected. Item 0 toggles the fixed position of the
        // package, and item 1 asks before excluding it.
        dialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (positionFixed) {
                        unfixPackagePosition(packageName);
                    } else {
                        fixPackagePosition(packageName);
                    }
                    dialog.dismiss();
                } else if (which == 1) {
                    excludePackage(packageLable, packageName);
                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

        Dialog alertDialog = dialogBuilder.create();
        ((MainActivity) mContext).setShowingDialog(alertDialog);
        alertDialog.show();
    }

    private void fixPackagePosition(String packageName) {
        mGlobalValues.fixPackagePosition(packageName);
    }

    private void unfixPackagePosition(String packageName) {
        mGlobalValues.unfixPackagePosition(packageName);
    }

    private void excludePackage(String packageLable, final String packageName) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(getString(R.string.exclude_title) + " " + packageLable);
        dialogBuilder.setMessage(getString(R.string.exclude_package_desc));
        dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // mPrefs is already set here, because onAttach called getSharedPreferences.
                Set<String> mSelectedPackages = mPrefs.getStringSet("ExcludingPackages", new HashSet<String>());
                if (mSelectedPackages != null) {
                    if (!mSelectedPackages.contains(packageName)) {
                        mSelectedPackages.add(packageName);
                        // The set stored below is a new instance, not the one getStringSet
                        // returned.
                        Set<String> newSet = new HashSet<>(mSelectedPackages);

                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putStringSet("ExcludingPackages", newSet);
                        editor.apply();

                        // After the package is added to the exclusion set, its saved events are
                        // deleted, its tab is removed and the live list is told to drop it.
                        deleteTimelineEvents(packageName, null);
                        ((MainActivity) mContext).removeTab(packageName);
                        mGlobalValues.updateExcludingPackages();
                        mGlobalValues.excludePackageFromLiveNotifications(packageName);
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);
        Dialog alertDialog = dialogBuilder.create();
        ((MainActivity) mContext).setShowingDialog(alertDialog);
        alertDialog.show();
    }
}

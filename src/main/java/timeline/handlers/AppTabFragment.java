/*
 * Shows one app's saved timeline events as a paged RecyclerView list inside a tab, with a floating
 * menu for delete-all, date search, word search and scroll-to-top. loadNotificationList queries
 * TimelineStore for one page on a worker thread, using the current word and date filters. It then
 * replaces or appends mNotificationList on the UI thread, and the inner adapter reads that list
 * under the same lock. Lifecycle calls gate loading: onCreateView sets mWaitingForOnAttach,
 * onResume consumes it, and a false CAN_OPERATE preference defers a load until the preference
 * turns true. Deleting hands the filters to DeleteService and shows a progress dialog fed by the
 * DELETING_PERCENTAGE preference; finishDeleting tears that down. The menu's word and date
 * searches open SavedNotificationsActivity, while applySearch refilters this list from
 * pendingQuery.
 */
package timeline.handlers;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.util.DisplayMetrics;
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
import com.bumptech.glide.request.RequestOptions;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.activity.SavedNotificationsActivity;
import com.zalnovia.timeline.ui.EndlessRecyclerViewScrollListener;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.zalnovia.timeline.ui.RecyclerItemTouchHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.flexbox.FlexboxLayout;

import app.sql.AppUtils;
import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as three listeners. It is a TimelineStore listener from onCreateView until onDestroy, the
 * swipe listener of the RecyclerItemTouchHelper built in onCreateView, and a preference listener
 * from onCreateView until onDetach.
 */
public class AppTabFragment extends Fragment
		implements TimelineStore.Listener, RecyclerItemTouchHelper.RecyclerItemTouchHelperListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Sent as APP_LABEL to SavedNotificationsActivity by both search methods.
	 */
	public String label = "";
	/**
	 * Package whose events are listed. It is passed to every TimelineStore query and to
	 * DeleteService, and it is copied into the adapter when the adapter is built.
	 */
	public String packageName = "";
	/**
	 * Word filter for this list. A null or empty value means no word filter, because
	 * loadNotificationList checks both before choosing a word query.
	 */
	private String mSearchWord = "";
	/**
	 * Sent with the word to the store and to DeleteService; when it is true at view creation,
	 * onCreateView hides the search button.
	 */
	private boolean mStartWith = false;
	/**
	 * Date filter in milliseconds. Zero or less means no date filter; loadNotificationList applies
	 * it only when it is above 0.
	 */
	private long mSearchDate = 0;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	public LinearLayoutManager layoutManager;
	private EndlessRecyclerViewScrollListener mEndlessRecyclerViewScrollListener;
	private SharedPreferences mPrefs;
	/**
	 * When true, adding a non-empty page saves the layout manager state before refreshList and
	 * restores it after, so the visible position does not jump.
	 */
	public boolean keepScrollPosition = true;
	private Context mContext;
	private FloatingActionsMenu mFloatingActionMenu;
	private View mEmptyView;
	private View mLoadingView;
	private boolean mRefreshList = false;
	/**
	 * Backing list of the adapter. It is also the lock object that loadNotificationList's UI step
	 * and every adapter read take before touching it.
	 */
	private final ArrayList<TimelineEvent> mNotificationList = new ArrayList();
	/**
	 * Public alias of the same list object, so changes made through either name are seen by both.
	 */
	public final List<TimelineEvent> items = mNotificationList;
	private ProgressBar mProgressBar;
	private AlertDialog mDeletingDialog;
	private BroadcastReceiver mDeletingBroadcastReceiver;
	/**
	 * Set by deleteTimelineEvents. While it is true, onResume skips the pending first load, and
	 * onDestroy writes STOP_DELETING.
	 */
	public boolean isDeleting;
	private ArrayList<TimelineEvent> mSearchResult = new ArrayList<>();
	public NotificationListAdapter adapter;
	/**
	 * One-based page index given to TimelineStore. The worker thread sets it to 1 for a fresh load
	 * and increments it for each appended page.
	 */
	private int eventPage = 1;
	/**
	 * Set when a load was refused because CAN_OPERATE was false. onSharedPreferenceChanged clears
	 * it and reruns a fresh load once that preference turns true.
	 */
	private boolean mWaitingForCanOperate = false;
	private boolean mIsVisibleToUser = false;

	/**
	 * Records the visibility hint in mIsVisibleToUser after passing it to the base class.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisibleToUser = isVisibleToUser;
		if(isVisibleToUser){
			getActivity();
		}
	}

	public MainActivity activity;
	public AppUtils.Callback listener;
	/**
	 * Staged search word; only applySearch copies it into mSearchWord.
	 */
	public String pendingQuery = "";
	public boolean suppressBack;
	public FloatingActionsMenu fabMenu;
	public boolean selected;
	public View rootView;
	/**
	 * Rows per page; TimelineStore.getTimelineEvents pages hold 50 rows.
	 */
	public int limit = 50;

	// The search word narrows this tab's list to the items whose detail contains it
	public void applySearch(){
		// The field is replaced before the load starts because the worker thread reads mSearchWord
		// when it runs, not when the load is requested.
		mSearchWord = pendingQuery;
		loadNotificationList(false);
	}

	/**
	 * Goes through applySearch, so any staged pendingQuery takes effect as well as reloading from
	 * page 1.
	 */
	public void refresh(){
		applySearch();
	}

	/**
	 * Reloads from page 1 with the filters already in place and leaves pendingQuery unapplied.
	 */
	public void reload(){
		loadNotificationList(false);
	}

	/**
	 * Offset 0 reloads the list from its first page; any other offset appends the page it starts.
	 */
	public void loadPage(int offset, int limit){
		eventPage = offset / limit;
		loadNotificationList(offset > 0);
	}

	public Activity getHostActivity(){
		return getActivity();
	}

	/**
	 * Static entry points that forward to the private refreshList and wordSearch, so code outside
	 * the fragment can reach them.
	 */
	public static void updateList(AppTabFragment appTab){
		appTab.refreshList();
	}

	public static void searchFor(AppTabFragment appTab, String word){
		appTab.wordSearch(word);
	}

	/**
	 * Binds the views and wires the refresh, paging, menu, swipe and empty-state handlers, then
	 * marks the view as needing its first load. mContext must already be set by onAttach, because
	 * the decoration, layout manager, dialogs and Glide calls here are all built from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_favorite, container, false);
		// rootView and fabMenu expose the same objects as the private view fields.
		rootView = root;
		mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
		mRecyclerView = root.findViewById(R.id.list_container);
		mFloatingActionMenu = root.findViewById(R.id.floating_action_menu);
		fabMenu = mFloatingActionMenu;
		mEmptyView = root.findViewById(R.id.empty_view);
		mLoadingView = root.findViewById(R.id.loading_view);

		// The matching unregister is in onDetach, so this registration pairs with detach rather
		// than with the view's lifetime.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// List swipe listener
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The load runs asynchronously and shows its own loading view, so the pull
						// gesture's spinner is stopped at once instead of when the data arrives.
						loadNotificationList(false);
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
		);

		mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
		layoutManager = new LinearLayoutManager(mContext);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		// List scroll listener
		mEndlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to the list
				// Add whatever code is needed to append new items to the bottom of the list
				loadNotificationList(true);
			}
			@Override
			public int getFooterViewType(int i) {
				return -1;
			}
		};
		// Adds the scroll listener to RecyclerView
		mRecyclerView.addOnScrollListener(mEndlessRecyclerViewScrollListener);

		// Floating action
		mFloatingActionMenu.findViewById(R.id.floating_action_remove).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create and show remove all dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(getString(R.string.remove_title));
						builder.setMessage(getString(R.string.remove_entries_desc));
						builder.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteTimelineEvents();
									}
								});
						builder.setNegativeButton(getString(android.R.string.cancel), null);
						Dialog dialog = builder.create();
						((MainActivity)mContext).setShowingDialog(dialog);
						dialog.show();
						// The menu collapses as soon as the dialog is shown, whatever the user
						// chooses in it.
						if(mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()){
							mFloatingActionMenu.collapse();
						}
					}
				}
		);
		mFloatingActionMenu.findViewById(R.id.floating_action_calendar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show date picker dialog with today's values
						Calendar calendar = Calendar.getInstance();
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						// No date listener is given; the positive button handler reads the picked
						// date straight from the DatePicker instead.
						final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, null, year, month, day);
						datePickerDialog.setCancelable(true);
						datePickerDialog.setCanceledOnTouchOutside(true);
						datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.search_go),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Calendar calendar = Calendar.getInstance();
										calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
										calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
										calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
										// The time is pushed to 23:59:59.999 of the picked day in
										// the device time zone. For example, picking the 5th
										// passes the last millisecond of the 5th, not its
										// midnight.
										calendar.set(Calendar.HOUR_OF_DAY, 23);
										calendar.set(Calendar.MINUTE, 59);
										calendar.set(Calendar.SECOND, 59);
										calendar.set(Calendar.MILLISECOND, 999);
										dateSearch(calendar.getTimeInMillis());
									}
								});
						// The empty handler only labels the button; the dialog still closes when
						// it is pressed.
						datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						datePickerDialog.show();
						if(mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()){
							mFloatingActionMenu.collapse();
						}
					}
				}
		);
		mFloatingActionMenu.findViewById(R.id.floating_action_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(getString(R.string.search_title));
						LayoutInflater inflater;
						// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. If
						// the lookup returns null, no dialog appears, but the menu still collapses
						// below.
						if((inflater = (LayoutInflater) mContext.getSystemService("layout_inflater")) != null) {
							View layout = inflater.inflate(R.layout.search_dialog_layout, null, false);
							final EditText searchWordView = layout.findViewById(R.id.search_word);
							// Prefills the field with the word this list is already filtered by.
							searchWordView.setText(mSearchWord);

							builder.setView(layout);
							builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String searchWord = searchWordView.getText().toString().trim();
									// The text is trimmed first, so a blank or all-space entry
									// starts no search.
									if(!searchWord.isEmpty()) {
										wordSearch(searchWord);
									}
								}
							});

							builder.setNegativeButton(getString(android.R.string.cancel), null);
							Dialog dialog = builder.create();
							((MainActivity) mContext).setShowingDialog(dialog);
							dialog.show();
						}
						// once clicked, collapse the floating action menu
						if(mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()){
							mFloatingActionMenu.collapse();
						}
					}
				}
		);
		mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						layoutManager.scrollToPositionWithOffset(0, 0);
						// once clicked, collapse the floating action menu
						if(mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()){
							mFloatingActionMenu.collapse();
						}
					}
				}
		);
		// While the menu is open, a touch on the backdrop only collapses it and is consumed. While
		// the menu is closed, the touch is not consumed and passes on.
		root.findViewById(R.id.floating_background).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mFloatingActionMenu != null && mFloatingActionMenu.isExpanded()){
					mFloatingActionMenu.collapse();
					return true;
				}
				return false;
			}
		});
		// With start-with matching, the word-search button is removed from the menu.
		if(mStartWith){

			mFloatingActionMenu.findViewById(R.id.floating_action_search).setVisibility(View.GONE);

		}

		// Applies the label preference once at creation; later changes arrive through
		// onSharedPreferenceChanged.
		changeFloatingActionMenuLabelVisibility();

		// Swipe listener for deleting
		RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this);
		new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);

		Glide.with(mContext).load(mContext.getResources().getDrawable(R.mipmap.ic_empty_box)).into((ImageView) mEmptyView.findViewById(R.id.empty_box));

		// A new view gets its list when the fragment resumes. The callback registration below
		// keeps the list in step with later DB changes.
		mWaitingForOnAttach = true;

		// To get notified when db values are updated
		TimelineApplication.getTimelineStore(mContext.getApplicationContext()).addListener(this);

		return root;
	}

	/**
	 * mContext is set only here. Most methods, including getSharedPreferences, depend on the
	 * fragment having been attached at least once.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Lazily caches the default preferences. Until onAttach has set mContext it returns null, and
	 * callers dereference the result directly.
	 */
	private SharedPreferences getSharedPreferences(){
		if(mPrefs == null && mContext != null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		}
		return mPrefs;
	}

	/**
	 * Three keys matter and any other key is ignored. DELETING_PERCENTAGE moves the bar while the
	 * delete dialog exists, CAN_OPERATE turning true reruns a deferred load, and the label key
	 * toggles the button labels.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(key.equals("DELETING_PERCENTAGE") && mProgressBar != null){
			mProgressBar.setProgress(getSharedPreferences().getInt("DELETING_PERCENTAGE", 0));
		} else if(key.equals("CAN_OPERATE") && getSharedPreferences().getBoolean("CAN_OPERATE", true) && mWaitingForCanOperate){
			mWaitingForCanOperate = false;
			loadNotificationList(false);
		} else if(key.equals("KeyShowFloatingActionButtonText")){
			changeFloatingActionMenuLabelVisibility();
		}
	}

	/**
	 * Each floating button keeps its label TextView as a tag under R.id.fab_label. The preference,
	 * which defaults to true, shows or hides all four labels together.
	 */
	private void changeFloatingActionMenuLabelVisibility(){
		SharedPreferences prefs = getSharedPreferences();
		if(!prefs.getBoolean("KeyShowFloatingActionButtonText", true)){
			// Hide the labels of the floating action buttons
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove))
					.getTag(R.id.fab_label)).setVisibility(View.GONE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar))
					.getTag(R.id.fab_label)).setVisibility(View.GONE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search))
					.getTag(R.id.fab_label)).setVisibility(View.GONE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top))
					.getTag(R.id.fab_label)).setVisibility(View.GONE);
		} else {
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_remove))
					.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_calendar))
					.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_search))
					.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
			((TextView) ((FloatingActionButton) mFloatingActionMenu.findViewById(R.id.floating_action_move_to_top))
					.getTag(R.id.fab_label)).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only defers to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
		// The row stays swiped open on its background, whose delete button removes the item.
		if (viewHolder instanceof NotificationListAdapter.ViewHolder) {
			((NotificationListAdapter.ViewHolder) viewHolder).background.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		// onChanged reloads only while mRefreshList is true. It is set by wordSearch and
		// dateSearch, and cleared here on every resume.
		mRefreshList = false;
		// The load of a new view runs here, except during a delete, whose finish receiver
		// reloads instead.
		if(!isDeleting && mWaitingForOnAttach) {
			mWaitingForOnAttach = false;
			loadNotificationList(false);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * finishDeleting runs first to drop the receiver and dialog. If a delete was still under way,
	 * STOP_DELETING is then set true, the same key deleteTimelineEvents clears before it starts
	 * the service.
	 */
	@Override
	public void onDestroy() {
		// Undoes the addListener made in onCreateView, so the store stops calling onChanged on
		// this fragment.
		TimelineApplication.getTimelineStore(mContext.getApplicationContext()).removeListener(this);
		finishDeleting();
		if(isDeleting) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean("STOP_DELETING", true);
			editor.apply();
		}
		super.onDestroy();
	}

	/**
	 * Set when onCreateView made a new view. Consumed in onResume.
	 */
	private boolean mWaitingForOnAttach = false;

	/**
	 * Keeps the screen on and shows a dialog that cannot be cancelled. Its bar is kept in
	 * mProgressBar so DELETING_PERCENTAGE changes can move it, and finishDeleting clears the flag
	 * and dismisses the dialog.
	 */
	private void showDeleteProgressDialog(){
		((MainActivity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LayoutInflater inflater;
		if ((inflater = (LayoutInflater) mContext.getSystemService("layout_inflater")) != null) {
			View layout = inflater.inflate(R.layout.dialog_progress_bar, null, false);
			mProgressBar = layout.findViewById(R.id.progress);
			mDeletingDialog = new AlertDialog.Builder(mContext).setTitle(R.string.please_wait).setCancelable(false).setView(layout).create();
			mDeletingDialog.show();
		}
	}

	/**
	 * Drops the bar reference and writes STOP_DELETING true. Unlike finishDeleting, it neither
	 * dismisses the dialog nor unregisters the receiver.
	 */
	private void cancelDeleteProgressDialog(){
		mProgressBar = null;
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("STOP_DELETING", true);
		editor.apply();
	}

	/**
	 * Each step checks its field for null and then clears it, so a second call does nothing except
	 * clear the screen-on flag again.
	 */
	public void finishDeleting(){
		((MainActivity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mDeletingBroadcastReceiver != null){
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeletingBroadcastReceiver);
			mDeletingBroadcastReceiver = null;
		}
		if(mDeletingDialog != null) {
			// The bar reference is dropped before dismissal, so a later DELETING_PERCENTAGE change
			// finds no bar to update.
			mProgressBar = null;
			mDeletingDialog.dismiss();
			mDeletingDialog = null;
		}
	}

	private void deleteTimelineEvents(){
		// Order matters. isDeleting is set and STOP_DELETING is cleared before the service starts,
		// so a stop request left from an earlier run is not seen as current.
		isDeleting = true;
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("STOP_DELETING", false);
		editor.apply();

		/**
		 *  This listens if service finished its job and sends a broadcast.
		 *  And refreshes the current shown data, disappear progress dialog
		 *  and keep the result
		 */
		mDeletingBroadcastReceiver = new RefreshReceiver(this);
		// The receiver is registered before the service starts, so a DELETE_FINISHED broadcast
		// cannot arrive before a receiver exists.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeletingBroadcastReceiver, new IntentFilter("DELETE_FINISHED"));
		showDeleteProgressDialog();

		// The extras carry this tab's package and its current filters to DeleteService.
		Intent intent = new Intent(mContext, DeleteService.class);
		intent.putExtra("PACKAGE_NAME", packageName);
		intent.putExtra("SEARCH_WORD", mSearchWord);
		intent.putExtra("START_WITH", mStartWith);
		intent.putExtra("SEARCH_DATE", mSearchDate);
		mContext.startService(intent);
	}

	/**
	 * Store change callback. The reload is posted with runOnUiThread, which runs it at once when
	 * already on the UI thread; it happens only while mRefreshList is true and an activity is
	 * attached.
	 */
	@Override
	public void onChanged() {
		Activity activity = getActivity();
		if(activity != null && mRefreshList) {
			activity.runOnUiThread(new ReloadTabRunnable(this));
		}
	}

	/**
	 * Loads one page of events for packageName with the current word and date filters. When
	 * fromListener is false, the list restarts at page 1 and is replaced. When true, the next page
	 * is appended. If the fragment is not attached, it retries every 500 ms. If CAN_OPERATE is
	 * false, it defers until that preference turns true.
	 */
	public void loadNotificationList(final boolean fromListener){
		// Check if onAttach invoked
		if(getActivity() != null && isAdded()){
			// Wait until operations are allowed again
			SharedPreferences prefs = getSharedPreferences();
			if(!prefs.getBoolean("CAN_OPERATE", true)){
				mWaitingForCanOperate = true;
				return;
			}
			// Both views exist only after onCreateView. Before that, the call returns without
			// loading and is not retried.
			if(mLoadingView != null && mEmptyView != null) {
				// The empty view is set from the list's current contents while the worker queries,
				// so the old state stays visible until new rows arrive.
				mLoadingView.setVisibility(View.VISIBLE);

				synchronized (mNotificationList) {
					if (mNotificationList.size() > 0) {
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
					}
				}

				// Makes sure the adapter exists and is attached before rows arrive; the first call
				// builds the NotificationListAdapter.
				refreshList();

				// Run on worker thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();

						final ArrayList<TimelineEvent> newEvents;
						// eventPage changes here on the worker thread, when the thread runs, not
						// when loadNotificationList is called. For example, a fresh load queries
						// page 1, and two scroll appends then query pages 2 and 3.
						if(!fromListener) {
							eventPage = 1;
						} else {
							eventPage += 1;
						}
						// Four query shapes: word and date, date only, word only, or no filter. A
						// word counts only when non-null and non-empty, and a date only when above
						// 0; for example, the word "bus" with date 0 takes the word-only branch.
						if(mSearchWord != null && !mSearchWord.isEmpty() && mSearchDate > 0){
							newEvents = TimelineApplication.getTimelineStore(mContext.getApplicationContext()).getTimelineEvents(packageName, mSearchWord, mStartWith, mSearchDate, eventPage);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(mSearchDate);
							DateFormat.getDateInstance(DateFormat.LONG).setTimeZone(calendar.getTimeZone());
						} else if(mSearchDate > 0){
							newEvents = TimelineApplication.getTimelineStore(mContext.getApplicationContext()).getTimelineEvents(packageName, mSearchDate, eventPage);
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(mSearchDate);
							DateFormat.getDateInstance(DateFormat.LONG).setTimeZone(calendar.getTimeZone());
						} else if(mSearchWord != null && !mSearchWord.isEmpty()){
							newEvents = TimelineApplication.getTimelineStore(mContext.getApplicationContext()).getTimelineEvents(packageName, mSearchWord, mStartWith, eventPage);
						} else {
							// No filter: a null word and false start-with ask the store for the
							// plain page.
							newEvents = TimelineApplication.getTimelineStore(mContext.getApplicationContext()).getTimelineEvents(packageName, null, false, eventPage);
						}

						// Run on UI thread
						Activity activity = getActivity();
						// If the fragment lost its activity while the query ran, the result is
						// dropped and the list stays as it was.
						if(activity != null) {
							activity.runOnUiThread(new Runnable() {
								// Actual work which should be on ui thread
								@Override
								public void run() {
									// To prevent multiple threads clearing and adding items to same list at same time and overlaps
									synchronized (mNotificationList) {
										// A fresh load resets the scroll listener and empties the
										// list before adding page 1; an append keeps the existing
										// rows.
										if (!fromListener) {
											mEndlessRecyclerViewScrollListener.reset();
											mNotificationList.clear();
										}
										// An empty page still refreshes the adapter, so a list
										// cleared by a fresh load is redrawn empty.
										if (newEvents.size() > 0) {
											mNotificationList.addAll(newEvents);

											if (keepScrollPosition) {
												// Save state
												Parcelable state = mRecyclerView.getLayoutManager().onSaveInstanceState();

												refreshList();

												// Restore state
												mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
											} else {
												refreshList();
											}
										} else {
											refreshList();
										}

										// The empty view is decided again from the final list, now
										// that the loading view is about to hide.
										if (mNotificationList.size() > 0) {
											mEmptyView.setVisibility(View.GONE);
										} else {
											mEmptyView.setVisibility(View.VISIBLE);
										}
										mLoadingView.setVisibility(View.GONE);
									}
								}
							});
						}

						// The work is done: quitting first lets loop() return, so the thread ends.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
			}
		} else {
			// Just retry in 0.5 sec
			final boolean finalFromListener = fromListener;
			Runnable retryRunnable = new Runnable() {
				@Override
				public void run() {
					loadNotificationList(finalFromListener);
				}
			};
			// new Handler() binds to the calling thread's Looper, so each retry runs on that same
			// thread. The retry repeats every 500 ms until the fragment has an activity and is
			// added.
			new Handler().postDelayed(retryRunnable, 500);
		}
	}

	/**
	 * The first call creates the adapter and attaches it. Later calls reattach it if the
	 * RecyclerView has none and post notifyDataSetChanged, so it runs on a later pass of the UI
	 * loop rather than inside this call.
	 */
	private void refreshList(){
		// Refreshes the list
		if(getActivity() != null && isAdded()){
			if(adapter != null) {
				if (mRecyclerView.getAdapter() == null) {
					mRecyclerView.setAdapter(adapter);
				}
				mRecyclerView.post(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				// packageName is read when the adapter is built; a later assignment to the field
				// does not change the adapter's mPackageName.
				adapter = new NotificationListAdapter(this, mContext, packageName);
				mRecyclerView.setAdapter(adapter);
			}
		}
	}

	/**
	 * List adapter
	 */
	public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {

		/**
		 * background holds the delete button and is made visible by onSwiped. onBindViewHolder
		 * hides it again and moves foreground back to zero translation.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout background;
			public RelativeLayout foreground;

			ViewHolder(View view) {
				super(view);
				background = view.findViewById(R.id.view_background);
				foreground = view.findViewById(R.id.view_foreground);
			}
		}

		/**
		 * This field shadows the fragment's mContext inside the adapter; it holds the same value
		 * as context.
		 */
		Context mContext;
		String mPackageName;
		public final Context context;
		public final AppTabFragment appTab;

		public NotificationListAdapter(AppTabFragment appTab, Context context, String packageName) {
			mContext = context;
			mPackageName = packageName;
			this.context = context;
			this.appTab = appTab;
		}

		@Override
		public NotificationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
																		   int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.saved_notification_item, parent, false);

			return new NotificationListAdapter.ViewHolder(view);
		}

		/**
		 * Binds one event into a NotificationCategoryItem row. It resets the swipe state, sets the
		 * click handlers, then fills in the picture, tags, subject, title, detail and app icon. A
		 * position at or past the list size leaves the row as it was.
		 */
		@Override
		public void onBindViewHolder(NotificationListAdapter.ViewHolder holder, int position) {
			// To prevent multiple threads clearing and adding items to same list at same time and overlaps
			synchronized (mNotificationList) {

				if(mNotificationList.size() > position) {
					TimelineEvent timelineEvent = mNotificationList.get(position);

					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(timelineEvent.occurredDate);
					final String packageName = timelineEvent.packageName;
					final String dateString = DateFormat.getDateTimeInstance().format(calendar.getTime());
					String notificationTitle = timelineEvent.eventId;
					String notificationDetail = timelineEvent.eventDetail;
					String notificationPictureUri = timelineEvent.eventExtra;
					// getLaunchIntentForPackage returns null when the package has no launcher
					// activity or is not installed; OpenAppClickListener receives the value either
					// way.
					final Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

					// The cast requires the root of saved_notification_item to be a
					// NotificationCategoryItem.
					final NotificationCategoryItem itemView = (NotificationCategoryItem) holder.itemView;

					// A row left swiped open is closed again when it is bound.
					holder.foreground.setTranslationX(0);
					holder.background.setVisibility(View.GONE);
					ImageButton deleteButton = holder.background.findViewById(R.id.delete_button);
					deleteButton.setVisibility(View.VISIBLE);
					// The listener is rebuilt on every bind, so it carries the row's bind-time
					// position.
					deleteButton.setOnClickListener(new SwipeDeleteClickListener(this, deleteButton, holder, position));

					final LayoutInflater layoutInflater;
					layoutInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");

					// To help user to add a specific word to blacklist
					View.OnLongClickListener onLongClickListener = new BlacklistLongClickListener(this, layoutInflater, itemView);
					itemView.setOnLongClickListener(onLongClickListener);

					// Set on click listener for every event to enable user to launch apps
					// with their event's items.
					itemView.findViewById(R.id.message_container).setOnClickListener(new OpenAppClickListener(this, launchIntent));

					// Set Long click for the card  - To help user to add a specific word to blacklist
					itemView.findViewById(R.id.message_container).setOnLongClickListener(onLongClickListener);

					// picture
					ImageView picture = itemView.findViewById(R.id.picture);
					boolean readStoragePermissionGranted = false;
					// Below API 23 permissions are granted at install time, so the runtime check
					// is skipped there.
					if(Build.VERSION.SDK_INT >= 23){
						int readExternalStorage = mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if(readExternalStorage != PackageManager.PERMISSION_DENIED){
							readStoragePermissionGranted = true;
						}
					} else {
						readStoragePermissionGranted = true;
					}
					// A picture shows only when the path is non-empty, the file exists and the
					// save-picture setting, which defaults to false, is on. Every other case hides
					// the view, so a recycled row never keeps an old picture.
					if(readStoragePermissionGranted && notificationPictureUri != null && !notificationPictureUri.isEmpty()) {
						File filePictureForSize = new File(notificationPictureUri);;
						// check setting - save image or not
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						if(filePictureForSize.exists() && sp.getBoolean(getString(R.string.KeySaveNotificationPicture), false)){
							picture.setVisibility(View.VISIBLE);
							// error((Drawable) null) leaves the view without a drawable if loading
							// fails.
							Glide.with(picture).load(filePictureForSize).apply(new RequestOptions().override(picture.getWidth(), picture.getHeight()).error((Drawable)null)).into(picture);
						} else {
							picture.setVisibility(View.GONE);
						}
					} else {
						picture.setVisibility(View.GONE);
					}

					// Tags / subtitle
					FlexboxLayout tagContainer = itemView.findViewById(R.id.tag_container);
					// Tags from a recycled row are removed before the new ones are added.
					tagContainer.removeAllViews();
					String subtitle = "";
					// Take a subtitle from the event id or from the start of the detail text
					TextView subjectView = itemView.findViewById(R.id.subject);
					// Subject and detail come only from a non-empty detail text; otherwise the
					// tags are hidden and the subject stays empty.
					if(notificationDetail != null && !notificationDetail.isEmpty() && layoutInflater != null){

						// if there is a proper subject, then use it
						if(notificationTitle != null && !notificationTitle.isEmpty()){
							// With a title present, the detail is split at a period, two tabs and
							// one whitespace character, and only the second piece is kept. For
							// example, "A.\t\t B.\t\t C" gives detail "B"; with no such break, the
							// detail is replaced by the title.
							String[] array = notificationDetail.split("\\.\\t\\t\\s");
							if(array.length > 1){
								subtitle = notificationTitle;
								notificationDetail = array[1];
							} else {
								subtitle = notificationTitle;
								notificationDetail = notificationTitle;
							}
						} else {
							// otherwise use the text before the first ". "
							String[] array = notificationDetail.split("\\.\\s");
							if (array.length > 0) {
								String mixedWordTitle = array[0];
								if(array.length > 1) {
									// remove title from description
									notificationDetail = notificationDetail.substring(mixedWordTitle.length()).replaceAll("^\\.\\s","");
								} else {
									// leave it as it is
									notificationDetail = mixedWordTitle;
								}
								subtitle = mixedWordTitle;
							}
						}

						if(subtitle.isEmpty()){
							tagContainer.setVisibility(View.GONE);
						} else {
							tagContainer.setVisibility(View.VISIBLE);

							// Split the subtitle into tags at spaces and quotes
							String[] tagArray = subtitle.split("[\\s\\'\\\"]");
							if(tagArray.length > 0) {
								for (final String str : tagArray) {
									if(str == null || str != null && str.isEmpty()) continue;

									String strAdjusted = str;
									if(str.split("\\(").length > 0){
										if(str.split("\\(")[0].split("\\:").length > 0){
											strAdjusted = str.split("\\(")[0].split("\\:")[0];
										}
									}
									strAdjusted = strAdjusted.replaceAll("[\\[\\]]", "");

									// Empty pieces and single non-word characters such as "-" give
									// no tag. For example, "(draft)" cuts to an empty string at
									// the '(' and is skipped.
									if(strAdjusted.isEmpty() ||
											strAdjusted.matches("^[^\\w]$")){
										continue;
									}

									TextView tagView = (TextView) layoutInflater.inflate(R.layout.tag_text_view, null, false);
									tagView.setText("#" + strAdjusted);
									tagView.setOnClickListener(new ItemDetailClickListener(this, strAdjusted));
									tagContainer.addView(tagView);
								}
							}
						}
					} else {
						tagContainer.setVisibility(View.GONE);
					}
					// The subject view follows the subtitle, so it hides whenever no subtitle was
					// found above.
					if(subtitle.isEmpty()){
						subjectView.setVisibility(View.GONE);
					} else {
						subjectView.setVisibility(View.VISIBLE);
						subjectView.setText(subtitle);
					}

					// Check the mode, and set texts according to the mode
					if(mPackageName.equals("_com.zalnovia.timeline.allpackages")){
						itemView.setTitle(timelineEvent.appLabel);
						itemView.setSubTitle(dateString);
						if(notificationDetail != null && !notificationDetail.equals("")){
							itemView.findViewById(R.id.detail).setVisibility(View.VISIBLE);
							itemView.setDetail(notificationDetail.trim());
						} else {
							itemView.findViewById(R.id.detail).setVisibility(View.GONE);
						}
					} else {
						itemView.findViewById(R.id.title).setVisibility(View.GONE);
						itemView.setSubTitle(dateString);
						if(notificationDetail != null && !notificationDetail.equals("")){
							itemView.findViewById(R.id.detail).setVisibility(View.VISIBLE);
							itemView.setDetail(notificationDetail.trim());
						} else {
							itemView.findViewById(R.id.detail).setVisibility(View.GONE);
						}
					}

					float density = mContext.getResources().getDisplayMetrics().density;

					// A package that is no longer installed throws NameNotFoundException and
					// leaves image null. The icon is then cleared, so a recycled row does not keep
					// another app's icon.
					Drawable image = null;
					try {
						PackageManager pm = mContext.getPackageManager();
						ApplicationInfo appInfo = pm.getApplicationInfo(packageName,0);
						image = pm.getApplicationIcon(appInfo);
					} catch (PackageManager.NameNotFoundException e) {
						// If the app is not installed anymore, just set it null, just use default picture
					}
					itemView.setKey(packageName);

					if(image != null) {
						ImageView imageView = itemView.findViewById(R.id.first_image);
						imageView.setImageDrawable(image);
					} else {
						((ImageView) itemView.findViewById(R.id.first_image)).setImageDrawable(null);
					}
				}
			}
		}

		private float convertDpToPixel(float dp){
			Resources resources = mContext.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float px = dp * (metrics.densityDpi / 160f);
			return px;
		}

		/**
		 * Reads the size under the same lock that the loader's UI step holds while it clears and
		 * adds rows.
		 */
		@Override
		public int getItemCount() {
			// To prevent multiple threads clearing and adding items to same list at same time and overlaps
			synchronized (mNotificationList) {
				return mNotificationList.size();
			}
		}
	}

	// Opens a new list with the given search word
	private void wordSearch(String searchWord){
		mRefreshList = true;
		Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
		intent.putExtra("APP_LABEL", label);
		intent.putExtra("PACKAGE_NAME", packageName);
		intent.putExtra("SEARCH_WORD", searchWord);
		intent.putExtra("SEARCH_DATE", mSearchDate);
		try{
			startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	// Opens a new list with the given search date
	private void dateSearch(long dateLong){
		mRefreshList = true;
		Intent intent = new Intent(mContext, SavedNotificationsActivity.class);
		intent.putExtra("APP_LABEL", label);
		intent.putExtra("PACKAGE_NAME", packageName);
		intent.putExtra("SEARCH_WORD", mSearchWord);
		intent.putExtra("SEARCH_DATE", dateLong);
		try{
			startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onMoved(int fromPosition, int toPosition) {
		// Dragging is not supported
	}

	public void setContext(Context context) {
	}

}

/*
 * Shows a paged, filterable list of stored timeline events, either for one app package or for all
 * packages, optionally narrowed by a search word, a day and a sub-search typed into the app bar.
 * Each load runs LoadItemsTask on a new thread, which queries TimelineStore with the current
 * filter fields and hands the results to PostResultsTask on the UI thread; that task fills the
 * shared notifications list under its lock and rebinds NotificationAdapter. refresh restarts from
 * page 1, the endless scroll listener asks for further pages, and store changes, purchase changes
 * and a CAN_OPERATE preference change all lead back to loadItems. Searching or picking a date
 * opens a new instance of this activity with the filters as intent extras, while bulk removal
 * hands the same filters to DeleteService and follows its progress through shared preferences.
 */
package com.zalnovia.timeline.activity;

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
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ImageButton;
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
import com.bumptech.glide.request.RequestOptions;
import com.zalnovia.timeline.DeleteService;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.TimelineApplication;
import com.zalnovia.timeline.ui.EndlessRecyclerViewScrollListener;
import com.zalnovia.timeline.ui.NotificationCategoryItem;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.sql.AppUtils;
import app.timeline.TimelineEvent;
import app.timeline.TimelineStore;
import tasks.DeleteFinishedReceiver;
import timeline.handlers.AnimateYRunnable;
import timeline.handlers.FinishActivityRunnable;
import timeline.handlers.SetYRunnable;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SavedNotificationsActivity extends AppCompatActivity implements TimelineStore.Listener, SharedPreferences.OnSharedPreferenceChangeListener{

    public static final int INITIAL_INDEX = 0;

    /*-- delete {...} --*/
    public boolean deleting;
    /**
     * Registered for the DELETE_FINISHED local broadcast only while a bulk delete runs; cleanup
     * unregisters it and sets it back to null, so a second cleanup call does nothing here.
     */
    public BroadcastReceiver deleteReceiver;
    /**
     * Non-cancelable dialog shown during a bulk delete; cleanup dismisses it and clears it
     * together with progressBar.
     */
    public AlertDialog progressDialog;
    /**
     * Bar inside progressDialog; onSharedPreferenceChanged copies DELETING_PERCENTAGE into it, and
     * it is null whenever no delete dialog is showing, which is why that handler checks for null.
     */
    public ProgressBar progressBar;
    /**
     * Holds the latest confirmation or search dialog so onDestroy can dismiss it if it is still on
     * screen.
     */
    public Dialog dialog;

    /*-- container {...} --*/
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Created once by bindAdapter when the first results arrive; later results reuse the same
     * instance.
     */
    public NotificationAdapter adapter;
    public TimelineStore database;
    /**
     * Calls onLoadMore for further pages; refresh resets it so its internal counters restart
     * together with page.
     */
    public EndlessRecyclerViewScrollListener endlessScroll;

    /**
     * Extra filter typed into the app bar field, empty when unused. It goes to every store query
     * and to DeleteService next to searchWord, so it narrows both the list and a bulk delete.
     */
    public String subSearchWord = "";
    public View appBarContainer;
    public Toolbar toolbar;
    public EditText searchEdit;
    public FloatingActionsMenu fabMenu;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * These filter fields are overwritten from the launching intent in onCreate; getStringExtra
     * yields null for an absent extra, so later code null-checks them. A searchDate of 0 means no
     * date filter.
     */
    public String appLabel = "";
    public String packageName = "";
    public String searchWord = "";
    /**
     * Passed through to the word queries and to DeleteService; when true the search FAB is hidden,
     * so the word cannot be changed from here.
     */
    public boolean startWith = false;
    public long searchDate = 0;
    /**
     * When true, PostResultsTask saves the layout manager state before bindAdapter and restores it
     * after, so adding a page does not move the visible rows.
     */
    public boolean restoreScroll = true;

    public SharedPreferences prefs;
    public int uiMode;

    /**
     * Gate for the automatic app bar reset in ScrollStateCheck.
     */
    public boolean resetAppBarEnabled = true;
    /**
     * Refreshed on every global layout of the list; ScrollStateCheck only resets the app bar when
     * this is 0 or the list is empty.
     */
    public int firstVisibleItem = 0;

    /**
     * Rows shown by the adapter. It is only changed on the UI thread in PostResultsTask, and both
     * that task and the adapter lock it while reading or replacing it.
     */
    public final ArrayList<TimelineEvent> notifications = new ArrayList<>();

    public View emptyView;
    public View loadingView;

    /**
     * Highest page requested so far, starting at 1; refresh sets it back to 1 and onLoadMore
     * increments it.
     */
    public int page = 1;
    /**
     * True while the list is dragged or settling; onChanged skips its reload in that state.
     */
    public boolean scrolling = false;
    /**
     * Set when loadItems is refused because CAN_OPERATE is false; the next change of that key to
     * true clears it and calls refresh.
     */
    public boolean loadPending = false;

    /*-- ad {...} --*/
    public View adContainer;
    /**
     * Banner created in onCreate; paused and resumed along with the activity.
     */
    public AdView adView = null;

    /**
     * Watches the billing purchases LiveData; any change re-evaluates whether the ad container
     * shows and reloads the list from page 1.
     */
    public final Observer<List<Purchase>> purchasesObserver = new Observer<List<Purchase>>() {
        @Override
        public void onChanged(List<Purchase> purchases) {
            updateAdVisibility();
            refresh();
        }
    };

    /**
     * Binds entries of the enclosing activity's notifications list, so it has no list of its own
     * and sees every change PostResultsTask makes.
     */
    public class NotificationAdapter extends RecyclerView.Adapter {

        public SavedNotificationsActivity activity;
        public String packageName;

        /**
         * Keeps the two stacked layers of a row: background is hidden and foreground reset to x 0
         * on every bind.
         */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout background;
            public RelativeLayout foreground;


            public NotificationViewHolder(View itemView) {
                super(itemView);
                background  = itemView.findViewById(R.id.view_background);
                foreground  = itemView.findViewById(R.id.view_foreground);
            }
        }

        /**
         * Keeps the activity for package manager and system service lookups and the package name
         * that decides whether rows show their app label.
         */
        public NotificationAdapter(SavedNotificationsActivity activity, TimelineStore database, String packageName){

            this.activity = activity;
            this.packageName = packageName;
        }

        @Override
        public int getItemCount() {
            synchronized (notifications){
                return notifications.size();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_notification_item, parent, false);

            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            final NotificationViewHolder holder = (NotificationViewHolder) h;

            // The size check means a position past the end of the list leaves the row as it was
            // instead of throwing.
            synchronized (notifications){
                if (notifications.size() > position) {
                    RecyclerView.LayoutParams vlp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    // A fresh LayoutParams is built on each bind: position 0 gets a top margin
                    // equal to the app bar container's current height and every other row gets
                    // zero, so a recycled holder drops an earlier offset.
                    RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(vlp.width, vlp.height);
                    if(position == 0){
                        lp.setMargins(0, appBarContainer.getHeight(), 0, 0);
                    }else{
                        lp.setMargins(0, 0, 0, 0);
                    }
                    holder.itemView.setLayoutParams(lp);

                    TimelineEvent notificationItem = notifications.get(position);

                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(notificationItem.occurredDate);
                    final String packageNameTemp = notificationItem.packageName;
                    final String subtitle = DateFormat.getDateTimeInstance().format(cal.getTime());
                    String tagStr = notificationItem.eventId;
                    String detail = notificationItem.eventDetail;
                    String pictureUrl = notificationItem.eventExtra;

                    // Null when the package has no launcher activity; OpenAppClickListener
                    // receives it unchanged.
                    final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageNameTemp);

                    final NotificationCategoryItem view = (NotificationCategoryItem) holder.itemView;
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // One long-click listener is shared by the foreground layer and the message
                    // area below.
                    AddBlacklistWordSavedLongClickListener longClickListener = new AddBlacklistWordSavedLongClickListener(NotificationAdapter.this, inflater, view);

                    view.findViewById(R.id.view_foreground).setOnLongClickListener(longClickListener);
                    final ImageButton excludeButton = view.findViewById(R.id.exclude_button);
                    excludeButton.setVisibility(View.VISIBLE);
                    excludeButton.setOnClickListener(new SwipeDeleteClickListener(NotificationAdapter.this, excludeButton, holder, position));
                    // Each bind hides the background and puts the foreground back at x 0, so a
                    // recycled row never keeps a half-swiped position.
                    holder.background.setVisibility(View.GONE);
                    holder.foreground.setX(0);

                    view.findViewById(R.id.message_container).setOnClickListener(new OpenAppClickListener(NotificationAdapter.this, launchIntent));
                    view.findViewById(R.id.message_container).setOnLongClickListener(longClickListener);

                    ImageView imageView = view.findViewById(R.id.picture);
                    // Before Android M runtime permissions do not exist, so granted stays true;
                    // from M on, only a denied storage permission hides the picture.
                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        granted = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED);
                    }
                    // The picture shows only when the event carries a non-empty path, the file
                    // exists and the KeySaveNotificationPicture preference is on (default off);
                    // every other case hides the image view so a recycled row does not keep an old
                    // picture.
                    if(granted && (pictureUrl != null && !pictureUrl.isEmpty())){
                        File f = new File(pictureUrl);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SavedNotificationsActivity.this);
                        if(f.exists() && preferences.getBoolean(getString(R.string.KeySaveNotificationPicture), false)){
                            imageView.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse("file://" + pictureUrl);
                            Glide.with(imageView).asDrawable().load(uri).apply(new RequestOptions().override(imageView.getWidth(), imageView.getHeight()).error((Drawable) null)).into(imageView);
                        }else {
                            imageView.setVisibility(View.GONE);
                        }
                    }else{
                        imageView.setVisibility(View.GONE);
                    }

                    FlexboxLayout layout = view.findViewById(R.id.tag_container);
                    // Tag chips are rebuilt on every bind, so chips from the row's previous item
                    // are removed first.
                    layout.removeAllViews();

                    String subject = "";
                    TextView subjectTextView = view.findViewById(R.id.subject);
                    if(detail != null && !detail.isEmpty() && inflater != null){
                        // Without an event id the first sentence becomes the tag text. For detail
                        // "Build done. All tests passed" the split on a period plus whitespace
                        // gives "Build done"; detail then drops those 10 characters, leaving ".
                        // All tests passed", and the anchored replace removes ". ", giving "All
                        // tests passed". With no such separator detail is kept whole and also
                        // becomes the tag text.
                        if(tagStr == null || tagStr.isEmpty()){
                            String[] elements = detail.split("\\.\\s");
                            String firstElement = "";
                            if(elements.length > 0){
                                firstElement = elements[0];
                                if(elements.length > 1){
                                    detail = detail.substring(firstElement.length()).replaceAll("^\\.\\s","");
                                }else{
                                    detail = firstElement;
                                }
                            }
                            tagStr = firstElement;
                        }else {
                            // With an event id, detail is expected as header, period, two tabs and
                            // one whitespace, then body: "Header.\t\t body" splits into "Header"
                            // and "body", and only the second part is kept. Without that separator
                            // the detail shows the event id instead.
                            String[] elements = detail.split("\\.\\t\\t\\s");
                            if (elements.length > 1) {
                                detail = elements[1];
                            } else {
                                detail = tagStr;
                            }
                        }
                        // If the detail starts with a period and whitespace, the first element is
                        // empty, tagStr ends up empty and the chip row and subject stay hidden.
                        if(!tagStr.isEmpty()) {
                            layout.setVisibility(View.VISIBLE);
                            // Tokens are split on whitespace, single quotes and double quotes.
                            String[] elements = tagStr.split("[\\s\\'\\\"]");
                            if (elements.length > 0) {
                                for (String tag : elements) {
                                    if (tag != null && !tag.isEmpty()) {
                                        // Each token is cut at its first "(" and then at its first
                                        // ":", and square brackets are removed: "[Error]:" becomes
                                        // "Error" and "build(main)" becomes "build". A token made
                                        // only of colons splits to an empty array, so the length
                                        // guards leave it unchanged.
                                        if (tag.split("\\(").length > 0 && tag.split("\\(")[0].split("\\:").length > 0) {
                                            tag = tag.split("\\(")[0].split("\\:")[0].replaceAll("[\\[\\]]", "");
                                        }
                                        // Drops empty results and tokens that are exactly one
                                        // non-word character, such as "-", while "--" is kept.
                                        if (!tag.isEmpty() && !tag.matches("^[^\\w]$")) {
                                            // Add tag view
                                            TextView tagView = (TextView) inflater.inflate(R.layout.tag_text_view, null, false);
                                            tagView.setText("#" + tag);
                                            // Tapping a chip filters by that tag through
                                            // FilterSavedNotificationsClickListener.
                                            tagView.setOnClickListener(new FilterSavedNotificationsClickListener(NotificationAdapter.this, tag));
                                            layout.addView(tagView);
                                        }
                                    }
                                }

                            }
                            // The subject line shows the whole tag string, not the cleaned tokens.
                            subject = tagStr;
                        }else{
                            layout.setVisibility(View.GONE);
                        }
                    }else{
                        layout.setVisibility(View.GONE);
                    }
                    if(subject.isEmpty()){
                        subjectTextView.setVisibility(View.GONE);
                    }else{
                        subjectTextView.setVisibility(View.VISIBLE);
                        subjectTextView.setText(subject);
                    }

                    // Only the all-packages sentinel view shows each row's app label; a
                    // single-package view hides the title, since the header already names the app.
                    if(packageName.equals("_com.zalnovia.timeline.allpackages")){
                        view.setTitle(notificationItem.appLabel);
                    }else{
                        view.findViewById(R.id.title).setVisibility(View.GONE);
                    }
                    view.setSubTitle(subtitle);

                    // detail can be null only when the event had none; it is trimmed only for
                    // display.
                    if(detail == null || detail.equals("")){
                        view.findViewById(R.id.detail).setVisibility(View.GONE);
                    }else{
                        view.findViewById(R.id.detail).setVisibility(View.VISIBLE);
                        view.setDetail(detail.trim());
                    }

                    // The row's key is the event's own package, which differs from the adapter's
                    // package in the all-packages view.
                    view.setKey(packageNameTemp);

                    ImageView firstImage = view.findViewById(R.id.first_image);

                    Drawable dr = null;
                    // A package that is no longer installed throws NameNotFoundException, leaving
                    // dr null so no new icon is loaded into firstImage.
                    try {
                        PackageManager pm = activity.getPackageManager();
                        ApplicationInfo info = pm.getApplicationInfo(packageNameTemp, 0);
                        dr = pm.getApplicationIcon(info);
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    if (dr != null) {
                        Glide.with(view).load(dr).into(firstImage);
                    }
                }
            }

        }
    }

    public void onItemMoved(int oldPosition, int newPosition) {

    }

    public void onSwiped(RecyclerView.ViewHolder holder, int direction, int position) {
        if(holder instanceof NotificationAdapter.NotificationViewHolder){

        }
    }

    /**
     * Store change callback; it is moved onto the UI thread, skipped while the list scrolls, and
     * otherwise reloads from 0 up to the current page, so a list showing 3 pages calls
     * loadItems(0, 3) and PostResultsTask replaces the whole list.
     */
    @Override
    public void onChanged() {
        SavedNotificationsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!scrolling) {
                    loadItems(0, page);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up navigation is consumed but ignored while a bulk delete runs, so the delete dialog
        // cannot be left by it.
        if ( item.getItemId() == android.R.id.home) {

            if(!deleting) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(!deleting) {
            if (fabMenu != null && fabMenu.isExpanded()) {
                fabMenu.collapse();
            } else {
                finish();
            }
        }
    }

    /**
     * Opens a new instance with the current label, package and date plus the new query; START_WITH
     * is not put, so the new instance reads false. When this instance already had a search word, a
     * FinishActivityRunnable for it is posted 1000 ms later. Failures from startActivity are only
     * printed.
     */
    public static void startSearchActivity(SavedNotificationsActivity activity, String query){

        Intent intentLabel = new Intent(activity, SavedNotificationsActivity.class);
        intentLabel.putExtra("APP_LABEL", activity.appLabel);
        intentLabel.putExtra("PACKAGE_NAME", activity.packageName);
        intentLabel.putExtra("SEARCH_WORD", query);
        intentLabel.putExtra("SEARCH_DATE", activity.searchDate);
        try {
            activity.startActivity(intentLabel);
            if(activity.searchWord != null && !activity.searchWord.isEmpty()) {
                Runnable r = new FinishActivityRunnable(activity);
                Handler h = new Handler();
                h.postDelayed(r, 1000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * First call creates the adapter, attaches it and updates the empty state; later calls
     * reattach it only if the recycler view lost it and post a SavedNotificationsRefreshTask to
     * run after the current layout pass.
     */
    public static void bindAdapter(SavedNotificationsActivity activity) {

        if(activity.adapter != null){
            if(activity.recyclerView.getAdapter() == null){
                activity.recyclerView.setAdapter(activity.adapter);
            }
            activity.recyclerView.post(new SavedNotificationsRefreshTask(activity));
        }else {
            activity.adapter = activity.new NotificationAdapter(activity, activity.database, activity.packageName);
            activity.recyclerView.setAdapter(activity.adapter);
            activity.updateEmptyState();
        }
    }

    /**
     * The container is hidden only when AppUtils reports the unlock purchase; invalidate forces a
     * redraw after the switch.
     */
    public final void updateAdVisibility(){
        if(AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())){
            adContainer.setVisibility(View.GONE);
        }else{
            adContainer.setVisibility(View.VISIBLE);
        }
        adContainer.invalidate();
    }

    /**
     * Undoes the delete setup: screen-on flag, receiver and progress dialog. The null checks and
     * resets let it run when no delete was started.
     */
    public final void cleanup(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (deleteReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
            deleteReceiver = null;
        }
        if (progressDialog != null) {
            progressBar = null;
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

    }

    /**
     * Loads the default shared preferences on first use and caches them in prefs.
     */
    public final SharedPreferences prefs(){
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registering here lets onSharedPreferenceChanged follow progress, CAN_OPERATE and the FAB
        // label key for the whole life of the activity; onDestroy unregisters it.
        database = TimelineApplication.getTimelineStore(getApplicationContext());
        prefs().registerOnSharedPreferenceChangeListener(this);

        Intent intent = getIntent();

        appLabel = intent.getStringExtra("APP_LABEL");
        packageName = intent.getStringExtra("PACKAGE_NAME");
        searchWord = intent.getStringExtra("SEARCH_WORD");
        // START_WITH defaults to false and SEARCH_DATE to 0, the value meaning no date filter.
        startWith = intent.getBooleanExtra("START_WITH", false);
        searchDate = intent.getLongExtra("SEARCH_DATE", 0);

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView because views take their attributes from the
        // theme when they are inflated.
        Configuration configuration = getResources().getConfiguration();
        uiMode = configuration.uiMode;
        applyTheme(configuration);

        setContentView(R.layout.activity_saved_notifications);

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            getDelegate().setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(0);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.action_bar_title);
            }
        }

        appBarContainer = findViewById(R.id.app_bar_container);
        searchEdit = findViewById(R.id.search_edit_text);
        // Only the keyboard search action applies the typed text; other editor actions return
        // false so default handling continues.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    subSearchWord = v.getText().toString();
                    refresh();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Clearing resets both the field and subSearchWord before reloading, so the next query
        // runs without the extra filter.
        findViewById(R.id.delete_search_word_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                subSearchWord = "";
                refresh();
                hideKeyboard();
            }
        });

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // The pull indicator appears between 90 and 130 dp from the top of the layout.
        swipeRefresh.setProgressViewOffset(true, AppUtils.dpToPx(90), AppUtils.dpToPx(130));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        recyclerView = findViewById(R.id.list_container);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Slides the app bar container with the list: scrolling down moves it up by dy until only
        // the toolbar height is hidden, scrolling up moves it back toward 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Direction of the current gesture (1 down, -1 up, 0 none) and of the latest event; a
            // change of direction is only taken after two events in a row point the new way, so
            // one jittery event does not flip the bar.
            private int lastDirection = 0;
            private int previousDirection = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // An idle list clears both directions, so the next gesture starts fresh in either
                // direction.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    lastDirection = 0;
                    previousDirection = 0;
                    scrolling = false;
                }else{
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: toolbar height 56 px, container at y -50 and dy 10 give y -60, clamped
                // to -56, which is posted through AnimateYRunnable. A first upward event while
                // lastDirection is 1 only records previousDirection -1; the second upward event is
                // then taken.
                if(dy > 0){
                    if(lastDirection == 0 || lastDirection == 1 || previousDirection == 1) {
                        lastDirection = 1;
                        hideKeyboard();
                        float y = appBarContainer.getY();
                        float max = -toolbar.getHeight();
                        if (y > max) {
                            y -= dy;
                            if (y < max) {
                                y = max;
                            }
                            Runnable r = new AnimateYRunnable(SavedNotificationsActivity.this, y);
                            Handler h = new Handler();
                            h.postDelayed(r, 0);
                        }
                    }
                    previousDirection = 1;
                }else if(dy < 0){
                    if(lastDirection == 0 || lastDirection == -1 || previousDirection == -1) {
                        lastDirection = -1;
                        hideKeyboard();
                        float y = appBarContainer.getY();
                        float min = 0;
                        // Moving back down stops at 0; for y -20 and dy -30, y becomes 10, clamped
                        // to 0, and is posted through SetYRunnable.
                        if (y < min) {
                            y -= dy;
                            if (y > min) {
                                y = min;
                            }
                            Runnable r = new SetYRunnable(SavedNotificationsActivity.this, y);
                            Handler h = new Handler();
                            h.postDelayed(r, 0);
                        }
                    }
                    previousDirection = -1;
                }
            }
        });

        endlessScroll = new EndlessRecyclerViewScrollListener(layoutManager){
            @Override
            public int getFooterViewType(int itemCount) {
                // Returning -1 reports that the list has no footer row type.
                return -1;
            }

            @Override
            public void onLoadMore(int totalItemsCount, int pageJump) {
                // The first argument is read before the increment: with page 1 this calls
                // loadItems(1, 2) and leaves page at 2.
                loadItems(page, ++page);
            }
        };
        recyclerView.addOnScrollListener(endlessScroll);

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Kept current on every layout so ScrollStateCheck knows whether the list is at
                // its top.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            }
        });

        fabMenu = findViewById(R.id.floating_action_menu);

        // Bulk removal asks first; on OK it deletes everything matching the filters this list
        // uses.
        findViewById(R.id.floating_action_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SavedNotificationsActivity.this);
                builder.setTitle(getString(R.string.remove_title));
                builder.setMessage(getString(R.string.remove_entries_desc));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int wich) {
                        // deleting blocks back and up navigation until cleanup runs and tells
                        // onDestroy to ask the service to stop.
                        deleting = true;

                        SharedPreferences.Editor preferencesEdit = prefs().edit();
                        // Cleared before the service starts, because onDestroy sets this key to
                        // true whenever an activity is destroyed during a delete.
                        preferencesEdit.putBoolean("STOP_DELETING", false);
                        preferencesEdit.apply();

                        // Registered before the service starts so a DELETE_FINISHED broadcast
                        // cannot arrive before anything listens for it.
                        deleteReceiver = new DeleteFinishedReceiver(SavedNotificationsActivity.this);
                        LocalBroadcastManager.getInstance(SavedNotificationsActivity.this).registerReceiver(deleteReceiver, new IntentFilter("DELETE_FINISHED"));

                        // Keeps the screen on while the delete runs; cleanup clears the flag.
                        SavedNotificationsActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        LayoutInflater inflater = (LayoutInflater) SavedNotificationsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            // progressBar is set before the dialog shows so DELETING_PERCENTAGE
                            // updates can reach it at once.
                            View progressLayout = inflater.inflate(R.layout.dialog_progress_bar, null, false);
                            SavedNotificationsActivity.this.progressBar = progressLayout.findViewById(R.id.progress);

                            AlertDialog.Builder progressBuilder = new AlertDialog.Builder(SavedNotificationsActivity.this);
                            progressBuilder.setTitle(R.string.please_wait);
                            progressBuilder.setCancelable(false);
                            progressBuilder.setView(progressLayout);

                            progressDialog = progressBuilder.create();
                            progressDialog.show();
                        }

                        // The service gets the same five filter values LoadItemsTask uses,
                        // including the sub-search word.
                        Intent serviceIntent = new Intent(SavedNotificationsActivity.this, DeleteService.class);
                        serviceIntent.putExtra("PACKAGE_NAME", SavedNotificationsActivity.this.packageName);
                        serviceIntent.putExtra("SEARCH_WORD", SavedNotificationsActivity.this.searchWord);
                        serviceIntent.putExtra("SUB_SEARCH_WORD", SavedNotificationsActivity.this.subSearchWord);
                        serviceIntent.putExtra("START_WITH", SavedNotificationsActivity.this.startWith);
                        serviceIntent.putExtra("SEARCH_DATE", SavedNotificationsActivity.this.searchDate);

                        SavedNotificationsActivity.this.startService(serviceIntent);
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                dialog = builder.create();
                dialog.show();

                if (fabMenu != null && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            }
        });

        // Picks a day and opens a new instance filtered to it, keeping the current word, package
        // and START_WITH.
        findViewById(R.id.floating_action_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Calendar today = Calendar.getInstance();
                int year = today.get(Calendar.YEAR);
                int month = today.get(Calendar.MONTH);
                int day = today.get(Calendar.DAY_OF_MONTH);

                // No date-set callback is passed; the chosen date is read from the picker inside
                // the positive button instead.
                final DatePickerDialog datePicker = new DatePickerDialog(SavedNotificationsActivity.this, null, year, month, day);
                datePicker.setCancelable(true);
                datePicker.setCanceledOnTouchOutside(true);
                datePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(android.R.string.search_go), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Calendar today = Calendar.getInstance();
                        today.set(Calendar.YEAR, datePicker.getDatePicker().getYear());
                        today.set(Calendar.MONTH, datePicker.getDatePicker().getMonth());
                        today.set(Calendar.DAY_OF_MONTH, datePicker.getDatePicker().getDayOfMonth());
                        // The time is set to 23:59:59.999, so SEARCH_DATE is the last millisecond
                        // of the chosen day in the default time zone.
                        today.set(Calendar.HOUR_OF_DAY, 23);
                        today.set(Calendar.MINUTE, 59);
                        today.set(Calendar.SECOND, 59);
                        today.set(Calendar.MILLISECOND, 999);

                        SavedNotificationsActivity activity = SavedNotificationsActivity.this;
                        Intent dateIntent = new Intent(activity, SavedNotificationsActivity.class);
                        dateIntent.putExtra("APP_LABEL", activity.appLabel);
                        dateIntent.putExtra("PACKAGE_NAME", activity.packageName);
                        dateIntent.putExtra("SEARCH_WORD", activity.searchWord);
                        dateIntent.putExtra("START_WITH", activity.startWith);
                        dateIntent.putExtra("SEARCH_DATE", today.getTimeInMillis());
                        try {
                            activity.startActivity(dateIntent);
                            // Only an instance that was already date-filtered has a
                            // FinishActivityRunnable posted 1000 ms after the new one starts.
                            if(activity.searchDate > 0) {
                                Runnable r = new FinishActivityRunnable(activity);
                                Handler h = new Handler();
                                h.postDelayed(r, 1000);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                datePicker.show();

                if (fabMenu != null && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            }
        });

        // The dialog is prefilled with the current search word; only a non-empty trimmed query
        // starts a new search, so blank input does nothing.
        findViewById(R.id.floating_action_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SavedNotificationsActivity.this);
                builder.setTitle(getString(R.string.search_title));

                LayoutInflater inflater = (LayoutInflater) SavedNotificationsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    View searchLayout = inflater.inflate(R.layout.search_dialog_layout, null, false);
                    final EditText searchWordInput = searchLayout.findViewById(R.id.search_word);
                    searchWordInput.setText(searchWord);
                    builder.setView(searchLayout);

                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String query = searchWordInput.getText().toString().trim();
                            if(!query.isEmpty()) {
                                startSearchActivity(SavedNotificationsActivity.this, query);
                            }
                        }
                    });

                    builder.setNegativeButton(getString(android.R.string.cancel), null);
                    dialog = builder.create();
                    dialog.show();
                }

                if (fabMenu != null && fabMenu.isExpanded()) {
                    fabMenu.collapse();
                }
            }
        });

        // Jumps to the first row and brings the app bar back to 0.
        findViewById(R.id.floating_action_move_to_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);

                if(fabMenu != null && fabMenu.isExpanded()){
                    fabMenu.collapse();
                }
                resetAppBar();
            }
        });

        // The background only consumes touches while the FAB menu is open, closing it; otherwise
        // touches pass on.
        findViewById(R.id.floating_background).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(fabMenu != null && fabMenu.isExpanded()){
                    fabMenu.collapse();
                    return true;
                }
                return false;
            }
        });

        // A START_WITH search cannot be changed here, so its search button is removed.
        if(startWith){
            findViewById(R.id.floating_action_search).setVisibility(View.GONE);
        }

        emptyView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.tab_loading_view);

        ImageView emptyIcon = emptyView.findViewById(R.id.empty_box);
        Glide.with(this).load(R.mipmap.ic_empty_box).into(emptyIcon);

        updateFabLabels();
        refresh();

        TimelineApplication.getTimelineStore(getApplicationContext()).addListener(this);


        // The header shows the launch label at first; PostResultsTask later replaces it with the
        // title of the current query.
        String titleString = appLabel;

        ((TextView)findViewById(R.id.title_text)).setText(titleString);

        // The all-packages sentinel and packages whose icon cannot be loaded both fall back to the
        // launcher icon; with no package name the header image is left as inflated.
        if(packageName != null && !packageName.isEmpty()) {
            Drawable dr = null;
            if(!packageName.equals("_com.zalnovia.timeline.allpackages")){
                try {
                    ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
                    dr = getPackageManager().getApplicationIcon(info);
                } catch (Exception e) {
                }
            }

            if (dr == null) {
                ((ImageView) findViewById(R.id.title_image)).setImageResource(R.mipmap.ic_launcher);
            } else {
                ((ImageView) findViewById(R.id.title_image)).setImageDrawable(dr);
            }
        }

        // Load adContainer
        adContainer = findViewById(R.id.ad_container);
        FrameLayout adFrame = findViewById(R.id.ad_view_frame);
        // The banner is always created and attached; only the ad request depends on the purchase
        // state, and it is posted 300 ms later.
        adView = AppUtils.createBannerAd(this);
        adFrame.addView(adView);

        if(!AppUtils.hasUnlockPurchase((TimelineApplication) getApplication())) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    adView.loadAd(new AdRequest.Builder().build());
                }
            };
            Handler h = new Handler();
            h.postDelayed(r, 300);
        }

        ((TimelineApplication)getApplication()).getBillingLifecycle().purchases.observe(this, purchasesObserver);
        updateAdVisibility();
    }

    @Override
    public void onDestroy() {
        ((TimelineApplication)getApplication()).getBillingLifecycle().purchases.removeObserver(purchasesObserver);
        // Stops store callbacks first so no reload starts while the activity is being torn down.
        TimelineApplication.getTimelineStore(getApplicationContext()).removeListener(this);
        prefs().unregisterOnSharedPreferenceChangeListener(this);

        cleanup();

        if(deleting){
            // Ask the running delete to stop
            SharedPreferences.Editor preferencesEditor = prefs().edit();
            preferencesEditor.putBoolean("STOP_DELETING", true);
            preferencesEditor.apply();
        }
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Runs on the UI thread with results built by LoadItemsTask and applies them to the shared
     * list.
     */
    class PostResultsTask implements Runnable{
        private final LoadItemsTask loadTask;
        private final ArrayList results;
        private final String title;

        PostResultsTask(LoadItemsTask loadTask, String title, ArrayList results){
            this.loadTask = loadTask;
            this.title = title;
            this.results = results;
        }

        @Override
        public void run(){

            synchronized (notifications) {
                // A load starting at 0 is a full reload and replaces the list; any other start
                // appends a page.
                if(loadTask.from == 0) {
                    notifications.clear();
                }

                TextView titleText = findViewById(R.id.title_text);
                titleText.setText(title);

                if (results.size() > 0) {
                    notifications.addAll(results);
                    // Saving and restoring the layout manager state keeps the scroll position
                    // while the adapter is rebound.
                    if(restoreScroll) {
                        Parcelable state = layoutManager.onSaveInstanceState();
                        bindAdapter(loadTask.activity);
                        layoutManager.onRestoreInstanceState(state);
                    }else{
                        bindAdapter(loadTask.activity);
                    }
                }else{
                    // Even an empty result rebinds, so the first load creates the adapter and
                    // updates the empty state.
                    bindAdapter(loadTask.activity);
                }
                // Posted after the rebind so it runs once the list has laid out the new rows.
                loadTask.activity.recyclerView.post(new ScrollStateCheck(PostResultsTask.this));
            }
        }
    }

    /**
     * Brings the app bar back after a load when the list is empty or at its top, so the bar cannot
     * stay half hidden over the first row.
     */
    class ScrollStateCheck implements Runnable{

        private final PostResultsTask postTask;

        ScrollStateCheck(PostResultsTask postTask){
            this.postTask = postTask;
        }

        @Override
        public void run(){
            if(postTask.loadTask.activity.resetAppBarEnabled && (postTask.loadTask.activity.notifications.size() == 0 || postTask.loadTask.activity.firstVisibleItem == 0)) {
                postTask.loadTask.activity.resetAppBar();
            }
        }
    }

    /**
     * Background query built from the filter fields at the moment it runs; from and to come from
     * the page counter and go straight to the store.
     */
    class LoadItemsTask implements Runnable{
        private final int from;
        private final int to;
        private final SavedNotificationsActivity activity;

        LoadItemsTask(SavedNotificationsActivity a, int from, int to){
            this.activity = a;
            this.from = from;
            this.to = to;
        }

        @Override
        public void run(){

            String title;
            ArrayList<TimelineEvent> entries = new ArrayList<>();
            // Four cases in order: word and date, date only, word only, none. With a null package
            // name entries stays empty but a title is still built.
            if(activity.searchWord != null && !activity.searchWord.isEmpty() && activity.searchDate > 0) {
                if (activity.packageName != null) {
                    TimelineStore repository = TimelineApplication.getTimelineStore(activity.getApplicationContext());
                    entries = repository.getByWordAndDate(activity.packageName, activity.searchWord, activity.subSearchWord, activity.startWith, activity.searchDate, from, to);
                }
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(activity.searchDate);
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                dateFormat.setTimeZone(date.getTimeZone());
                String s = dateFormat.format(date.getTime());
                // A word search on a day gets a title like "#build ~" followed by the long-form
                // date formatted in the calendar's own time zone.
                title = "#" + activity.searchWord + " ~" + s;
            }else if(activity.searchDate > 0){
                if (activity.packageName != null) {
                    TimelineStore repository = TimelineApplication.getTimelineStore(activity.getApplicationContext());
                    entries = repository.getByDate(activity.packageName, activity.searchDate, activity.subSearchWord, from, to);
                }
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(activity.searchDate);
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                dateFormat.setTimeZone(date.getTimeZone());
                String s = dateFormat.format(date.getTime());
                title = "~ " + s;
            }else{
                if(activity.searchWord != null && !activity.searchWord.isEmpty()) {

                    if (activity.packageName != null) {
                        TimelineStore repository = TimelineApplication.getTimelineStore(activity.getApplicationContext());
                        entries = repository.getByWord(activity.packageName, activity.searchWord, activity.subSearchWord, activity.startWith, from, to);
                    }
                    title = "#" + activity.searchWord;
                }else {
                    if (activity.packageName != null) {
                        TimelineStore repository = TimelineApplication.getTimelineStore(activity.getApplicationContext());
                        // Without a word, getByWord is called with a null word and START_WITH
                        // forced to false, and the title falls back to the app label.
                        entries = repository.getByWord(activity.packageName, null, activity.subSearchWord, false, from, to);
                    }
                    title =  activity.appLabel;
                }
            }

            final PostResultsTask postTask = new PostResultsTask(this, title, entries);
            // Only the result hand-off touches views, so it is posted to the UI thread.
            activity.runOnUiThread(postTask);
        }
    }

    public void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(inputMethodManager != null) {
            // Uses the search field's window token, so it works whichever view holds focus;
            // clearing focus then stops the field from taking input.
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
        searchEdit.clearFocus();
    }

    /**
     * Ends the pull indicator, shows the empty view only for an empty list, and always hides the
     * loading view.
     */
    public final void updateEmptyState(){
        swipeRefresh.setRefreshing(false);
        if(notifications.size() > 0){
            emptyView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Restarts paging: page and the endless scroll counters go back to their start before the
     * first page is requested from 0.
     */
    public void refresh(){
        page = 1;
        if(endlessScroll != null){
            endlessScroll.reset();
        }
        loadItems(0, page);
    }

    /**
     * Loads only when CAN_OPERATE is true (default true) and the status views exist; otherwise the
     * request is remembered in loadPending and replayed as a refresh.
     */
    public void loadItems(int from, int to){
        if(prefs().getBoolean("CAN_OPERATE", true) && loadingView != null && emptyView != null) {

            // The pull indicator already shows progress, so the loading view appears only for
            // loads not started by a pull.
            if (!swipeRefresh.isRefreshing()) {
                loadingView.setVisibility(View.VISIBLE);
            }

            if (notifications.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            // Each call starts its own thread; results come back through PostResultsTask.
            Runnable r = new LoadItemsTask(this, from, to);
            Thread t = new Thread(r);
            t.start();
        }else{
            loadPending = true;
        }
    }

    /**
     * Animates the container back to translation 0 over 300 ms, and does nothing when it is
     * already at y 0.
     */
    public void resetAppBar(){
        if (appBarContainer.getY() != 0) {

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    appBarContainer.animate().translationY(0f)
                            .setDuration(300).start();
                }
            };
            Handler h = new Handler();
            h.postDelayed(r, 0);
        }
    }

    public final void applyTheme(Configuration configuration) {
        // Only the night bits are kept: uiMode 0x21 (night yes, normal type) masked with 0x30
        // gives 0x20, the night theme. An undefined night mode matches neither case and leaves the
        // theme unchanged.
        uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (uiMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme_NoActionBar);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme_NoActionBar);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {

        super.onConfigurationChanged(configuration);

        // Only a change of the night bits restarts the activity; other configuration changes are
        // handled in place.
        int newUiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode != newUiMode) {
            applyTheme(configuration);
            // Recreate
            Intent intent = new Intent(this, getClass()).putExtras(getIntent());
            // Restarts with the same extras so the new instance shows the same filters in the new
            // theme.
            startActivity(intent);

            finish();
        }
    }


    @Override
    public void onResume(){

        if(adView != null) {
            adView.resume();
        }

        // The loading and empty views are pushed below the toolbar by its height plus 10 dp,
        // measured on each resume.
        if(loadingView != null) {
            RelativeLayout.LayoutParams loadingViewParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
            loadingViewParams.setMargins(loadingViewParams.leftMargin, toolbar.getHeight() + AppUtils.dpToPx(10), loadingViewParams.rightMargin, loadingViewParams.bottomMargin);
        }
        if(emptyView != null) {
            RelativeLayout.LayoutParams emptyViewParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
            emptyViewParams.setMargins(emptyViewParams.leftMargin, toolbar.getHeight() + AppUtils.dpToPx(10), emptyViewParams.rightMargin, emptyViewParams.bottomMargin);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The delete progress is read back through prefs(), with 0 when the key is missing.
        if(key.equals("DELETING_PERCENTAGE")) {
            if (progressBar != null) {
                progressBar.setProgress(prefs().getInt("DELETING_PERCENTAGE", 0));
            }
        }else if(key.equals("CAN_OPERATE") && prefs().getBoolean("CAN_OPERATE", true) && loadPending) {
            loadPending = false;
            refresh();
        }else if(key.equals("KeyShowFloatingActionButtonText")) {
            updateFabLabels();
        }
    }

    /**
     * Each FAB's label TextView is kept as its fab_label tag; all four labels follow the
     * KeyShowFloatingActionButtonText preference, shown by default.
     */
    public final void updateFabLabels(){
        if(!prefs().getBoolean("KeyShowFloatingActionButtonText", true)){
            TextView labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label);
            labelView.setVisibility(View.GONE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label);
            labelView.setVisibility(View.GONE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label);
            labelView.setVisibility(View.GONE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label);
            labelView.setVisibility(View.GONE);
        }else{
            TextView labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_remove)).getTag(R.id.fab_label);
            labelView.setVisibility(View.VISIBLE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_calendar)).getTag(R.id.fab_label);
            labelView.setVisibility(View.VISIBLE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_search)).getTag(R.id.fab_label);
            labelView.setVisibility(View.VISIBLE);
            labelView = (TextView)((FloatingActionButton)fabMenu.findViewById(R.id.floating_action_move_to_top)).getTag(R.id.fab_label);
            labelView.setVisibility(View.VISIBLE);
        }
    }
}

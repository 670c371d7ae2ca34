/*
 * Shows the favorite packages as draggable rows so the user can reorder them, then saves or
 * discards that order. onResume loads the list with AppUtils.loadFavoritePackages into tabOrder,
 * clears the DraggableLinearLayout, attaches a ChangeTabOrderListener built with this activity,
 * and makes each row's drag handle draggable. saveTabOrder writes tabOrder back with
 * AppUtils.saveFavoritePackages and returns RESULT_OK; cancelTabOrder and the home button return
 * RESULT_CANCELED without saving.
 */
package com.zalnovia.timeline.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.DraggableLinearLayout;
import timeline.handlers.ChangeTabOrderListener;
import app.sql.AppUtils;

import java.util.ArrayList;

public class ChangeTabOrderActivity extends AppCompatActivity {

    /**
     * The list passed to saveFavoritePackages. It is reloaded from preferences on every resume, so
     * unsaved reordering is replaced when the activity resumes again.
     */
    public ArrayList<String> tabOrder;

    public int uiMode;
    public SharedPreferences pref;

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        uiMode = config.uiMode;
        applyTheme(config);

        setContentView(R.layout.activity_change_tab_order);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.change_tab_order));

        pref = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // A changed night mode restarts the activity, since setTheme reaches only views inflated
        // later.
        if(uiMode != (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            applyTheme(config);
            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }
    }

    // Stores the night mode bits and applies the matching day or night theme
    public final void applyTheme(Configuration config) {
        // Example: UI_MODE_NIGHT_YES selects NightTheme, and an undefined night mode sets no
        // theme.
        uiMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch(uiMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.DayTheme);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.NightTheme);
                break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        DraggableLinearLayout draglayout = (DraggableLinearLayout) findViewById(R.id.tab_list_container);
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        draglayout.removeAllViews();
        draglayout.setOnViewSwapListener(new ChangeTabOrderListener(this));
        ScrollView sv = (ScrollView) findViewById(R.id.tab_list_scrollview);
        draglayout.setContainerScrollView(sv);

        tabOrder = AppUtils.loadFavoritePackages(pref);

        for (int i = 0; i < tabOrder.size(); i++) {
            String pName = tabOrder.get(i);

            // title stays null when the package lookup fails, for example after an uninstall, and
            // the row then shows empty text.
            String title = null;
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pName, 0);
                title = packageManager.getApplicationLabel(applicationInfo).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LinearLayout favorite_item = (LinearLayout) getLayoutInflater().inflate(R.layout.draggable_favorite_item, null);
            ((TextView) favorite_item.findViewById(R.id.title)).setText(title);
            View dragHandle = favorite_item.findViewById(R.id.drag_handle);
            // The row is added before the parent check below, so for a freshly inflated row that
            // check finds this layout as its parent.
            draglayout.addView(favorite_item);
            
            // Every row layout must contain a drag_handle view; without one the loop throws.
            if (dragHandle == null) {
                throw new IllegalArgumentException("Draggable children and their drag handles must not be null.");
            } else {
                if (draglayout != favorite_item.getParent()) {
                    Log.e("DraggableLinearLayout", favorite_item + " is not a child, cannot make draggable.");
                } else {
                    dragHandle.setOnTouchListener(draglayout.new DragTouchListener(favorite_item));
                    // Keyed by child index; because the layout was cleared, the row for tabOrder
                    // entry i gets index i.
                    draglayout.draggableItems.put(draglayout.indexOfChild(favorite_item), new DraggableLinearLayout.DraggableItem());
                }
            }
            
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home behaves like cancel, so leaving through the action bar never saves.
            cancelTabOrder(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. The stored order is whatever
     * tabOrder holds at this moment.
     */
    public void saveTabOrder(View view) {

        AppUtils.saveFavoritePackages(pref, tabOrder);

        Intent resultIntent = new Intent();

        setResult(RESULT_OK, resultIntent);

        finish();

    }

    public void cancelTabOrder(View view) {
        // close the activity
        Intent resultIntent = new Intent();

        setResult(RESULT_CANCELED, resultIntent);

        finish();
    }

}

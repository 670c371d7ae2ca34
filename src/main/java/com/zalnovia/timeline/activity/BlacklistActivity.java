/*
 * Lets the user maintain a list of words kept as a string set under the key "Blacklist" in a
 * private preferences file of the same name. The activity sets the day or night theme and installs
 * a BlacklistFragment. The fragment offers an add entry that opens a text dialog, and
 * reloadBlacklist rebuilds one list entry per stored word, each of which opens a delete
 * confirmation. Every add or delete writes a new set and then calls reloadBlacklist, so the screen
 * follows storage. Dialogs are handed to BasePreferenceActivity through setDialog and dismissed
 * when the fragment pauses or is destroyed.
 */
package com.zalnovia.timeline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.MultiLinePreference;
import timeline.handlers.BasePreferenceActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BlacklistActivity extends BasePreferenceActivity {

    /**
     * Holds only the night-mode bits once applyTheme has run, which is what onConfigurationChanged
     * compares against.
     */
    public int uiMode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        uiMode = config.uiMode;
        applyTheme(config);

        AppCompatDelegate delegate = getDelegate();
        ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A new fragment replaces the content on every onCreate, including the relaunch triggered
        // by a night-mode change.
        BlacklistFragment blacklistFragment = new BlacklistFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, blacklistFragment).commit();
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // setTheme affects only views inflated afterwards, so a changed night mode restarts the
        // activity instead of restyling it in place.
        if(uiMode != (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            applyTheme(config);
            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }
    }

    /**
     * Builds its list from storage rather than from the XML, so the words category is refilled on
     * each resume and after each edit.
     */
    public static final class BlacklistFragment extends PreferenceFragment {
        
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_blacklist);

            // The add entry is wired once in onCreate; the word entries are recreated by
            // reloadBlacklist.
            Preference add_word = findPreference("KeyAddWordToBlacklist");
            add_word.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // dialog title
                    builder.setTitle(getActivity().getString(R.string.add_a_word_to_blacklist));

                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View adding_word_area = layoutInflater.inflate(R.layout.adding_blacklist_layout, null, false);
                    final EditText word_editText = (EditText) adding_word_area.findViewById(R.id.adding_word);
                    // dialog content view
                    builder.setView(adding_word_area);

                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Surrounding whitespace is trimmed and blank input is ignored: "
                            // spam " is stored as "spam", while "   " becomes empty and nothing is
                            // written.
                            String word = word_editText.getText().toString().trim();

                            if(!word.equals("")) {
                                SharedPreferences sharedPref = getActivity().getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
                                Set<String> word_set = sharedPref.getStringSet("Blacklist", null);
                                // A fresh HashSet is filled instead of adding to word_set, because
                                // the set returned by getStringSet must not be modified. Adding a
                                // word already present leaves the set size unchanged, so
                                // duplicates never appear.
                                Set<String> newSet = new HashSet<>();
                                if (word_set != null && word_set.size() > 0) {
                                    ArrayList<String> word_list = new ArrayList<>(word_set);
                                    word_list.add(word);
                                    newSet.addAll(word_list);
                                } else {
                                    newSet.add(word);
                                }

                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putStringSet("Blacklist", newSet);
                                // apply writes to disk in the background but updates the in-memory
                                // preferences at once, so the reload below already sees the new
                                // word.
                                editor.apply();

                                reloadBlacklist();
                            }
                        }
                    });

                    builder.setNegativeButton(getString(android.R.string.cancel), null);
                    AlertDialog alertDialog = builder.create();

                    // Registering the dialog lets dismissDialog close it when the fragment pauses
                    // or is destroyed.
                    BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
                    if(activity != null) {
                        activity.setDialog(alertDialog);
                    }

                    alertDialog.show();

                    return true;
                }
            });
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Reloading on resume also picks up changes made while the screen was away.
            reloadBlacklist();
        }

        @Override
        public final void onStart() {
            super.onStart();
        }

        @Override
        public final void onPause() {
            // Dismissing here keeps an open dialog from outliving the visible screen.
            final BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
            if(activity != null) {
                activity.dismissDialog();
            }
            super.onPause();
        }

        @Override
        public final void onDestroy() {
            final BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
            if(activity != null) {
                activity.dismissDialog();
            }
            super.onDestroy();
        }

        /**
         * Clears the words category and adds one MultiLinePreference per stored word. Entries
         * appear in the set's iteration order, not in the order words were added; a missing set
         * leaves the category empty.
         */
        public final void reloadBlacklist() {
            final PreferenceCategory target_list = (PreferenceCategory) findPreference("KeyBlacklistWords");
            target_list.removeAll();

            SharedPreferences sharedPref = getActivity().getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
            Set<String> word_set = sharedPref.getStringSet("Blacklist", null);
            if (word_set != null) {
                // word is final so each entry's delete handler removes exactly the word it was
                // built for.
                for(final String word : word_set) {
                    Preference blacklist = new MultiLinePreference(getActivity());
                    blacklist.setTitle(word);
                    blacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference preference) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // dialog title
                            builder.setTitle(getActivity().getString(R.string.delete_now));

                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences sharedPref = getActivity().getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
                                    Set<String> word_set = sharedPref.getStringSet("Blacklist", null);
                                    Set<String> newSet = new HashSet<>();
                                    // With a null or empty stored set nothing is written, but the
                                    // list is still reloaded.
                                    if (word_set != null && word_set.size() > 0) {
                                        ArrayList<String> word_list = new ArrayList<>(word_set);
                                        // Removes the exact string; for example deleting "spam"
                                        // from {spam, ads} stores {ads}.
                                        word_list.remove(word);
                                        newSet.addAll(word_list);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putStringSet("Blacklist", newSet);
                                        editor.apply();
                                    }

                                    reloadBlacklist();
                                }
                            });

                            builder.setNegativeButton(getString(android.R.string.cancel), null);
                            AlertDialog alertDialog = builder.create();

                            BasePreferenceActivity activity = (BasePreferenceActivity) getActivity();
                            if(activity != null) {
                                activity.setDialog(alertDialog);
                            }

                            alertDialog.show();

                            return true;
                        }
                    });
                    // Each entry is added inside the loop after its listener is attached.
                    target_list.addPreference(blacklist);
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Stores the night mode bits and applies the matching day or night theme
    public final void applyTheme(Configuration config) {
        // Example: UI_MODE_NIGHT_NO selects DayTheme, UI_MODE_NIGHT_YES selects NightTheme, and
        // UI_MODE_NIGHT_UNDEFINED sets no theme.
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
}

/*
 * Shows and edits a list of blacklisted words, kept as a string set under the key "Blacklist" in
 * the "Blacklist" shared preferences file. The activity only hosts the nested preference fragment
 * and handles the Up button. The fragment adds words through a text-entry dialog and rebuilds one
 * clickable row per stored word on every resume and after every change. Clicking a row asks for
 * confirmation and then removes that word. Each dialog is registered with the hosting activity
 * through setShowingDialog, so it can be dismissed when the fragment pauses or is destroyed.
 */
package com.zalnovia.timeline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BlacklistActivity extends AppCompatPreferenceActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The support action bar can be null, depending on the theme. Elevation 0 removes its
        // shadow, and the Up arrow shown here is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // display the fragment as the main content
		mFragment = new BVFragmentBlacklist();
        // Replacing into android.R.id.content makes the fragment fill the whole window, with no
        // layout of the activity's own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch (id) {
            // Up simply finishes, so the user returns to whichever screen launched this one rather
            // than to a fixed parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private BVFragmentBlacklist mFragment;

    public static class BVFragmentBlacklist extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must define preferences keyed "KeyAddWordToBlacklist" and
            // "KeyBlacklistWords". findPreference returns null for a missing key, and the calls on
            // that result would then throw a NullPointerException.
            addPreferencesFromResource(R.xml.preference_blacklist);

            // Add a word to blacklist
            Preference addWordToBlacklistPref = findPreference("KeyAddWordToBlacklist");
            addWordToBlacklistPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(BVFragmentBlacklist.this.getActivity().getString(R.string.add_a_word_to_blacklist));
                    // Set up the input
                    LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The layout is inflated with no parent because the dialog attaches it itself
                    // through setView. It must contain an EditText with id adding_word.
                    View v = li.inflate(R.layout.adding_blacklist_layout, null, false);
                    final EditText addingWord = (EditText)v.findViewById(R.id.adding_word);
                    builder.setView(v);

                    // Set up the buttons
                    builder.setPositiveButton(BVFragmentBlacklist.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Input is trimmed, so blank or whitespace-only text closes the dialog
                            // without saving anything. For example, "  spam " is stored as "spam".
                            String newWord = addingWord.getText().toString().trim();
                            if(newWord.equals("")){
                                return;
                            }

                            SharedPreferences prefs = BVFragmentBlacklist.this.getActivity().getSharedPreferences("Blacklist", 0);
                            // The stored set can be null when nothing has been saved yet. A new
                            // set is always built and stored because the set returned by
                            // SharedPreferences must not be modified. Adding a word that is
                            // already stored collapses in the HashSet, leaving the contents
                            // unchanged.
                            Set<String> sas = prefs.getStringSet("Blacklist", null);
                            Set<String> newSas = new HashSet<>();
                            if(sas != null && sas.size() > 0){
                                ArrayList<String> newStringArrayList = new ArrayList<>();
                                for(String blacklist : sas){
                                    newStringArrayList.add(blacklist);
                                }
                                newStringArrayList.add(newWord);
                                newSas.addAll(newStringArrayList);
                            }else{
                                newSas.add(newWord);
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putStringSet("Blacklist", newSas);
                            // apply writes to disk asynchronously, but the in-memory preferences
                            // update at once, so the loadBlackList call right after already sees
                            // the new word.
                            editor.apply();

                            loadBlackList();
                        }
                    });
                    builder.setNegativeButton(BVFragmentBlacklist.this.getString(android.R.string.cancel), null);

                    Dialog dialog = builder.create();
                    // The activity remembers this dialog so onPause and onDestroy can dismiss it.
                    setShowingDialog(dialog);
                    dialog.show();

                    return true;
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume(){
            super.onResume();
            // The rows are rebuilt on every resume, so the list matches the stored set whenever
            // the screen returns to view.
            loadBlackList();
        }
        @Override
        public void onPause(){
            // Dismisses whichever dialog the activity is tracking before pausing, so an open add
            // or delete dialog does not stay attached after the screen is left.
            dismissShowingDialog();
            super.onPause();
        }
        @Override
        public void onDestroy(){
            dismissShowingDialog();
            super.onDestroy();
        }
        public void setShowingDialog(Dialog dialog){
            // The cast requires the host to be an AppCompatPreferenceActivity. getActivity is null
            // once the fragment is detached, and in that case the call is skipped.
            AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity)getActivity();
            if(activity != null){
                activity.setShowingDialog(dialog);
            }
        }
        public void dismissShowingDialog(){
            AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity)getActivity();
            if(activity != null){
                activity.dismissShowingDialog();
            }
        }

        /**
         * Rebuilds the category from scratch: it removes every row, then adds one
         * MultiLinePreference per stored word. Rows follow the set's iteration order, so no sort
         * order is kept.
         */
        private void loadBlackList(){
            PreferenceCategory category = (PreferenceCategory)findPreference("KeyBlacklistWords");
            category.removeAll();
            SharedPreferences prefs = getActivity().getSharedPreferences("Blacklist", 0);
            Set<String> sas = prefs.getStringSet("Blacklist", null);
            if(sas != null){
                for(String blacklist : sas) {
                    // Each row's listener captures its own word, which is what the delete
                    // confirmation removes.
                    final String blacklistFinal = blacklist;
                    MultiLinePreference newPref = new MultiLinePreference(getActivity());
                    newPref.setTitle(blacklist);
                    newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(BVFragmentBlacklist.this.getActivity().getString(R.string.delete_now));

                            // Set up the buttons
                            builder.setPositiveButton(BVFragmentBlacklist.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    SharedPreferences prefs = BVFragmentBlacklist.this.getActivity().getSharedPreferences("Blacklist", 0);
                                    // The set is read again at click time instead of reusing the
                                    // set the rows were built from, so changes saved since then
                                    // are not lost.
                                    Set<String> sas = prefs.getStringSet("Blacklist", null);
                                    Set<String> newSas = new HashSet<>();
                                    if(sas != null && sas.size() > 0){
                                        ArrayList<String> newStringArrayList = new ArrayList<>();
                                        for(String blacklist : sas){
                                            newStringArrayList.add(blacklist);
                                        }
                                        // remove(Object) drops the first equal string. Because the
                                        // list came from a set, that is the only copy of the word.
                                        newStringArrayList.remove(blacklistFinal);
                                        newSas.addAll(newStringArrayList);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putStringSet("Blacklist", newSas);
                                        editor.apply();

                                    }

                                    // The list is reloaded even when nothing was written, for
                                    // example when the stored set was already empty.
                                    loadBlackList();
                                }
                            });
                            builder.setNegativeButton(BVFragmentBlacklist.this.getString(android.R.string.cancel), null);

                            Dialog dialog = builder.create();
                            setShowingDialog(dialog);
                            dialog.show();

                            return true;
                        }
                    });

                    category.addPreference(newPref);
                }

            }
        }
    }
}

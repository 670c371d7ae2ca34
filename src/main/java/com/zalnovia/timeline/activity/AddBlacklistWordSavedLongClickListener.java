/*
 * Long-press handler for a saved notification row. It opens a dialog prefilled with the item's
 * detail text, and on OK adds the trimmed entry to the string set under "Blacklist" in the
 * "Blacklist" preferences file. The dialog is recorded in adapter.activity.dialog before it is
 * shown.
 */
package com.zalnovia.timeline.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.ui.NotificationCategoryItem;

import java.util.HashSet;
import java.util.Set;

public final class AddBlacklistWordSavedLongClickListener implements View.OnLongClickListener {
    private final SavedNotificationsActivity.NotificationAdapter adapter;

    private final LayoutInflater inflater;
    private final NotificationCategoryItem item;

    public AddBlacklistWordSavedLongClickListener(SavedNotificationsActivity.NotificationAdapter adapter, LayoutInflater inflater, NotificationCategoryItem item) {
        this.adapter = adapter;
        this.inflater = inflater;
        this.item = item;
    }

    @Override
    public boolean onLongClick(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setTitle(adapter.activity.getString(R.string.add_a_word_to_blacklist));
        // If no inflater was passed in, no dialog appears, but the long press is still treated as
        // handled.
        if (inflater != null) {
            final View view = inflater.inflate(R.layout.adding_blacklist_layout, null, false);
            final EditText editText= view.findViewById(R.id.adding_word);
            editText.setText(item.getDetail());
            builder.setView(view);
            builder.setPositiveButton(adapter.activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Trimming means "  promo " is saved as "promo"; an entry that is empty after
                    // trimming is ignored.
                    final String word = editText.getText().toString().trim();
                    if (!word.isEmpty()) {
                        SharedPreferences prefs = adapter.activity.getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
                        // The stored set is copied first, since the instance getStringSet returns
                        // must not be edited in place; when nothing is stored yet, the copy starts
                        // empty.
                        Set<String> blacklist = new HashSet<>(prefs.getStringSet("Blacklist", new HashSet<String>()));
                        // Duplicates are skipped without touching the preferences, so the set
                        // holds each word once.
                        if (!blacklist.contains(word)) {
                            blacklist.add(word);
                            Set<String> newWords = new HashSet<>(blacklist);
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.putStringSet("Blacklist", newWords);
                            editor.apply();
                        }
                    }
                }
            });
            builder.setNegativeButton(adapter.activity.getString(android.R.string.cancel), null);
            // The dialog is recorded in the activity before it is shown.
            Dialog dialog = builder.create();
            adapter.activity.dialog = dialog;
            dialog.show();
        }
        // True marks the long press as consumed.
        return true;
    }
}

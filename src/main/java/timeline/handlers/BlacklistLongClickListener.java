/*
 * Handles a long press on a notification row by offering to add a word to the blacklist, a string
 * set kept under "Blacklist" in the "Blacklist" SharedPreferences file. The text field starts with
 * the item's detail. On OK the trimmed text, if not empty and not already present, is added to the
 * stored set. The created dialog is stored in a MainActivity field, so the adapter's context has
 * to be a MainActivity.
 */
package timeline.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;

import java.util.HashSet;
import java.util.Set;

public final class BlacklistLongClickListener implements View.OnLongClickListener {
    public final AppTabFragment.NotificationListAdapter adapter;
    public final LayoutInflater inflater;
    public final NotificationCategoryItem item;

    public BlacklistLongClickListener(AppTabFragment.NotificationListAdapter notificationListAdapter, LayoutInflater layoutInflater, NotificationCategoryItem item) {
        this.adapter = notificationListAdapter;
        this.inflater = layoutInflater;
        this.item = item;
    }

    public final boolean onLongClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.context);
        builder.setTitle(this.adapter.context.getString(R.string.add_a_word_to_blacklist));
        LayoutInflater layoutInflater = this.inflater;
        // With no inflater, no dialog appears, yet the press is still reported as handled.
        if (layoutInflater != null) {
            View view2 = layoutInflater.inflate(R.layout.adding_blacklist_layout, null, false);
            final EditText editText = (EditText) view2.findViewById(R.id.adding_word);
            editText.setText(this.item.getDetail());
            builder.setView(view2);
            builder.setPositiveButton(this.adapter.context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int which) {
                    String trim = editText.getText().toString().trim();
                    // Whitespace-only input trims to empty and is ignored; for example, " spam "
                    // is stored as "spam".
                    if (!trim.isEmpty()) {
                        SharedPreferences sharedPreferences = BlacklistLongClickListener.this.adapter.context.getSharedPreferences("Blacklist", Context.MODE_PRIVATE);
                        // The set returned by getStringSet must not be modified, so it is copied
                        // first, and a new copy is written back.
                        Set stringSet = new HashSet(sharedPreferences.getStringSet("Blacklist", new HashSet()));
                        // A word already present causes no write at all.
                        if (!stringSet.contains(trim)) {
                            stringSet.add(trim);
                            Set hashSet = new HashSet(stringSet);
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            edit.putStringSet("Blacklist", hashSet);
                            edit.apply();
                        }
                    }
                }
            });
            builder.setNegativeButton(this.adapter.context.getString(android.R.string.cancel), null);
            Dialog dialog = builder.create();
            ((MainActivity) this.adapter.context).dialog = dialog;
            dialog.show();
        }
        // Returning true consumes the long press so no click follows it.
        return true;
    }
}

/*
 * Asks the user to confirm excluding a category item's package. On OK, deletion of its stored
 * notifications starts and the key is added to the "ExcludingPackages" string set. If the package
 * was not yet excluded, it is also removed from the main activity, and the live notification
 * manager reloads its exclusions and drops that package's live notifications. The dialog is stored
 * in MainActivity.dialog before it is shown.
 */
package timeline.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;
import com.zalnovia.timeline.ui.NotificationCategoryItem;

import java.util.HashSet;
import java.util.Set;

public final class ExcludeConfirmClickListener implements View.OnClickListener {
    public final AllTabFragment.NotificationCategoryAdapter owner;
    public final NotificationCategoryItem item;

    public ExcludeConfirmClickListener(AllTabFragment.NotificationCategoryAdapter owner, NotificationCategoryItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        String key = this.item.getKey();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.fragment.context);
        // The title shows the item's sub key, while the key itself identifies the package to
        // exclude.
        builder.setTitle(this.owner.fragment.getString(R.string.exclude_title) + " " + this.item.getSubKey());
        builder.setMessage(this.owner.fragment.getString(R.string.exclude_package_desc));
        builder.setPositiveButton(this.owner.fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AllTabFragment fragment = owner.fragment;
                // Deletion starts before the exclusion check, so it runs even when the package is
                // already in the set.
                AllTabFragment.startDeleting(fragment, key, null);
                // The stored set is copied before editing, because the instance returned by
                // getStringSet must not be modified. A fresh copy is then written back.
                Set<String> excludedPackages = new HashSet<>(ExcludeConfirmClickListener.this.owner.fragment.preferences.getStringSet("ExcludingPackages", new HashSet<>()));
                if (!excludedPackages.contains(key)) {
                    excludedPackages.add(key);
                    Set<String> newSet = new HashSet<>(excludedPackages);
                    SharedPreferences.Editor editor = ExcludeConfirmClickListener.this.owner.fragment.preferences.edit();
                    editor.putStringSet("ExcludingPackages", newSet);
                    editor.apply();
                    // Order after saving: the package is removed from the activity, the manager
                    // reloads its exclusions, and then the package's live notifications are
                    // removed.
                    MainActivity activity = (MainActivity) owner.context;
                    activity.removePackage(key);
                    ExcludeConfirmClickListener.this.owner.liveNotificationManager.loadExcludedPackages();
                    ExcludeConfirmClickListener.this.owner.liveNotificationManager.removeNotifications(key);
                }
            }
        });
        // A null listener on Cancel means the button only dismisses the dialog.
        builder.setNegativeButton(this.owner.fragment.getString(android.R.string.cancel), null);
        Dialog dialog = builder.create();
        ((MainActivity) this.owner.fragment.context).dialog = dialog;
        dialog.show();
    }
}

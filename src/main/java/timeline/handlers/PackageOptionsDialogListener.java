/*
 * Handles the three items of a live tab's package options list. Item 0 switches whether the
 * package is tied, and item 1 whether its position is fixed. Each does so by editing a string set
 * in the live notification manager's preferences and rebuilding that package's entries in
 * manager.notifications while holding a lock on that list. Item 2 opens a confirmation dialog
 * whose OK button runs ExcludePackageDialogListener. The tied and positionFixed fields give the
 * state when the dialog was built, so each click switches that state.
 */
package timeline.handlers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.sql.LiveNotificationManager;
import app.sql.LiveNotificationManager.NotificationEntry;

public final class PackageOptionsDialogListener implements DialogInterface.OnClickListener {
    public final LiveTabFragment fragment;
    /**
     * Whether the package was tied when the options were shown; this picks the clear branch or the
     * set branch of item 0.
     */
    public final boolean tied;
    public final String packageName;
    /**
     * Whether the package's position was fixed when the options were shown; this picks the branch
     * of item 1.
     */
    public final boolean positionFixed;
    public final String appLabel;

    public PackageOptionsDialogListener(LiveTabFragment fragment, String packageName, String appLabel, boolean tied, boolean positionFixed) {
        this.fragment = fragment;
        this.tied = tied;
        this.packageName = packageName;
        this.positionFixed = positionFixed;
        this.appLabel = appLabel;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Starts true; only the set branches can turn it false, when the package has no entries.
        boolean changed = true;
        NotificationEntry entryToReAdd = null;
        // which is the index of the clicked list item.
        if (which == 0) {
            if (this.tied) {
                String pkg = this.packageName;
                LiveNotificationManager manager = this.fragment.liveNotificationManager;
                // The lock on the notifications list covers both the preference edit and the list
                // rebuild, so other code that locks the same list never sees the package's entries
                // half removed.
                synchronized (manager.notifications) {
                    // The stored set is copied, since the instance returned by getStringSet must
                    // not be changed in place.
                    Set<String> tiedPackages = new HashSet<>(manager.prefs.getStringSet("TiedPackages", new HashSet<>()));
                    if (tiedPackages.contains(pkg)) {
                        ArrayList<String> matches = new ArrayList<>();
                        // A set holds each name once, so matches gets at most one element;
                        // removing it clears the package's tied mark.
                        for (String name : tiedPackages) {
                            if (pkg.equals(name)) {
                                matches.add(name);
                            }
                        }
                        tiedPackages.removeAll(matches);
                        Set<String> newSet = new HashSet<>(tiedPackages);
                        SharedPreferences.Editor editor = manager.prefs.edit();
                        editor.putStringSet("TiedPackages", newSet);
                        editor.apply();
                    }

                    ArrayList<NotificationEntry> removeList = new ArrayList<>();
                    boolean found = false;
                    // Every entry of the package is collected for removal, but only the first one
                    // found is kept to be added again.
                    for (NotificationEntry entry : manager.notifications) {
                        if (entry.packageName.equals(pkg)) {
                            if (!found) {
                                entryToReAdd = entry;
                                found = true;
                            }
                            removeList.add(entry);
                        }
                    }

                    if (removeList.size() > 0) {
                        manager.notifications.removeAll(removeList);
                    }

                    // The kept entry loses its tied flag and goes back through addNotification
                    // with its label, package and notification. The package's other entries are
                    // not added back here; for example, three entries are removed and only the
                    // first is passed back.
                    if (found) {
                        entryToReAdd.tied = false;
                        manager.addNotification(entryToReAdd.appLabel, entryToReAdd.packageName, entryToReAdd.notification);
                    }
                }
            } else {
                String pkg = this.packageName;
                LiveNotificationManager manager = this.fragment.liveNotificationManager;
                synchronized (manager.notifications) {
                    ArrayList<NotificationEntry> removeList = new ArrayList<>();
                    boolean found = false;
                    // Same collection as in the clear branch: all of the package's entries are
                    // removed and the first is kept.
                    for (NotificationEntry entry : manager.notifications) {
                        if (entry.packageName.equals(pkg)) {
                            if (!found) {
                                entryToReAdd = entry;
                                found = true;
                            }
                            removeList.add(entry);
                        }
                    }

                    boolean removed;
                    if (removeList.size() > 0) {
                        manager.notifications.removeAll(removeList);
                        removed = true;
                    } else {
                        removed = false;
                    }

                    // The first entry is marked tied and put at index 0 directly, not through
                    // addNotification, so it heads the list. The package is then added to
                    // TiedPackages if it is missing.
                    if (entryToReAdd != null) {
                        entryToReAdd.tied = true;
                        manager.notifications.add(0, entryToReAdd);
                        Set<String> tiedPackages = new HashSet<>(manager.prefs.getStringSet("TiedPackages", new HashSet<>()));
                        if (!tiedPackages.contains(pkg)) {
                            tiedPackages.add(pkg);
                            Set<String> newSet = new HashSet<>(tiedPackages);
                            SharedPreferences.Editor editor = manager.prefs.edit();
                            editor.putStringSet("TiedPackages", newSet);
                            editor.apply();
                        }
                    } else {
                        // With no entry for the package, the list is unchanged and nothing is
                        // saved, so changed ends false and listeners are not told.
                        changed = removed;
                    }

                    if (changed) {
                        manager.notifyListeners();
                    }
                }
            }

            // The options dialog is closed only after the list has been rebuilt.
            dialogInterface.dismiss();
        } else if (which == 1) {
            // Mirrors item 0, using PositionFixedPackages and the entry's positionFixed flag.
            if (this.positionFixed) {
                String pkg = this.packageName;
                LiveNotificationManager manager = this.fragment.liveNotificationManager;
                synchronized (manager.notifications) {
                    Set<String> fixedPackages = new HashSet<>(manager.prefs.getStringSet("PositionFixedPackages", new HashSet<>()));
                    if (fixedPackages.contains(pkg)) {
                        ArrayList<String> matches = new ArrayList<>();
                        for (String name : fixedPackages) {
                            if (pkg.equals(name)) {
                                matches.add(name);
                            }
                        }
                        fixedPackages.removeAll(matches);
                        Set<String> newSet = new HashSet<>(fixedPackages);
                        SharedPreferences.Editor editor = manager.prefs.edit();
                        editor.putStringSet("PositionFixedPackages", newSet);
                        editor.apply();
                    }

                    // All of the package's entries are removed, and only the first found is kept
                    // to be added back.
                    ArrayList<NotificationEntry> removeList = new ArrayList<>();
                    boolean found = false;
                    for (NotificationEntry entry : manager.notifications) {
                        if (entry.packageName.equals(pkg)) {
                            if (!found) {
                                entryToReAdd = entry;
                                found = true;
                            }
                            removeList.add(entry);
                        }
                    }

                    if (removeList.size() > 0) {
                        manager.notifications.removeAll(removeList);
                    }

                    // The kept entry, now without a fixed position, goes back through
                    // addNotification, which picks its place.
                    if (found) {
                        entryToReAdd.positionFixed = false;
                        manager.addNotification(entryToReAdd.appLabel, entryToReAdd.packageName, entryToReAdd.notification);
                    }
                }
            } else {
                String pkg = this.packageName;
                LiveNotificationManager manager = this.fragment.liveNotificationManager;
                synchronized (manager.notifications) {
                    ArrayList<NotificationEntry> removeList = new ArrayList<>();
                    boolean found = false;
                    for (NotificationEntry entry : manager.notifications) {
                        if (entry.packageName.equals(pkg)) {
                            if (!found) {
                                entryToReAdd = entry;
                                found = true;
                            }
                            removeList.add(entry);
                        }
                    }

                    boolean removed;
                    if (removeList.size() > 0) {
                        manager.notifications.removeAll(removeList);
                        removed = true;
                    } else {
                        removed = false;
                    }

                    // The first entry is marked fixed and put at index 0, and the package is saved
                    // to PositionFixedPackages if it is missing.
                    if (entryToReAdd != null) {
                        entryToReAdd.positionFixed = true;
                        manager.notifications.add(0, entryToReAdd);
                        Set<String> fixedPackages = new HashSet<>(manager.prefs.getStringSet("PositionFixedPackages", new HashSet<>()));
                        if (!fixedPackages.contains(pkg)) {
                            fixedPackages.add(pkg);
                            Set<String> newSet = new HashSet<>(fixedPackages);
                            SharedPreferences.Editor editor = manager.prefs.edit();
                            editor.putStringSet("PositionFixedPackages", newSet);
                            editor.apply();
                        }
                    } else {
                        changed = removed;
                    }

                    // Listeners are told only when the list changed: either an entry was fixed or
                    // something was removed.
                    if (changed) {
                        manager.notifyListeners();
                    }
                }
            }

            dialogInterface.dismiss();
        } else if (which == 2) {
            // Item 2 asks before excluding; the title is the exclude text followed by the app
            // label.
            LiveTabFragment target = this.fragment;
            String label = this.appLabel;
            String pkg = this.packageName;
            AlertDialog.Builder builder = new AlertDialog.Builder(target.context);
            StringBuilder title = new StringBuilder();
            builder.setTitle(title.append(target.getString(R.string.exclude_title)).append(" ").append(label).toString());
            builder.setMessage(target.getString(R.string.exclude_package_desc));
            // OK hands the package to ExcludePackageDialogListener, while Cancel only dismisses.
            builder.setPositiveButton(target.getString(android.R.string.ok), new ExcludePackageDialogListener(target, pkg));
            builder.setNegativeButton(target.getString(android.R.string.cancel), null);
            Dialog dialog = builder.create();
            ((MainActivity) target.context).dialog = dialog;
            // The confirmation is stored in MainActivity.dialog and shown, and then the options
            // dialog is closed.
            dialog.show();
            dialogInterface.dismiss();
        }
    }
}

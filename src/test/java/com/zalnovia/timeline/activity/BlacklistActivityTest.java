/*
 * Checks that a word typed into the blacklist screen's add dialog is stored trimmed, survives
 * destroying the activity, and lands in the Blacklist shared-preferences set. Clicking that word's
 * row and confirming removes it again from both the list and the set. open sets up a controller
 * and returns its fragment; click fires a row's listener and presses the positive button of the
 * dialog it shows.
 */
package com.zalnovia.timeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    /**
     * Takes the controller rather than building one, so the caller keeps it and can drive the
     * lifecycle later, as the test does with pause, stop and destroy.
     */
    private static PreferenceFragment open(ActivityController<BlacklistActivity> controller) {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains work posted by the button so the list and stored set are updated before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wordIsAddedKeptAcrossActivitiesAndDeleted() {
        ActivityController<BlacklistActivity> first = Robolectric.buildActivity(BlacklistActivity.class);
        PreferenceFragment fragment = open(first);
        Preference add = fragment.findPreference("KeyAddWordToBlacklist");
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.adding_word)).setText("  spam ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the first activity and building a new one proves the word is read back from
        // storage, not kept in memory.
        first.pause().stop().destroy();

        PreferenceFragment again = open(Robolectric.buildActivity(BlacklistActivity.class));
        PreferenceCategory words = (PreferenceCategory) again.findPreference("KeyBlacklistWords");
        assertEquals(1, words.getPreferenceCount());
        assertEquals("spam", words.getPreference(0).getTitle().toString());
        Context context = again.getActivity();
        assertTrue(context.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).getStringSet("Blacklist", null).contains("spam"));

        // Clicking a word row asks for confirmation; pressing positive removes it from both the
        // category and the stored set.
        click(words.getPreference(0));
        assertEquals(0, words.getPreferenceCount());
        // The stored set must remain present but empty; a missing key would make getStringSet
        // return the null default and isEmpty throw.
        assertTrue(context.getSharedPreferences("Blacklist", Context.MODE_PRIVATE).getStringSet("Blacklist", null).isEmpty());
    }
}

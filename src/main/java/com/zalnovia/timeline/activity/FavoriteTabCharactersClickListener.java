/*
 * Preference click handler that edits the favorite-tab character count through a dialog with one
 * text field. The field starts with the stored value, or the R.integer default when none is
 * stored. OK parses it and shows a limit error for values above 1000. Otherwise it writes the
 * number and refreshes the summary of the preference passed to the constructor. Both the edit
 * dialog and the error dialog go through fragment.showDialog before show().
 */
package com.zalnovia.timeline.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalnovia.timeline.R;

import java.util.Locale;

public final class FavoriteTabCharactersClickListener implements Preference.OnPreferenceClickListener {
    private final ViewOptionsActivity.OptionsFragment fragment;
    /**
     * Used when the entered text does not parse as an int; it need not equal the stored value
     * shown in the field.
     */
    private final int defaultCharacters;
    private final Preference preference;

    public FavoriteTabCharactersClickListener(ViewOptionsActivity.OptionsFragment fragment, int defaultCharacters, Preference preference) {
        this.fragment = fragment;
        this.defaultCharacters = defaultCharacters;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final LayoutInflater inflater = (LayoutInflater) fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing opens, but the click still counts as handled.
        if (inflater != null) {
            final int storedCharacters = fragment.prefs.getInt(fragment.getString(R.string.KeyNumberOfCharactersOfFavoriteTab), fragment.getResources().getInteger(R.integer.ValNumberOfCharactersOfFavoriteTab));
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
            builder.setTitle(fragment.getString(R.string.number_of_characters_of_favorite_tab));
            final View view = inflater.inflate(R.layout.dialog_edit_text, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text_value);
            editText.setText(String.valueOf(storedCharacters));
            builder.setView(view);
            builder.setPositiveButton(fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String enteredValue = editText.getText().toString();
                    int enteredNumber = defaultCharacters;
                    // Empty or non-numeric text, such as "abc" or "", falls back to
                    // defaultCharacters, which is then saved like a typed value.
                    try {
                        enteredNumber = Integer.parseInt(enteredValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 1000 itself is accepted, while 1001 opens the error dialog and saves
                    // nothing; zero and negative numbers pass this check.
                    if (enteredNumber > 1000) {
                        final AlertDialog.Builder saveLimitationErrorDialogBuilder = new AlertDialog.Builder(fragment.activity);
                        saveLimitationErrorDialogBuilder.setTitle(fragment.getString(R.string.saving_limitation_error_title));
                        saveLimitationErrorDialogBuilder.setMessage(fragment.getString(R.string.saving_limitation_error_message));
                        saveLimitationErrorDialogBuilder.setPositiveButton(fragment.getString(android.R.string.ok), null);
                        final AlertDialog saveLimitationErrorDialog = saveLimitationErrorDialogBuilder.create();
                        fragment.showDialog(saveLimitationErrorDialog);
                        saveLimitationErrorDialog.show();

                    } else {
                        final SharedPreferences.Editor editor = fragment.prefs.edit();
                        editor.putInt(fragment.getString(R.string.KeyNumberOfCharactersOfFavoriteTab), enteredNumber);
                        editor.apply();
                        // The field set in the constructor, not the clicked preference parameter
                        // of the same name, gets the new summary; entering 40 fills the string
                        // resource's placeholder with "40".
                        FavoriteTabCharactersClickListener.this.preference.setSummary(String.format(Locale.getDefault(), fragment.getString(R.string.number_of_characters_of_favorite_tab_value), String.valueOf(enteredNumber)));
                    }
                    // The input dialog closes on both paths, so after the limit error the user
                    // must reopen it to try again.
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(fragment.getString(android.R.string.cancel), new CharactersCancelListener());
            final AlertDialog dialog = builder.create();
            fragment.showDialog(dialog);
            dialog.show();
        }
        return true;
    }
}

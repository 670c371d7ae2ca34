/*
 * Checkbox listener that writes false under the KeyShowInformDialog key on every change. isChecked
 * is never read, so unchecking the box again still writes false.
 */
package timeline.handlers;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.zalnovia.timeline.R;
import com.zalnovia.timeline.activity.MainActivity;

public final class InformDialogCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public InformDialogCheckListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor edit = this.activity.preferences.edit();
        edit.putBoolean(this.activity.getString(R.string.KeyShowInformDialog), false);
        edit.apply();
    }
}

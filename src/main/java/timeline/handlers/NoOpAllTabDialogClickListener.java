/*
 * Dialog button listener that does nothing, so the button press only dismisses the dialog.
 */
package timeline.handlers;

import android.content.DialogInterface;

public final class NoOpAllTabDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}

/*
 * Dialog button listener that does nothing, so pressing that button just closes the dialog.
 */
package timeline.handlers;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}

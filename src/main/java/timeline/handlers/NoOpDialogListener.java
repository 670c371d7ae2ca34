/*
 * Dialog click handler with an empty body; the AlertDialog still dismisses itself on the press.
 */
package timeline.handlers;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}

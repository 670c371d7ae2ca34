package timeline.handlers;

import android.content.DialogInterface;

public final class UsageAccessHandler {

    /**
     * Cancel button handler of the usage-access dialog (AppUtils.showUsageAccessDialog).
     */
    public interface CancelListener extends DialogInterface.OnClickListener {
    }
}

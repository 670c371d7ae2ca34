/*
 * Cancel-button handler whose only effect is to dismiss its dialog.
 */
package com.zalnovia.timeline.activity;

import android.content.DialogInterface;

public final class MaxCountCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

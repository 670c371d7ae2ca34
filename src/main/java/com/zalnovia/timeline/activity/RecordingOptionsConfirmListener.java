/*
 * Dialog button handler that starts the purchase flow through AppUtils.launchBillingFlow with the
 * fragment's activity, ignoring the dialog and button arguments.
 */
package com.zalnovia.timeline.activity;

import android.content.DialogInterface;

import app.sql.AppUtils;

public final class RecordingOptionsConfirmListener implements DialogInterface.OnClickListener {
    private final RecordingOptionsActivity.RecordingOptionsFragment fragment;

    public RecordingOptionsConfirmListener(RecordingOptionsActivity.RecordingOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.launchBillingFlow(fragment.activity);
    }
}

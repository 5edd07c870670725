package com.tormerio.app.alerts.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.tormerio.app.framework.activity.IDialogHolder;

/**
 * Shows the alert named by the extra "AlertName" when no activity of the app is in front, and
 * finishes when its dialog is dismissed.
 */
public class AlertActivity extends Activity implements IDialogHolder {
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(new AlertBuilder(this, true).createAlertDialog(getIntent().getStringExtra("AlertName"), AlertDialog.THEME_TRADITIONAL, null));
    }

    @Override
    public boolean showDialog(AlertDialog dialog) {
        this.dialog = dialog;
        dialog.show();
        return true;
    }

    @Override
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}

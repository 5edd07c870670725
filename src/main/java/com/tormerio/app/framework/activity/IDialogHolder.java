package com.tormerio.app.framework.activity;

import android.app.AlertDialog;

/**
 * Holds dialogs for a screen; showDialog returns whether the dialog was accepted.
 */
public interface IDialogHolder {
    /**
     * 显示一个对话框
     * @param dialog 对话框
     * @return 对话框是否被成功接收并显示
     */
    boolean showDialog(AlertDialog dialog);

    void dismissDialog();
}

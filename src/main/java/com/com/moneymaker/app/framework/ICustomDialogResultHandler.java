/*
 * Callback for a dialog's two buttons, each given the dialog's id.
 */
package com.com.moneymaker.app.framework;

public interface ICustomDialogResultHandler {
    void onOkPressed(Integer dialogId);

    void onCancelPressed(Integer dialogId);
}

package com.fenrotix.app.lazymoney.loader;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.com.moneymaker.app.framework.ICustomDialogResultHandler;

public class DialogUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** OK calls the handler's onOkPressed with the dialog id. */
    public static void showAlert(Context context, final Integer dialogId, final ICustomDialogResultHandler handler, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> handler.onOkPressed(dialogId))
                .show();
    }

    /** OK and Cancel call the handler with the dialog id. */
    public static void showYesNoDialog(Context context, final Integer dialogId, final ICustomDialogResultHandler handler, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> handler.onOkPressed(dialogId))
                .setNegativeButton("Cancel", (dialog, which) -> handler.onCancelPressed(dialogId))
                .show();
    }
}

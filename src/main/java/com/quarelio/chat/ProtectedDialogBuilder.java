package com.quarelio.chat;

import android.app.AlertDialog;
import android.content.Context;

/** An AlertDialog.Builder whose dialogs are screen-capture protected like the activities. */
final class ProtectedDialogBuilder extends AlertDialog.Builder {
    ProtectedDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Done in create(), which show() also goes through, so both ways give a protected window.
        ContentProtection.secure(dialog.getWindow());
        return dialog;
    }
}

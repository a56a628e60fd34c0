/*
 * Runs the dialog-dismissal step: it first notifies the host's callback, then closes the dialog
 * only if it is still showing.
 */
package unnamed;

import android.app.Dialog;

import com.google.android.gms.common.api.internal.zabr;

public final class DismissDialogTask extends zabr {
    public final DialogHost presenter;
    public final Dialog dialog;

    public DismissDialogTask(DialogHost presenter, Dialog dialog) {
        this.presenter = presenter;
        this.dialog = dialog;
    }

    @Override
    public final void zas() {
        this.presenter.callback.onDialogDismissed();
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }
}

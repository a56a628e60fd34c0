/*
 * Shows an in-app notification as a non-cancelable alert dialog with up to two buttons, and each
 * button hands its configured button to the base class's action dispatch. trigger builds the
 * dialog from the notification content. If the activity is still alive, it shows the dialog,
 * records the display and schedules auto-dismiss. Otherwise it drops itself from the manager's
 * active set and stores the notification in preferences instead. dismissWithEvent closes a showing
 * dialog and dispatches a dismiss action with the given label.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.cybemex.engage.R;

public final class AlertDialogPresenter extends InAppNotificationPresenter {
    /**
     * Assigned only when trigger actually shows the dialog; it stays null when the activity was
     * gone, so dismissWithEvent then does nothing.
     */
    public AlertDialog dialog;

    public AlertDialogPresenter(Activity activity, InAppNotification notification, boolean foreground) {
        super(activity, notification, foreground);
        new Handler(Looper.getMainLooper());
    }

    @Override
    public final void trigger() {
        hideKeyboard();
        final InAppContent content = getNotification().content;
        // The dialog is built on the presenter's own activity, the one the liveness check below uses.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        dialogBuilder.setTitle(content.title);
        dialogBuilder.setMessage(content.text);
        // Back presses and outside taps cannot close the dialog; it closes only through a button
        // or dismissWithEvent.
        dialogBuilder.setCancelable(false);
        if (content.button1 != null) {
            dialogBuilder.setPositiveButton(content.button1.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispatchConfigAction(getActivity(), getNotification(), content.button1);
                }
            });
        }
        if (content.button2 != null) {
            dialogBuilder.setNegativeButton(content.button2.label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispatchConfigAction(getActivity(), getNotification(), content.button2);
                }
            });
        }
        if (isActivityAlive()) {
            dialog = dialogBuilder.create();
            dialog.show();
            recordDisplay();
            scheduleAutoDismiss();
            return;
        }
        // The activity is finishing or destroyed, so nothing is shown: the presenter leaves the
        // active set and the notification is persisted in the cached in-app list instead.
        InAppNotificationManager.getInstance().removeActive(this);
        EngagePreferences.getInstance(EngageApp.getContext()).addInAppNotification(getNotification());
    }

    @Override
    public final void dismissWithEvent(String label) {
        // Dispatch happens only while a dialog is showing. A button press already dismisses the
        // dialog, so a later auto-dismiss call sends no extra dismiss event.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dispatchAction(getActivity(), new NotificationAction(getNotification(), ActionType.DISMISS, "Close"), label);
        }
    }
}

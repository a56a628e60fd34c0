/*
 * Shows an in-app notification as a full-screen popup image over the current activity. trigger
 * starts an image load, and onImageLoaded builds the popup once a bitmap arrives. Tapping the
 * image runs the notification's configured action, the close button tracks a "Deleted" event, and
 * dismissWithEvent tracks a label the caller gives. The popupWindow field is shared by these paths
 * and stays null until a bitmap has arrived.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cybemex.engage.R;

public final class FullScreenImageNotif extends BaseInAppImage {
    /**
     * Null until onImageLoaded receives a bitmap; dismissWithEvent checks for that before using
     * it.
     */
    public PopupWindow popupWindow;

    public FullScreenImageNotif(Activity activity, InAppNotification notification, boolean userCreated) {
        super(activity, notification, userCreated);
    }

    @Override
    public final void trigger() {
        hideKeyboard();
        // With no image URL nothing is loaded and no popup is created, so it leaves the active set.
        if (!TextUtils.isEmpty(getNotification().content.imageUrl)) {
            getActivity();
            loadImage(getNotification().content.imageUrl);
        } else {
            InAppNotificationManager.getInstance().removeActive(this);
        }
    }

    public final int getLayoutId() {
        return R.layout.full_screen_image;
    }

    @Override
    public final void dismissWithEvent(String label) {
        // Tracks the label only when the popup is actually showing, so a call before display or a
        // second call records nothing.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
            trackNotification(getActivity(), label, getNotification());
        }
    }

    @Override
    public final void onImageLoaded(Bitmap bitmap, boolean logErrors) {
        // A null bitmap with logErrors false does nothing, and the notification stays in the
        // active set.
        if (bitmap != null) {
            View view = getActivity().getLayoutInflater().inflate(getLayoutId(), null, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageButton imageButton = (ImageButton) view.findViewById(R.id.close);
            // Match-parent size in both directions fills the window, and the final true makes the
            // popup focusable.
            this.popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            this.popupWindow.setAnimationStyle(R.style.Popup_Animation);
            // However the popup closes (button, image, back key, dismissWithEvent), it leaves the active set.
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    InAppNotificationManager.getInstance().removeActive(FullScreenImageNotif.this);
                }
            });
            imageView.setImageBitmap(bitmap);
            // Dismisses first, so the dismiss listener removes the notification before its action
            // runs.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FullScreenImageNotif.getPopupWindow(FullScreenImageNotif.this).dismiss();
                    dispatchConfigAction(getActivity(), FullScreenImageNotif.this.getNotification(), FullScreenImageNotif.this.getNotification().content.configAction);
                }
            });
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FullScreenImageNotif.getPopupWindow(FullScreenImageNotif.this).dismiss();
                    trackNotification(getActivity(), "Deleted", FullScreenImageNotif.this.getNotification());
                }
            });
            // Shown anchored to the first child of the content view, centered with no offset, and
            // recordDisplay runs only after that. If the activity is gone, the notification leaves
            // the active set and is stored in EngagePreferences instead.
            if (isActivityAlive()) {
                popupWindow.showAtLocation(((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
                recordDisplay();
                return;
            }
            InAppNotificationManager.getInstance().removeActive(this);
            EngagePreferences.getInstance(EngageApp.getContext()).addInAppNotification(getNotification());
        } else if (logErrors) {
            Log.e("ENG-BaseInAppImageNotif", "Error loading bitmap");
            InAppNotificationManager.getInstance().removeActive(this);
        }
    }

    /**
     * Static accessor that the click listeners use to reach the popup.
     */
    public static PopupWindow getPopupWindow(FullScreenImageNotif notif) {
        return notif.popupWindow;
    }
}

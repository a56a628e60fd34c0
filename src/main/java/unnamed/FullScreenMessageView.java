/*
 * Builds and shows a full-screen in-app message as a PopupWindow after the base class has loaded
 * the notification's image. trigger hides the keyboard and starts the image load. onImageLoaded
 * then assembles the view tree in code, shows the popup over the activity's content view, records
 * the display and schedules auto-dismiss. The popupWindow field is shared by the close button, the
 * message buttons and dismissWithEvent. Its dismiss listener removes this view from
 * InAppNotificationManager's active set, whichever path closed it.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cybemex.engage.R;

/**
 * Full-screen popup with the title, subtitle, text, footer and up to two buttons of the
 * notification. FULL_SCREEN_MESSAGE shows the image above the text, FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE
 * behind the whole message. The views are built in code.
 */
public final class FullScreenMessageView extends BaseInAppImage {
    /**
     * Null until onImageLoaded builds the popup, so dismissWithEvent before then does nothing.
     */
    public PopupWindow popupWindow;

    public FullScreenMessageView(Activity activity, InAppNotification notification, boolean foreground) {
        super(activity, notification, foreground);
    }

    @Override
    public final void trigger() {
        hideKeyboard();
        loadImageIfAny();
    }

    @Override
    public final void onImageLoaded(Bitmap bitmap, boolean error) {
        // A load error is only logged, and the message is built either way.
        if (error) {
            Log.w("ENG-FullScreenMessage", "Error loading in app notification image, showing the message without it");
        }
        // Stops here when storedBackWithoutActivity reports true, before any view or popup exists.
        if (storedBackWithoutActivity()) return;
        final Activity activity = getActivity();
        final InAppContent content = getNotification().content;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        column.setPadding(padding, dp(48), padding, padding);

        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        // For the background type the image fills the FrameLayout and is added before the scroll
        // view, so the text draws over it. Otherwise it sits at the top of the column, full width
        // (-1) with wrap-content height (-2).
        if (content.notificationType == ChannelDefaults.DisplayType.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        } else {
            column.addView(imageView, new LinearLayout.LayoutParams(-1, -2));
        }
        applyBitmap(bitmap, imageView);

        TextView title = addText(column, content.title, 22);
        TextView subtitle = addText(column, content.subtitle, 18);
        bindText(subtitle);
        TextView text = addText(column, content.text, 16);
        TextView footer = addText(column, content.footer, 12);
        applyStyles(root, title, subtitle, text);
        // Footer styling needs a style object and is skipped without one. Title, subtitle and text
        // are styled by applyStyles instead.
        if (content.style != null) {
            styleText(activity, footer, content.style.footerColor, content.style.font, content.style.footerSize, content.style.centerText, false);
        }
        // Buttons follow the text in the column. A null button config adds nothing.
        addButton(column, content.button1);
        addButton(column, content.button2);

        // The column scrolls so long text stays reachable. Added after a background image, the
        // scroll view lies above it.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(column, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithEvent("Deleted");
            }
        });
        // The close button is added last so it draws above the scroll view: 48dp square in the top
        // end corner. A tap reports "Deleted" through dismissWithEvent.
        root.addView(closeButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));

        // -1 by -1 is match-parent in both directions; true makes the popup focusable.
        popupWindow = new PopupWindow(root, -1, -1, true);
        popupWindow.setAnimationStyle(R.style.Popup_Animation);
        // Runs on every dismissal, whether from the close button, a message button or
        // auto-dismiss.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                InAppNotificationManager.getInstance().removeActive(FullScreenMessageView.this);
            }
        });
        // Centred over the activity's content view. The display is recorded and the auto-dismiss
        // scheduled only after the popup is shown.
        popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        recordDisplay();
        scheduleAutoDismiss();
    }

    /**
     * Closes the popup and reports the label (e.g. "Auto_Dismiss") as a dismiss action. Does
     * nothing once the popup is closed.
     */
    @Override
    public final void dismissWithEvent(String label) {
        // The isShowing check stops a second DISMISS from being dispatched, for example when
        // auto-dismiss fires after the user has already closed the popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // The action's event name is always "Close". The label passed in goes separately to
            // dispatchAction.
            dispatchAction(getActivity(), new NotificationAction(getNotification(), ActionType.DISMISS, "Close"), label);
        }
    }

    /**
     * An empty value gives no view space (GONE).
     */
    private TextView addText(LinearLayout column, String value, int size) {
        TextView view = new TextView(getActivity());
        // Size is in sp, so it follows the user's font scale, for example 22 for the title.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setPadding(0, dp(8), 0, 0);
        view.setText(value);
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        column.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * A tap closes the popup and dispatches the button's action.
     */
    private void addButton(LinearLayout column, final InAppContent.InAppButton config) {
        if (config == null) {
            return;
        }
        Button button = new Button(getActivity());
        // Only FOREGROUND and BACKGROUND actions are styled as action buttons. Every other
        // ActionType passes false.
        boolean actionButton = config.action == ActionType.FOREGROUND || config.action == ActionType.BACKGROUND;
        styleButton(getActivity(), button, config, actionButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing here bypasses dismissWithEvent, so a button tap reports its own config
                // action and no DISMISS. The dismiss listener still removes this view from the
                // manager.
                popupWindow.dismiss();
                dispatchConfigAction(getActivity(), getNotification(), config);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        column.addView(button, params);
    }

    /**
     * Converts dp to pixels using the display density, and the cast truncates. For example, 48dp
     * at density 1.33 is 63.84, which becomes 63.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getActivity().getResources().getDisplayMetrics());
    }
}

/*
 * Base presenter that holds an activity, the notification and a main-thread Handler. Subclasses
 * build the UI, call recordDisplay after showing it, and call scheduleAutoDismiss to start the
 * timer. recordDisplay bumps a display count in the content data, broadcasts and tracks a display
 * event, and re-caches the notification while it has displays left. dispatchAction is the shared
 * exit for button presses and dismissals: it tracks and broadcasts the action, removes the
 * notification from the cached store and drops this presenter from the manager's active set.
 * Static helpers apply colors, fonts and sizes from the content style to views.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for in-app notification presenters. Subclasses show the notification and implement
 * dismissWithEvent, which this class calls with "Auto_Dismiss" when the display duration runs out.
 */
public abstract class InAppNotificationPresenter implements InAppNotificationDisplay {
    private static final String TAG = "ENG-BInAppNotifPresentr";
    public Activity activity;
    public InAppNotification notification;
    /**
     * True when shown while in the foreground; recordDisplay uses it to pick the display event
     * name.
     */
    public final boolean foreground;
    /**
     * Bound to the main looper, so the auto-dismiss runnable runs on the UI thread.
     */
    public final Handler handler;
    /**
     * loadFont tries these extensions in this order, and the first file found under the fonts
     * assets wins.
     */
    public static final List<String> FONT_EXTENSIONS = new ArrayList<String>() {{
        add("otf");
        add("ttf");
        add("woff");
        add("woff2");
        add("eot");
        add("svg");
    }};

    public InAppNotificationPresenter(Activity activity, InAppNotification notification, boolean foreground) {
        this.activity = activity;
        this.notification = notification;
        this.foreground = foreground;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void recordDisplay() {
        // Reuses the content's data object, or a new one when absent, and assigns it back below so
        // the count stays with the notification.
        JSONObject data = getNotification().content.data != null ? getNotification().content.data : new JSONObject();
        // A missing count starts at 0, so the first display stores 1.
        int displayCount = data.optInt("displayCount", 0);
        displayCount++;
        try {
            data.put("displayCount", displayCount);
        }
        catch (JSONException ex) {
            String.format(Locale.US, "Error updating DisplayCount=%d for In App Notification TransactionId=%s",
                    displayCount, getNotification().transactionId);
            Log.w(TAG, "Error updating display count for In App Notification");
        }

        getNotification().content.data = data;

        InAppNotificationManager.getInstance();
        InAppNotification displayed = getNotification();
        NotificationAction action = new NotificationAction(displayed,
                ActionType.fromString(displayed.content.notificationType.toString()));
        String event = foreground ? "In_App_Displayed_Foreground" : "In_App_Displayed";
        Context context = EngageApp.getContext();
        // The broadcast is limited to the app's own package and to receivers holding the
        // permission from EngageUtil.getBroadcastPermission.
        Intent intent = new Intent("com.cybemex.engage.notification.action");
        intent.setPackage(EngageUtil.getPackageName(context));
        intent.putExtra("notificationAction", action);
        context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));
        trackNotification(EngageApp.getContext(), event, displayed);

        // Re-caches the notification only while displays remain. With maxDisplayCount 3, displays
        // 1 and 2 store it again, but display 3 does not, so it is not re-added after its last
        // allowed showing.
        if (displayCount < getNotification().content.maxDisplayCount) {
            EngagePreferences.getInstance(getActivity()).addInAppNotification(getNotification());
        }
    }

    public void scheduleAutoDismiss() {
        // A negative duration disables auto-dismiss and 0 fires on the next main-loop turn. The
        // duration is in seconds; for example, 5 gives a 5000 ms delay.
        if (getNotification().content.duration >= 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChannelDefaults.DisplayType displayType = getNotification().content.notificationType;
                    String.format(Locale.US,
                            "Auto Dismissing in app notification TransactionId=%s, Type=%s after Duration=%d",
                            getNotification().transactionId, displayType, getNotification().content.duration);
                    // Nothing in this class cancels this callback, so it can fire after a button
                    // already closed the notification. dismissWithEvent must tolerate that, as the
                    // alert presenter does with its isShowing check.
                    dismissWithEvent("Auto_Dismiss");
                }
            }, getNotification().content.duration * 1000);
        }
    }

    @Override
    public abstract void dismissWithEvent(String label);

    @Override
    public String toString() {
        InAppContent content = getNotification().content;
        // This DisplayCount is the notification's own field, not the displayCount that
        // recordDisplay keeps in content.data.
        return String.format(Locale.US, "Type=%s, TransactionId=%s, UserId=%s, DisplayCount=%d", new Object[] { content.notificationType, getNotification().transactionId, getNotification().userId, getNotification().displayCount });
    }

    public void dispatchConfigAction(Context context, InAppNotification notification, InAppContent.InAppButton button) {
        // The button label doubles as the tracked hit name.
        dispatchAction(context, new NotificationAction(notification, button), button.label);
    }

    /**
     * Runs in a fixed order: track, broadcast, remove from the cached list, then leave the
     * manager's active set. The cache removal always uses this presenter's notification and
     * matches on transactionId/userId or campaignId.
     */
    public void dispatchAction(Context context, NotificationAction action, String hit) {
        trackAction(context, hit, action);
        Intent forced = new Intent("com.cybemex.engage.notification.action");
        forced.setPackage(EngageUtil.getPackageName(context));
        forced.putExtra("notificationAction", action);
        context.sendBroadcast(forced, EngageUtil.getBroadcastPermission(context));
        EngagePreferences.getInstance(context).removeInAppNotification(getNotification(), true, true);
        InAppNotificationManager manager = InAppNotificationManager.getInstance();
        ActionType type = action.getType();
        manager.removeActive(this);
        String.format(Locale.US,
                "Notification Id=%s, ActionType=%s removed from currentNotifications. Displayed Notifications=%s",
                getDisplayKey(), type, manager.activeNotifications);
    }

    public void trackAction(Context context, String action, NotificationAction notificationAction) {
        NotificationSink reporter = new NotificationSinkImpl();
        DeliveryEvent wrapper = new DeliveryEvent(context, action, notificationAction, notificationAction.getData());
        // The tracked event is tagged with the display type's name.
        wrapper.type = getNotification().content.notificationType.toString();
        reporter.attach(context, wrapper);
    }

    public void trackNotification(Context context, String action, InAppNotification notification) {
        NotificationSink reporter = new NotificationSinkImpl();
        DeliveryEvent wrapper = new DeliveryEvent(context, action, notification, notification.content.data);
        wrapper.type = notification.content.notificationType.toString();
        reporter.attach(context, wrapper);
    }

    public InAppNotification getNotification() {
        return notification;
    }

    @Override
    public String getDisplayKey() {
        // The display key has the form "transactionId-userId".
        return String.format("%s-%s", new Object[]{getNotification().transactionId, getNotification().userId});
    }

    @Override
    public ChannelDefaults.DisplayType getDisplayType() {
        return notification.content.notificationType;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Both checks are needed, because isFinishing catches an activity that is closing but not yet
     * destroyed.
     */
    public boolean isActivityAlive() {
        return !getActivity().isDestroyed() && !getActivity().isFinishing();
    }

    /**
     * Only the second button counts, and it needs a non-empty label and an action other than
     * UNKNOWN or NONE.
     */
    public boolean hasAction() {
        ActionButton button = getNotification().content.button2;
        return button != null && button.action != ActionType.UNKNOWN && button.action != ActionType.NONE && !TextUtils.isEmpty(button.label);
    }

    @Override
    public void finalize() throws Throwable {
        String.format(Locale.US, "Finalizing In App notification. TransactionId=%s, Type=%s",
                notification.transactionId, notification.content.notificationType);
        activity = null;
        notification = null;
        super.finalize();
    }

    public void hideKeyboard() {
        // Acts only when some view has focus, since hideSoftInputFromWindow needs that view's
        // window token.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            String.format(Locale.US, "Hiding keyboard and removing focus from View=%s, Id=%d",
                    view.getClass().getSimpleName(), view.getId());
            ((InputMethodManager)getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing without a content style. Banner body text is capped at 24 sp, so a style size
     * of 30 renders as 24. The subtitle is styled only when subtitle text exists.
     */
    public void applyStyles(View content, TextView title, TextView subtitle, TextView text) {
        if (getNotification().content.style != null) {
            InAppContent.InAppContentStyle style = getNotification().content.style;
            setViewBackgroundColor(content, style.backgroundColor);
            styleText(getActivity(), title, style.titleColor, style.font, style.titleSize, style.centerTitle, true);

            int textSize = style.textSize;

            if (getNotification().content.notificationType == ChannelDefaults.DisplayType.BANNER && textSize > 24) {
                textSize = 24;
            }

            styleText(getActivity(), text, style.textColor, style.font, textSize, style.centerText, false);

            if (!TextUtils.isEmpty(getNotification().content.subtitle)) {
                styleText(getActivity(), subtitle, style.subtitleColor, style.font, style.subtitleSize, style.centerSubtitle, true);
            }
        }
    }

    /**
     * An unparsable color is logged and the view keeps its current background.
     */
    public static void setViewBackgroundColor(View view, String color) {
        if (!TextUtils.isEmpty(color) && view != null) {
            try {
                view.setBackgroundColor(Color.parseColor(color));
            } catch (Exception ex) {
                String.format(Locale.US, "Error setting View Background Color. Color=%s", color);
                Log.w(TAG, "Unable to parse color for View Background. Using default color");
            }
        }
    }

    /**
     * Each attribute applies only when set: color when non-empty, font when named, size when
     * positive (in sp) and centering when true. A null view is ignored.
     */
    public void styleText(Context context, TextView view, String color, String fontName, int size, boolean center, boolean bold) {
        if (view == null) {
            return;
        }

        if (!TextUtils.isEmpty(color)) {
            try {
                view.setTextColor(Color.parseColor(color));
            } catch (Exception ex) {
                String.format(Locale.US, "Error setting TextView Color. Color=%s", color);
                Log.w(TAG, "Unable to parse color for TextView. Using default color");
            }
        }

        if (!TextUtils.isEmpty(fontName))
        {
            // loadFont returns null when no asset matches the name.
            Typeface font = loadFont(context, fontName);
            if (bold) {
                view.setTypeface(font, Typeface.BOLD);
            }
            else {
                view.setTypeface(font);
            }
        }

        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }

        if (center) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Binds the content subtitle to the given view, hiding it with GONE when the subtitle is
     * empty.
     */
    public void bindText(TextView textView) {
        if (textView == null) {
            return;
        }

        if (TextUtils.isEmpty(getNotification().content.subtitle)) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(getNotification().content.subtitle);
        }
    }

    /**
     * Keeps the part of fontName before the first dot and tries each FONT_EXTENSIONS entry against
     * the files listed in assets/fonts. For example, "Title.ttf" tries "Title.otf" and then
     * "Title.ttf". It returns null when nothing matches and Typeface.DEFAULT only when listing or
     * loading throws.
     */
    public static Typeface loadFont(Context context, String fontName) {
        Typeface typeface = null;

        try {
            List<String> font_list = Arrays.asList(context.getAssets().list("fonts"));
            int index = 0;
            while (typeface == null && index < FONT_EXTENSIONS.size()) {
                String path = String.format(Locale.US, "%s.%s", new Object[]{fontName.split("\\.")[0], FONT_EXTENSIONS.get(index)});
                if (font_list.contains(path)) {
                    typeface = Typeface.createFromAsset(context.getAssets(), String.format(Locale.US, "fonts/%s", new Object[]{path}));
                }
                index++;
            }
            return typeface;
        }
        catch (Exception ex) {
            Log.e(TAG, "Error creating Typeface", ex);
            String.format(Locale.US, "Error creating Typeface Font=%s", fontName);
            return Typeface.DEFAULT;
        }
    }

    /**
     * The label is always set. Colors and size apply only when the button has a style, using the
     * content style's font if any, and actionButton makes the text bold.
     */
    public void styleButton(Context context, Button button, InAppContent.InAppButton config, boolean actionButton) {
        button.setText(config.label);

        if (config.style == null) {
            return;
        }

        String fontName = getNotification().content.style != null ? getNotification().content.style.font : null;
        setViewBackgroundColor(button, config.style.backgroundColor);
        styleText(context, button, config.style.textColor, fontName, config.style.textSize, false, actionButton);
    }
}

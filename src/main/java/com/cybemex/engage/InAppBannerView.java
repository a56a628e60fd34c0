/*
 * Shows an in-app notification as a banner that slides down from above its place and slides back
 * up before removing itself. Once a layout pass gives the banner a height, onGlobalLayout builds
 * both animations and posts the enter animation to the main thread. dismiss starts the exit, and
 * the animation callbacks show the view, mark it with a "removing" tag and finally detach it from
 * parentView. On detaching, the banner is taken out of the InAppNotificationManager's active set.
 */
package com.cybemex.engage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.EngageUtil;
import unnamed.InAppNotificationManager;
import unnamed.InAppNotification;
import unnamed.InAppNotificationDisplay;

public class InAppBannerView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, Animation.AnimationListener {
    public Animation enterAnimation;
    public Animation exitAnimation;
    public boolean dismissed = false;
    public boolean entered = false;
    public InAppNotification bannerModel;
    public int bannerHeight = 0;
    public TextView bodyView;
    public OnClickListener clickListener;
    public ImageButton closeButton;
    public InAppNotificationDisplay eventHandler;
    public LinearLayout leftContainer;
    public ImageView leftImage;
    public ViewGroup parentView;
    public LinearLayout rightContainer;
    public ImageView rightImage;
    public TextView ctaView;
    public TextView titleView;

    @Override
    public void onAnimationStart(Animation animation) {
        // The banner becomes visible only as the slide-in starts, so it is not seen at its final
        // spot before animating.
        if (animation == enterAnimation) {
            setVisibility(VISIBLE);
        } else if (animation == exitAnimation) {
            // dismiss checks this tag, so a second exit is refused while one is running.
            setTag(R.id.close, "removing");
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == exitAnimation) {
            parentView.removeView(this);
            // Clearing the tag after removal lets the check in dismiss pass again for this view.
            setTag(R.id.close, null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private static class EnterRunnable implements Runnable {
        final InAppBannerView banner;

        EnterRunnable(InAppBannerView banner) {
            this.banner = banner;
        }

        @Override
        public final void run() {
            // Posted to the main looper, so this runs after the current layout pass, when the view
            // already has its height.
            banner.startAnimation(banner.enterAnimation);
            banner.entered = true;
        }
    }

    // Builds the slide-in/slide-out animations once the banner height is known.
    @Override
    public void onGlobalLayout() {
        // The guard makes repeated layout passes build the animations and start the entry only
        // once, and never after dismiss.
        if (!this.entered && !this.dismissed && this.enterAnimation == null) {
            this.bannerHeight = getHeight();
            // Starts one full banner height above its place and ends at it: a height of 120 slides
            // from y -120 to 0.
            this.enterAnimation = new TranslateAnimation(0.0f, 0.0f, (float) (0 - this.bannerHeight), 0.0f);
            applyAnimationDefaults(this.enterAnimation);
            // Mirror of the entry, moving from 0 up to -height so the banner ends just out of
            // view.
            this.exitAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (0 - this.bannerHeight));
            applyAnimationDefaults(this.exitAnimation);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new EnterRunnable(this));
        }
    }

    public final void applyAnimationDefaults(Animation animation) {
        animation.setDuration(400);
        // Fill-after keeps the end position, so after the exit the banner stays hidden until
        // onAnimationEnd removes it.
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
    }

    public InAppBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InAppBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public InAppBannerView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.toString(widthMeasureSpec);
        MeasureSpec.toString(heightMeasureSpec);

        // Height is the suggested minimum plus the sum of the child heights, capped with AT_MOST.
        // Children are measured at their layout-param sizes within the screen width.
        int measuredHeight = getSuggestedMinimumHeight();
        View child;
        int initWidth = EngageUtil.getScreenWidth(getContext());
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            child.measure(
                    getChildMeasureSpec(
                            MeasureSpec.makeMeasureSpec(initWidth, MeasureSpec.EXACTLY), 0,
                            child.getLayoutParams().width),
                    getChildMeasureSpec(
                            heightMeasureSpec, 0,
                            child.getLayoutParams().height));

            // For example, a minimum of 0 and children measuring 48 and 32 give 80, which becomes
            // an AT_MOST limit below.
            measuredHeight += child.getMeasuredHeight();
        }

        // Width is forced to the full screen width, whatever the parent offers.
        int finalWidth = MeasureSpec.makeMeasureSpec(initWidth, MeasureSpec.EXACTLY);
        int finalHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
        String.format(Locale.US, "InAppBannerView Height=%d, Width=%d", new Object[]{Integer.valueOf(measuredHeight), Integer.valueOf(initWidth)});
        super.onMeasure(finalWidth, finalHeight);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs however the banner leaves the window, whether through the exit animation or
        // through its parent being torn down.
        InAppNotificationManager.getInstance().removeActive(this.eventHandler);
    }

    @Override
    public void onClick(View view) {
        // Clicks on child views are forwarded, so clickListener must be set before the first
        // click.
        this.clickListener.onClick(view);
    }

    public final void startExitAnimation() {
        startAnimation(this.exitAnimation);
    }

    public final boolean dismiss() {
        // The listener is removed first, so a later layout pass can't build animations or start an
        // entry after dismissal.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Returns false while an exit is already running, leaving that exit in place.
        if (getTag(R.id.close) != null) {
            return false;
        }
        startExitAnimation();
        this.entered = false;
        this.dismissed = true;
        return true;
    }
}

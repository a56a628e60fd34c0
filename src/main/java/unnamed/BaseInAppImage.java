/*
 * Base for in-app notification presenters that show an image. loadImageIfAny either reports "no
 * image" at once or fetches the URL through a Volley request queue, and each outcome ends in the
 * subclass's onImageLoaded, with a null bitmap and an error flag on failure. Subclasses then hand
 * the bitmap to applyBitmap, which sizes and fills their ImageView. storedBackWithoutActivity lets
 * a caller put the notification back in preferences once its activity is no longer alive.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Locale;

public abstract class BaseInAppImage extends InAppNotificationPresenter {
    public abstract void onImageLoaded(Bitmap image, boolean error);

    public BaseInAppImage(Activity activity, InAppNotification inAppNotification, boolean running) {
        super(activity, inAppNotification, running);
    }

    /**
     * A bitmap shorter than the view's layout height shrinks the view to fit it. Otherwise, unless
     * the message is a full-screen background image, a taller bitmap is capped at 45% of screen
     * height, or 60% on tablets. Example on a phone with a 2000px screen: max is 900, so a 1200px
     * bitmap in a 1000px view sets the height to 900. The view must already have layout params.
     */
    public final void applyBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap != null) {
            if (bitmap.getHeight() < imageView.getLayoutParams().height) {
                String.format(Locale.US, "Setting image height to bitmap Height=%d", Integer.valueOf(bitmap.getHeight()));
                imageView.getLayoutParams().height = bitmap.getHeight();
            } else if (getNotification().content.notificationType != ChannelDefaults.DisplayType.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE) {
                bitmap.getHeight();
                // Cap the image at a share of the screen height, larger on tablets
                int maxHeight = (int) (EngageUtil.getScreenHeight(getActivity()) * (EngageUtil.isTablet() ? 0.6f : 0.45f));
                if (bitmap.getHeight() > maxHeight) {
                    String.format(Locale.US, "Setting image height to MaxHeight=%s", Integer.valueOf(maxHeight));
                    imageView.getLayoutParams().height = maxHeight;
                }
            }
            imageView.setImageBitmap(bitmap);
            return;
        }
        // Reached only with a null bitmap, as after a failed load; GONE removes the view from the
        // layout so it takes no space.
        imageView.setVisibility(View.GONE);
    }

    /** Shown once the image has loaded or failed to; without an image URL at once. */
    public final void loadImageIfAny() {
        // TextUtils.isEmpty covers both null and an empty URL; the callback then gets no bitmap
        // and no error flag, unlike a failed load.
        if (TextUtils.isEmpty(getNotification().content.imageUrl)) {
            onImageLoaded(null, false);
        } else {
            loadImage(getNotification().content.imageUrl);
        }
    }

    /** When the activity is gone, the notification is stored back for a later display (true). */
    public final boolean storedBackWithoutActivity() {
        if (isActivityAlive()) return false;
        // The presenter leaves the manager's active set before its notification is saved again
        // through EngagePreferences.
        InAppNotificationManager.getInstance().removeActive(this);
        EngagePreferences.getInstance(EngageApp.getContext()).addInAppNotification(getNotification());
        return true;
    }

    public final void loadImage(String url) {
        // Decoding is bounded by the screen width and height with CENTER_INSIDE scaling, and
        // ARGB_4444 takes 2 bytes per pixel instead of the 4 of ARGB_8888.
        RequestQueueHolder.getInstance(getActivity()).getRequestQueue().add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override // com.android.volley.Response.Listener
            public void onResponse(Bitmap bitmap) {
                // A successful response without a bitmap is reported the same way as a network
                // failure: null with the error flag set.
                if (bitmap != null) {
                    BaseInAppImage.this.onImageLoaded(bitmap, false);
                } else {
                    BaseInAppImage.this.onImageLoaded(null, true);
                }
            }
        }, EngageUtil.getScreenWidth(getActivity()), EngageUtil.getScreenHeight(getActivity()), ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_4444, new Response.ErrorListener() {
            @Override // com.android.volley.Response.ErrorListener
            public void onErrorResponse(VolleyError error) {
                String.format(Locale.US, "Error loading image URL=%s", url);
                Log.w("ENGAGE-BaseInAppImg", "Error loading in app notification image");
                BaseInAppImage.this.onImageLoaded(null, true);
            }
        }));
    }
}

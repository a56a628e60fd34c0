package unnamed;

import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleFragment;
import com.google.android.gms.common.internal.DialogRedirect;

/**
 * Redirect that starts activity (based on intent) for request result.
 */
public final class ActivityStartRedirect extends DialogRedirect {

  public final Intent intent;
  public final LifecycleFragment fragment;
  /**
   * Android hands this code back with the activity result so the fragment can match it.
   */
  public final int requestCode;

  public ActivityStartRedirect(Intent intent, LifecycleFragment fragment, int requestCode) {
    this.intent = intent;
    this.fragment = fragment;
    this.requestCode = requestCode;
  }

  /**
   * If provided intent is non-null, starts it for a result
   */
  @Override
  public final void redirect() {
    // A null intent makes this a no-op, and no result will come back.
    if (intent != null) {
      fragment.startActivityForResult(intent, requestCode);
    }
  }
}

/*
 * Receives notification event broadcasts, sets up the Engage components from the application
 * context, then hands the Intent to a new NotificationHandlerImpl.
 */
package com.cybemex.engage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.EngageApp;
import unnamed.NotificationHandlerImpl;

public class NotificationEventReceiver extends BroadcastReceiver {
  public NotificationEventReceiver() {};

  @Override
  public void onReceive(final Context context, Intent intent) {
      // A null intent is ignored, with no setup done.
      if (intent != null) {
          EngageApp.initializeComponents(context.getApplicationContext());
          Log.i("ENGAGE-NotifEvent", "Received notification event");
          new NotificationHandlerImpl(context.getApplicationContext()).handleIntent(intent);
      }
  }
}

// Stand-in for com.google.firebase.iid.FirebaseInstanceIdReceiver, the push client's receiver that
// firebase-messaging (not served by any registry here) brings in its manifest. It takes a
// "com.google.android.c2dm.intent.RECEIVE" broadcast to this package (from the push service, or the
// Engage SDK's do-not-disturb alarm re-delivering a held push) and hands its extras to the app's
// "com.google.firebase.MESSAGING_EVENT" service, the FirebaseMessagingService subclass.
package com.google.firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FirebaseInstanceIdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            message.putExtras(intent.getExtras());
        }
        context.startService(message);
    }
}

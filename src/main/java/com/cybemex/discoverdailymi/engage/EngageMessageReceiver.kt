/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages go to Engage first, and only the
 * ones it declines have their fields logged. Non-empty refreshed tokens are forwarded to Engage.
 */
package com.cybemex.discoverdailymi.engage

import android.text.TextUtils
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.Locale
import unnamed.EngageApp as Engage
import unnamed.Logger
import unnamed.PushMessage

class EngageMessageReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(message: PushMessage) {

        // Engage gets first claim on each message. A false result means it did not take the
        // payload, so the message's data fields and collapse key are only written to the debug
        // log.
        if (!Engage.handleSdkPayload(this, message)) {
            val data = message.dataMap
            Logger.instance.debug(
                TAG_ENG_FCMRECEIVER, String.format(
                    Locale.US,
                    "onMessageReceived\t: TRANSACTION_ID %sCONTENT %s CLIENT_ID %s TYPE %s COLLAPSE_KEY %s USER_ID %s",
                    data["transactionId"],
                    data["content"],
                    data["clientId"],
                    data["type"],
                    message.collapseKey,
                    data["userId"]
                )
            )
        }
    }

    override fun onNewToken(token: String) {
        // TextUtils.isEmpty treats both null and "" as empty, so such tokens are neither logged
        // nor forwarded.
        if (!TextUtils.isEmpty(token)) {
            Logger.instance.debug(
                TAG_ENG_FCMRECEIVER, String.format(
                    Locale.US,
                    "onNewToken called. Received new FCM token: %s", token
                )
            )
            Engage.onTokenRefresh(this, token)
        }
    }

    companion object {
        /**
         * Log tag shared by both callbacks.
         */
        const val TAG_ENG_FCMRECEIVER = "ENG-FCMReceiver"
    }
}

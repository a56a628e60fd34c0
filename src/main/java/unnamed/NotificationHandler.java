package unnamed;

import android.content.Intent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles notification payloads, events, data and intents.
 */
public interface NotificationHandler {

    /**
     * Handle the payload.
     *
     * @param payload The JSON payload.
     */
    public void handleJson(JSONObject payload);

    /**
     * Shows, or drops, the delayed notification with this transaction id.
     */
    public void showDelayedNotification(String transactionId, String text, String title, boolean show, UUID userId);

    /**
     * Handle the data.
     *
     * @param data The data map.
     */
    public void handleMessage(Map data);

    /**
     * Handle the intent.
     *
     * @param intent The intent.
     */
    public void handleIntent(Intent intent);
}

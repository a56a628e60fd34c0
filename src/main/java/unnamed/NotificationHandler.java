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
     * Handle event.
     */
    public void showDelayedNotification(String field, String text, String url, boolean value, UUID payloadHash);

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

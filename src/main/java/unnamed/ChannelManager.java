package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates the notification channels the SDK posts on: the "Default" channel and the channels a
 * "channel" background push defines. Channels exist from API 26 on; below that nothing is done.
 */
public final class ChannelManager {

    private static ChannelManager instance;

    private final NotificationManager notificationManager;

    public ChannelManager(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized ChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The "Default" channel with EngageChannel's defaults.
     */
    public void createDefaultChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            createChannel(new EngageChannel(new JSONObject()
                    .put("id", "Default")
                    .put("name", "Default")
                    .put("description", "Default")), false);
        } catch (Exception e) {
            Log.e("ENGAGE-ChannelManager", "Error creating default channel", e);
        }
    }

    /**
     * Creates each channel of settings' "channels" array. An existing channel of the same id is
     * left alone unless update is set; then its name and description are updated, the only
     * settings Android lets an app change once a channel exists.
     */
    public void applyChannelSettings(JSONObject settings, boolean update) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || settings == null) return;
        JSONArray channels = settings.optJSONArray("channels");
        if (channels == null) return;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject jsonChannel = channels.optJSONObject(i);
            if (jsonChannel == null) continue;
            EngageChannel channel = new EngageChannel(jsonChannel);
            if (TextUtils.isEmpty(channel.channelId) || TextUtils.isEmpty(channel.name)) continue;
            createChannel(channel, update);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(EngageChannel channel, boolean update) {
        if (!update && notificationManager.getNotificationChannel(channel.channelId) != null) {
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel(channel.channelId, channel.name, channel.importance);
        notificationChannel.setDescription(channel.description);
        notificationChannel.enableLights(channel.enableLights);
        if (!TextUtils.isEmpty(channel.lightColor)) {
            try {
                notificationChannel.setLightColor(Color.parseColor(channel.lightColor));
            } catch (IllegalArgumentException e) {
                Log.w("ENGAGE-ChannelManager", "Invalid channel light color");
            }
        }
        notificationChannel.enableVibration(channel.vibrate);
        if (channel.vibrate) {
            notificationChannel.setVibrationPattern(channel.vibrationPattern);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }
}

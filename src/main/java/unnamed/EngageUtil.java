/*
 * Static helpers shared across the SDK for configuration, device and network facts, date and
 * version handling, Parcel serialization, notification styling and status broadcasts. Many helpers
 * read per-app settings from the manifest's application meta-data through getMetaDataString, using
 * keys that come from string resources. The only mutable shared state is proxyUrl, which
 * setProxyUrl writes and getBaseUrl reads. Date helpers work on copies of shared SimpleDateFormat
 * instances, falling back to a synchronized use of the shared one. Permission checks gate the
 * telephony-based network helpers, and notification helpers fall back to manifest defaults when a
 * payload value cannot be resolved.
 */
package unnamed;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.cybemex.engage.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public final class EngageUtil {
    /**
     * Null means no proxy is set, so getBaseUrl returns the built-in default; otherwise it holds
     * an HTTPS URL without a trailing slash.
     */
    public static String proxyUrl = null;

    /**
     * Only a value URLUtil accepts as HTTPS is stored; anything else, null included, ends in
     * IllegalArgumentException and leaves the current value in place.
     */
    public static void setProxyUrl(String proxyUrl) {
        if (URLUtil.isHttpsUrl(proxyUrl)) {
            // Exactly one trailing slash is trimmed, so a value ending in "/api/" is stored ending
            // in "/api". The substring is safe because a URL that passed the HTTPS check is never
            // empty.
            if ("/".equals(proxyUrl.substring(proxyUrl.length() - 1))) {
                proxyUrl = proxyUrl.substring(0, proxyUrl.length() - 1);
            }
            EngageUtil.proxyUrl = proxyUrl;
            // ChannelDefaults is notified only after the new value is stored in proxyUrl.
            ChannelDefaults.updateUrls();
            return;
        }
        Log.w("ENGAGE-Util", "Invalid proxy URL");
        String.format(Locale.US, "Invalid proxy URL=%s", new Object[]{proxyUrl});
        throw new IllegalArgumentException("The proxy URL must be a valid HTTPS URL");
    }

    public static String getBaseUrl() {
        if (proxyUrl == null) {
            return "https://api.example/api";
        }
        return proxyUrl;
    }

    public static String getSdkVersion() {
        return "1.7.0";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return getMetaDataString(context, context.getResources().getString(R.string.engage_app_name));
    }

    public static String getInAppBannerTag(Context context) {
        return getMetaDataString(context, context.getResources().getString(R.string.engage_in_app_banner_tag));
    }

    public static String getNotificationIconColor(Context context) {
        return getMetaDataString(context, context.getResources().getString(R.string.engage_notification_icon_color));
    }

    public static String getBroadcastPermission(Context context) {
        return getMetaDataString(context, context.getResources().getString(R.string.engage_broadcast_permission));
    }

    public static String getNotificationIcon(Context context) {
        return getMetaDataString(context, context.getResources().getString(R.string.engage_notification_icon));
    }

    /**
     * The key is looked up in the meta-data bundle of the app's own manifest entry, and any value
     * type is turned into text with toString. A missing key logs a warning and returns null. Not
     * finding the app's own package is treated as a broken setup and rethrown unchecked.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            Object obj = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
            if (obj != null) {
                return obj.toString();
            }
            Log.w("ENGAGE-Util", String.format(Locale.US, "MetaData Key=%s not found", new Object[]{key}));
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(String.format("Unable to retrieve %s from the manifest", new Object[]{key}), e);
        }
    }

    /**
     * The random UUID is joined to the prefix with a hyphen, so "msg" yields "msg-" followed by
     * the 36-character UUID. A null or empty prefix throws.
     */
    public static String generateIdWithPrefix(String prefix) {
        if (!TextUtils.isEmpty(prefix)) {
            return String.format(Locale.US, "%s-%s", new Object[]{prefix, UUID.randomUUID()});
        }
        throw new IllegalArgumentException("prefix cannot be empty");
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static UUID getNilUuid() {
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }

    /**
     * Either coarse or fine location counts as granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    public static boolean hasReceiveSmsPermission(Context context) {
        return hasPermission(context, "android.permission.RECEIVE_SMS");
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Formatting works on a clone because a SimpleDateFormat keeps internal state and is unsafe to
     * share across threads. If the clone path throws, the shared instance is used under its own
     * lock, and an empty string is returned if that fails as well.
     */
    public static String formatDate(SimpleDateFormat format, Date date) {
        try {
            return ((SimpleDateFormat) format.clone()).format(date);
        } catch (Exception e) {
            Log.w("ENGAGE-Util", String.format("Error formatting date: %s with format: %s", new Object[]{date, format.toPattern()}), e);
            // Fall back to the shared formatter, guarded by its own lock
            synchronized (format) {
                try {
                    return format.format(date);
                } catch (Exception ex) {
                    Log.w("ENGAGE-Util", String.format("Error sync formatting date: %s with format: %s", new Object[]{date, format.toPattern()}), ex);
                    return "";
                }
            }
        }
    }

    /**
     * Works the same way as formatDate. When both attempts fail, the current time is returned in
     * place of null, so callers cannot tell a failed parse from "now".
     */
    public static Date parseDate(SimpleDateFormat format, String strTime) {
        try {
            return ((SimpleDateFormat) format.clone()).parse(strTime);
        } catch (Exception e) {
            Log.w("ENGAGE-Util", String.format("Error parsing date: %s with format: %s", new Object[]{strTime, format.toPattern()}), e);
            // Fall back to the shared formatter, guarded by its own lock
            synchronized (format) {
                try {
                    return format.parse(strTime);
                } catch (Exception ex) {
                    Log.w("ENGAGE-Util", String.format("Error sync parsing date: %s with format: %s", new Object[]{strTime, format.toPattern()}), ex);
                    return new Date();
                }
            }
        }
    }

    public static byte[] parcelToBytes(Parcelable parcelable) {
        // Parcels come from a pool, so each one obtained here is recycled once its bytes have been
        // copied out.
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static <T> T bytesToParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // After unmarshall, the read position sits at the end of the data. It is reset to 0 so the
        // creator reads from the start.
        parcel.setDataPosition(0);
        T createFromParcel = creator.createFromParcel(parcel);
        parcel.recycle();
        return createFromParcel;
    }

    public static int getScreenWidth(Context context) {
        // "window" is the window service name. The metrics are those of the default display, in
        // pixels.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * ComponentName(context, cls).getPackageName() gives the context's own package. The version
     * name is then reduced to digits and dots, so "1.4.2-beta" becomes "1.4.2". An unknown package
     * yields "0.0.0".
     */
    public static String getAppVersion(Context context) {
        try {
            Class cls = context.getClass();
            return removeNonDigitChars(context.getPackageManager().getPackageInfo(new ComponentName(context, cls).getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0.0";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The three-letter ISO 639-2 code of the default language, e.g. "eng".
     */
    public static String getIso3Language() {
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Language and country are joined with a hyphen, for example "en-US". If the locale has no
     * country, the result ends in a bare hyphen, such as "en-".
     */
    public static String getLocaleString() {
        return String.format("%s-%s", new Object[]{Locale.getDefault().getLanguage(), Locale.getDefault().getCountry()});
    }

    /**
     * The shared LOCAL_TIME_FORMAT is passed through formatDate, which clones it before
     * formatting.
     */
    public static String getLocalTime() {
        String time = formatDate(ChannelDefaults.LOCAL_TIME_FORMAT, new Date());
        String.format(Locale.US, "Local Time: %s", new Object[]{time});
        return time;
    }

    public static String getTimeZoneId() {
        return Calendar.getInstance().getTimeZone().getID();
    }

    /**
     * The size bits of screenLayout are masked out. Large or extra-large counts as a tablet. It
     * reads the configuration through the app-wide context from EngageApp, and any exception
     * yields false.
     */
    public static boolean isTablet() {
        boolean z = false;
        try {
            if ((EngageApp.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                z = true;
            }
            return z;
        } catch (Exception e) {
            Log.e("ENGAGE-Util", "Error checking device to determine tablet status", e);
            return false;
        }
    }

    /**
     * Volley policy with a 6000 ms timeout and one retry. Because the backoff multiplier is 1.0,
     * the retry keeps the same timeout.
     */
    public static DefaultRetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(6000, 1, 1.0f);
    }

    /**
     * Same shape as createRetryPolicy, but with an 8000 ms timeout and up to three retries, still
     * at a constant timeout.
     */
    public static DefaultRetryPolicy createLongRetryPolicy() {
        return new DefaultRetryPolicy(8000, 3, 1.0f);
    }

    public static HashMap<String, String> getRequestHeaders(Context context) {
        HashMap<String, String> headers = new HashMap();
        // Builds "<tokenType> <token>" from the stored auth token, for example "Bearer abc123".
        headers.put("Authorization", String.format(Locale.US, "%s %s", new Object[]{EngagePreferences.getInstance(context).getAuthToken().tokenType, EngagePreferences.getInstance(context).getAuthToken().token}));
        headers.put("User-Agent", WebSettings.getDefaultUserAgent(context));
        // The language comes from the device default locale, in the language-country form built by
        // getLocaleString.
        headers.put("Accept-Language", getLocaleString());
        return headers;
    }

    /**
     * A sound file name from a payload is resolved against raw resources once its extension is
     * dropped. When no sound can be resolved, default sound, vibration and lights are used.
     */
    public static void applyNotificationSound(Context context, String file, Notification notification) {
        if (!TextUtils.isEmpty(file)) {
            try {
                // "chime.mp3" is looked up as raw resource "chime". A name with no dot makes
                // lastIndexOf return -1, so substring throws and control passes to the catch
                // block.
                int resId = context.getResources().getIdentifier(file.substring(0, file.lastIndexOf(".")), "raw", context.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so only a positive id
                // points at a real sound.
                if (resId > 0) {
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                } else {
                    notification.defaults = Notification.DEFAULT_ALL;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Retries the lookup with the full name unchanged, which covers names given
                // without an extension.
                int id = context.getResources().getIdentifier(file, "raw", context.getPackageName());
                if (id > 0) {
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
                } else {
                    notification.defaults = Notification.DEFAULT_ALL;
                }
            }
        } else {
            notification.defaults = Notification.DEFAULT_ALL;
        }
    }

    /**
     * A blank icon name, or one with no matching mipmap resource, falls back to the icon name set
     * in the manifest meta-data, which is also looked up as a mipmap.
     */
    public static void applyNotificationIcon(Context context, String icon, NotificationCompat.Builder styler) {
        if (TextUtils.isEmpty(icon)) {
            styler.setSmallIcon(context.getResources().getIdentifier(getNotificationIcon(context), "mipmap", context.getPackageName()));
            return;
        }
        int resourceId = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
        if (resourceId > 0) {
            styler.setSmallIcon(resourceId);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Setting ");
            stringBuilder.append(icon);
            stringBuilder.append("in notification circle");
            stringBuilder.toString();
            return;
        }
        styler.setSmallIcon(context.getResources().getIdentifier(getNotificationIcon(context), "mipmap", context.getPackageName()));
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException on anything else. A blank or unparsable color falls back to the
     * manifest color. That fallback value is parsed without a guard.
     */
    public static void applyNotificationColor(Context context, String color, NotificationCompat.Builder styler) {
        if (TextUtils.isEmpty(color)) {
            styler.setColor(Color.parseColor(getNotificationIconColor(context)));
            return;
        }
        try {
            styler.setColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            styler.setColor(Color.parseColor(getNotificationIconColor(context)));
        }
    }

    /**
     * Turns a dotted version into one comparable number, with each part weighted by a power of
     * 1000. Blank input gives 0, and so does any parse failure.
     */
    public static long parseVersionCode(String version) {
        long currentValue = 0;
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(version.trim())) {
            String.format("No version to parse: %s", new Object[]{version});
            return 0;
        }
        try {
            String[] parts;
            int j;
            // Everything except digits and dots is dropped, so "v2.5" becomes "2.5".
            version = removeNonVersionChars(version);
            String[] partsArray = version.split("\\.");
            // Short versions are padded with zeros to three parts, so "2.5" is treated as "2.5.0".
            // Versions with more than three parts are kept as they are.
            if (partsArray.length < 3) {
                String[] newPartsArray = new String[3];
                System.arraycopy(partsArray, 0, newPartsArray, 0, partsArray.length);
                for (int i = partsArray.length; i < 3; i++) {
                    newPartsArray[i] = "0";
                }
                parts = newPartsArray;
            } else {
                parts = partsArray;
            }
            long versionCode = 0;
            // Each part weighs 1000 times the one after it
            for (j = 0; j < parts.length; j++) {
                long partValue = (long) (Math.pow(1000.0d, (double) ((parts.length - 1) - j)) * ((double) Integer.parseInt(parts[j])));
                versionCode += partValue;
            }
            return versionCode;
        } catch (Exception e) {
            Log.e("ENGAGE-Util", String.format("Error parsing version: %s", new Object[]{version}));
            return currentValue;
        }
    }

    /**
     * Keeps ASCII digits and dots only; "1.0.3 (45)" becomes "1.0.345".
     */
    public static String removeNonDigitChars(String version) {
        return version.replaceAll("[^0-9.]", "");
    }

    /**
     * Without the UNICODE_CHARACTER_CLASS flag, \d matches only 0-9, so this keeps the same
     * characters as removeNonDigitChars.
     */
    public static String removeNonVersionChars(String version) {
        return version.replaceAll("[^\\d.]", "");
    }

    public static void noOp() {
    }

    public static Spanned fromHtml(String html) {
        // API 24 added the flags overload; flag 0 keeps the legacy parsing mode used by the older
        // call.
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, 0);
        }
        return Html.fromHtml(html);
    }

    /**
     * Returns the SHA-512 of the text's bytes in the platform default charset, as 128 lowercase
     * hex characters. Null or empty input returns null, as does a digest error.
     */
    public static String hashSha512(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Adding 256 forces three hex digits, and the leading "1" is then cut off. Byte
                // 0x0a gives 266, which is "10a" in hex and becomes "0a", so every byte yields
                // exactly two digits.
                hex.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("ENGAGE-Util", "Error while hashing the text", e);
            return null;
        }
    }

    /**
     * Without phone-state permission, the answer is "Unknown" at once, with no Wi-Fi check. With
     * permission, a cellular generation is reported first, and Wi-Fi is consulted only when the
     * cellular type maps to nothing.
     */
    public static String getNetworkGeneration(Context context) {
        if (hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            // Stays 0 when the telephony service is missing, which falls through to "Unknown" and
            // then the Wi-Fi check.
            int networkType = 0;
            if (telephonyManager != null) {
                networkType = telephonyManager.getNetworkType();
            }
            String networkClass = "Unknown";
            // Type 20 is mapped to "5G" before the switch. Type 13 maps to "4G", and the listed
            // groups map to "2G" and "3G".
            if (networkType != 20) {
                switch (networkType) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        networkClass = "2G";
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        networkClass = "3G";
                        break;
                    case 13:
                        networkClass = "4G";
                        break;
                    default:
                        networkClass = "Unknown";
                        break;
                }
            } else {
                networkClass = "5G";
            }
            if (!"Unknown".equalsIgnoreCase(networkClass)) {
                return networkClass;
            }
            if (isWifiConnected(context)) {
                return "WIFI";
            }
        }
        return "Unknown";
    }

    /**
     * Checks every network the connectivity service knows. One network with a Wi-Fi transport is
     * enough to return true, whether or not it is the default network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm != null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Connected mobile data wins over Wi-Fi, so a device on both reports "CELL". Without
     * phone-state permission the result is always "Unknown".
     */
    public static String getConnectionType(Context context) {
        if (hasPhoneStatePermission(context)) {
            boolean isMobile;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            if (telephonyManager == null || telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED) {
                isMobile = false;
            } else {
                isMobile = true;
            }
            if (isMobile) {
                return "CELL";
            }
            if (isWifiConnected(context)) {
                return "WIFI";
            }
        }
        return "Unknown";
    }

    /**
     * Keeps only printable ASCII (code points 32 to 126), so "Hi 😀!" becomes "Hi !". Accented
     * letters, tabs and newlines are stripped too.
     */
    public static String removeEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        String result = new String();
        for (int i = 0; i < text.length(); i++) {
            // At the high half of a surrogate pair, codePointAt returns the full supplementary
            // code point. At the low half it returns the surrogate itself. Both are above 126, so
            // both halves are dropped.
            int unicode = text.codePointAt(i);
            if (unicode >= 32 && unicode <= 126) {
                result = result + text.charAt(i);
            }
        }
        String.format(Locale.US, "Cleaned Emoji String. Original=%s, Clean=%s", new Object[]{text, result});
        return result;
    }

    /**
     * Reads the debuggable flag from the app's own ApplicationInfo; a package lookup failure logs
     * and returns false.
     */
    public static boolean isDebuggable(Context context) {
        boolean z = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                z = true;
            }
            return z;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ENGAGE-Util", String.format(Locale.US, "Package=%s not found", new Object[]{context.getPackageName()}), e);
            return false;
        }
    }

    public static boolean isEnabled() {
        return EngageApp.initialized;
    }

    /**
     * NotificationManagerCompat's answer is preferred; if it throws, the app-ops check decides.
     */
    public static boolean canShowNotifications(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            return isNotificationAllowed(context);
        }
    }

    /**
     * Asks the app-ops service, through reflection, whether the post-notification op is allowed
     * for this app's uid and package. Only MODE_ALLOWED gives false's opposite; any other mode
     * gives false. When the check cannot run, because the SDK is below 19 or any Throwable occurs,
     * notifications are assumed allowed.
     */
    public static boolean isNotificationAllowed(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 19) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService("appops");
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class managerClass = Class.forName(AppOpsManager.class.getName());
                boolean z = false;
                // OP_POST_NOTIFICATION is a static field, so the object passed to get is ignored.
                // The op code, uid and package are then passed to checkOpNoThrow in that order.
                int mode = ((Integer) managerClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(manager, new Object[]{Integer.valueOf(((Integer) managerClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class)).intValue()), Integer.valueOf(uid), pkg})).intValue();
                if (mode == AppOpsManager.MODE_ALLOWED) {
                    z = true;
                }
                return z;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The broadcast is posted to the main looper, so it runs later on the main thread and this
     * call returns first. message must be non-null, because run calls toString on it. event may be
     * null.
     */
    public static void broadcastRegistrationStatus(final Context context, final RegistrationStatus state, final User user, final RegistrationEvent event, final ErrorCode message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("ENGAGE-Util", "Broadcasting Engage Registration Status");
                Intent intent = new Intent("com.cybemex.engage.action.registration.status");
                // Restricting the intent to the app's own package keeps it from going to other
                // apps.
                intent.setPackage(EngageUtil.getPackageName(context));
                if (user != null) {
                    String.format("Broadcasting Registration Status, Intent : %s , State : %s, Event : %s, User Id : %s, User State : %s, Message : %s", new Object[]{"com.cybemex.engage.action.registration.status", state, event, user.getUserId(), user.getRegistrationState(), message});
                    intent.putExtra("status", state.toString());
                    intent.putExtra("userId", user.getUserId());
                    intent.putExtra("userState", user.getRegistrationState());
                } else {
                    String.format("Broadcasting Registration Status, Intent : %s , State : %s, Event : %s, User Id : %s, User State : %s, Message : %s", new Object[]{"com.cybemex.engage.action.registration.status", state, event, null, null, message});
                    // Without a user, the status is reported as FAILED whatever state was passed,
                    // and no user extras are added.
                    intent.putExtra("status", RegistrationStatus.FAILED.toString());
                }
                RegistrationEvent registrationEvent = event;
                String str = "event";
                intent.putExtra(str, registrationEvent != null ? registrationEvent.toString() : null);
                intent.putExtra("message", message.toString());
                // Receivers must hold the permission named in the manifest meta-data. If that key
                // is missing the value is null, and the broadcast then requires no permission.
                context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));
            }
        });
    }
}

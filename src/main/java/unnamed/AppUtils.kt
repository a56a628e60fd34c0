/*
 * Collects app-wide helpers on one singleton object: fixed portal URLs, notification and tablet
 * checks, SSO-redirect detection, deep-link parsing, and drawable and raw resource access.
 * encodePath feeds isSsoRedirect, which matches incoming URLs against URL-encoded portal paths
 * rather than raw ones. The repository, appComponent and appContext getters read
 * JarvisApplication.instance on each access instead of keeping their own reference.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.cybemex.discoverdailymi.JarvisApplication
import com.cybemex.discoverdailymi.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AppUtils {
    /**
     * Returns the object itself, so AppUtils.instance and AppUtils name the same singleton.
     */
    val instance: AppUtils get() = this

    val landingPageUrl: String get() = "https://portal.example/web/landing-page"

    val tutorialUrl: String get() = "https://portal.example/web/launch-tutorial"

    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * The answer comes from R.bool.isTablet, so it follows whichever resource qualifiers are
     * active for this context.
     */
    fun isTabletDevice(context: Context): Boolean =
        context.resources.getBoolean(R.bool.isTablet)

    /**
     * True only when url contains "SSO" in any case and also contains one of the encoded paths.
     * For the web URL, encodePath yields "%2Fweb%2F", so a URL with only a raw "/web/" does not
     * match. A null url gives false.
     */
    fun isSsoRedirect(url: String?): Boolean {
        val webContext = encodePath("https://portal.example/web/")
        val appContext = encodePath("https://portal.example/api/")
        Logger.error("BaseActivity", "webContext $webContext")
        Logger.error("BaseActivity", "appContext $appContext")

        return (url != null && url.contains("SSO", true)
                && (url.contains(webContext, true) || url.contains(appContext, true)))
    }
    val repository: UserPreferences
        get() = JarvisApplication.instance.repository

    /**
     * Same object as repository.
     */
    val appComponent: UserPreferences
        get() = repository

    /**
     * Any Exception thrown during detection is reported as not rooted.
     */
    val isDeviceRooted: Boolean
        get() = try {
            RootDetector.isRooted()
        } catch (e: Exception) {
            false
        }

    val appContext: Context
        get() = JarvisApplication.instance.applicationContext

    fun encodeHost(url: String): String =
        URLEncoder.encode(Uri.parse(url).host, StandardCharsets.UTF_8.toString())

    fun encodePath(url: String): String =
        URLEncoder.encode(Uri.parse(url)?.path, StandardCharsets.UTF_8.toString())

    fun getDrawableByName(context: Context, name: String): Drawable? {
        val resId = context.resources.getIdentifier(
            name, "drawable",
            context.packageName
        )
        return ContextCompat.getDrawable(context, resId)
    }

    fun parseDeepLinkPageType(intent: Intent?): String? {
        Logger.debug("UtilityClass", "parseDeepLink START")
        val stringExtra = intent?.getStringExtra("DeepLink")

        // A non-blank "DeepLink" extra takes priority over any VIEW data URI.
        if (!stringExtra.isNullOrBlank()) return stringExtra

        var pageType: String? = null

        if (intent != null && Intent.ACTION_VIEW == intent.action) {

            // extract url in here.
            val uri: Uri? = intent.data

            if (uri != null) {
                Logger.debug("UtilityClass", "parseDeepLink uri $uri")

                val uriString = uri.toString().trim { it <= ' ' }
                if (uriString.contains("openddaily")) {
                    val url = uriString.replace("openddaily", "")
                    Logger.debug("UtilityClass", "parseDeepLink uriString $url")

                    pageType = url.substring(url.indexOf("=") + 1)
                    if (pageType.contains("&")) {
                        pageType = pageType.substring(0, pageType.indexOf("&"))
                    }
                }
            }

            Logger.debug("UtilityClass", "parseDeepLink pageType $pageType")

        }

        return pageType
    }

    fun readRawResource(context: Context, resourceId: Int): String? {
        val inputStream = context.resources.openRawResource(resourceId)
        var byteArrayOutputStream: ByteArrayOutputStream? = null

        try {
            // The buffer is sized from available() and filled by a single read call. An
            // IOException before the output stream exists makes the method return null.
            val buffer = ByteArray(inputStream.available())

            inputStream.read(buffer)

            byteArrayOutputStream = ByteArrayOutputStream()
            byteArrayOutputStream.write(buffer)
            byteArrayOutputStream.close()
            inputStream.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        return byteArrayOutputStream?.toString()
    }

}

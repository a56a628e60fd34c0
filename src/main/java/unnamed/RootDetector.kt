package unnamed

import android.os.Build
import java.io.File

/**
 * Each check below is wrapped so that any exception reads as not rooted, never as rooted.
 */
object RootDetector {
    private val superuserApkNames = arrayOf(
        "Superuser.apk", "SuperUser.apk", "superuser.apk"
    )

    private val suPaths = arrayOf(
        "/sbin/", "/system/bin/", "/system/xbin/",
        "/data/local/xbin/", "/data/local/bin/",
        "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
    )

    fun isRooted(): Boolean {
        val buildTags = Build.TAGS
        try {
            // && binds tighter than ||, so the null check guards only the tag test. Checks stop at
            // the first hit: build tag, then the APK, then su by path and by bare name.
            return buildTags != null && buildTags.contains("test-keys") || hasSuperuserApk()
                    || canExecuteCommand("/system/xbin/su")
                    || canExecuteCommand("/system/bin/su")
                    || canExecuteCommand("su")
        } catch (ignore: Throwable) {
        }
        return false
    }

    fun hasSuperuserApk(): Boolean {
        try {
            return superuserApkNames.any { existsInSuPaths(it) }
        } catch (ignore: Throwable) {
        }
        return false
    }

    /** Returns true when the command could be started. */
    fun canExecuteCommand(command: String): Boolean {
        return try {
            // Counts as a hit once the process starts; the returned Process is never waited on or
            // read, and is destroyed at once.
            Runtime.getRuntime().exec(command).destroy()
            true
        } catch (ignore: Throwable) {
            false
        }

    }

    fun existsInSuPaths(path: String): Boolean {
        try {
            // Paths are joined by plain concatenation, e.g. "/system/bin/" + "Superuser.apk" gives
            // "/system/bin/Superuser.apk".
            return suPaths.any { File(it + path).exists() }
        } catch (ignore: Throwable) {
        }
        return false
    }
}

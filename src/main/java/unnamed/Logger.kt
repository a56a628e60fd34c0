/*
 * Writes to the Android log only while DEBUG is true; DEBUG starts from the build flag but is a
 * var, so it can be switched at runtime. Null messages are ignored, info first strips characters
 * missing from ALPHABET, and logChunked splits long text into debug calls of at most 2000
 * characters. logSelf, logMessage and the single-argument logDebug all end in logChunked under the
 * "SELF" tag.
 */
package unnamed

import android.os.Environment
import com.cybemex.discoverdailymi.BuildConfig
import android.util.Log

object Logger {
    var DEBUG = BuildConfig.DEBUG

    val WRITE_DIR = Environment.getExternalStorageDirectory().toString()

    val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=~!@#\$%^&*()_+[]\\{}|:;\"',./<>?`\t ".toCharArray()

    val instance: Logger get() = this

    fun logDebug(tag: String, msg: String?) = debug(tag, msg)

    fun logDebug(msg: String?) = logSelf(msg)

    fun debug(tag: String, msg: String?) {
        if (msg != null && DEBUG) Log.d(tag, msg)
    }

    fun error(tag: String, msg: String?) {
        if (msg != null && DEBUG) Log.e(tag, msg)
    }

    fun info(tag: String, msg: String?) {
        var msg = msg
        if (msg != null) {
            msg = keepAllowedChars(msg)
            if (DEBUG) Log.i(tag, msg)
        }
    }

    /**
     * Recursive: a 4500-character message logs as 2000, 2000 and 500 characters, one stack frame
     * per chunk.
     */
    fun logChunked(tag: String, msg: String?) {
        if (msg != null) {
            if (msg.length > 2000) {
                debug(tag, msg.substring(0, 2000))
                logChunked(tag, msg.substring(2000))
            } else
                debug(tag, msg)
        }
    }

    fun warn(tag: String, msg: String?) {
        if (msg != null && DEBUG) Log.w(tag, msg)
    }

    fun logMessage(msg: String) {
        logSelf(msg)
    }

    /**
     * Keeps only characters found in ALPHABET, scanning it once per input character; a newline or
     * "é" is dropped while tab and space survive.
     */
    fun keepAllowedChars(text: String): String {
        var m: Int
        val out = StringBuffer()
        val n = text.length
        for (i in 0..n - 1) {
            m = ALPHABET.indexOf(text[i])
            if (m >= 0)
                out.append(ALPHABET[m])
        }
        return out.toString()
    }

    fun logSelf(msg: String?) {
        if (msg != null) {
            logChunked("SELF", msg)
        }
    }

}

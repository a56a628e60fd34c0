/*
 * Subclass of zap that adds no members or behaviour of its own.
 */
package unnamed;

import com.google.android.gms.internal.base.zap;

public final class MainHandler extends zap {
}

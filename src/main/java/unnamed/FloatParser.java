package unnamed;

import com.google.android.gms.common.server.response.FastParser;

/**
 * Adds no members of its own; it only binds FastParser.a to Float.
 */
public final class FloatParser implements FastParser.a<Float> {
}

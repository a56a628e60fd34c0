package unnamed;

import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

/**
 * The library's Lazy under the name ComponentGraph gives it: asks the wrapped provider once and
 * keeps its value.
 */
public class CachedProvider<T> extends Lazy<T> {
    public CachedProvider(Provider<T> provider) {
        super(provider);
    }
}

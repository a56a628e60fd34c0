/*
 * Defines the contract for a per-activity theme and content delegate, plus a static registry of
 * live delegates. The registry stores weak references in an ArraySet guarded by delegateLock, so
 * registration never keeps a delegate alive. Each removal pass also purges references whose
 * targets were collected. The abstract methods cover lifecycle, content view, title and action bar
 * calls; the night-mode and base-context hooks have no-op defaults.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class ThemeDelegate {
    /**
     * WeakReference does not override equals, so the set cannot tell that the same delegate was
     * wrapped twice. registerDelegate therefore removes first, which keeps one entry per delegate.
     */
    public static final ArraySet<WeakReference<ThemeDelegate>> activeDelegates = new ArraySet<>();
    public static final Object delegateLock = new Object();
    public static int defaultNightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;

    public static void removeDelegateSafely(ThemeDelegate delegate) {
        // removeDelegate takes delegateLock again, which works because Java monitors are
        // reentrant.
        synchronized (delegateLock) {
            removeDelegate(delegate);
        }
    }

    // drops the given delegate and any cleared references
    public static void removeDelegate(ThemeDelegate delegate) {
        synchronized(delegateLock) {
            Iterator i = activeDelegates.iterator();

            while(i.hasNext()) {
                ThemeDelegate registeredDelegate = (ThemeDelegate)((WeakReference)i.next()).get();
                // A null referent means the delegate was garbage collected, so its entry is
                // dropped in the same pass.
                if (registeredDelegate == delegate || registeredDelegate == null) {
                    i.remove();
                }
            }
        }
    }

    public static void registerDelegate(ThemeDelegate delegate) {
        synchronized(delegateLock) {
            removeDelegate(delegate);
            activeDelegates.add(new WeakReference(delegate));
        }
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    public abstract void performCreate(Bundle savedInstanceState);

    public abstract void performStart();

    public abstract void performStop();

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void performPostCreate(Bundle savedInstanceState);

    public abstract void onSaveState(Bundle outState);

    public abstract void destroy();

    public abstract void onPostResume();

    /**
     * The base version ignores the mode, and getLocalNightMode reports unspecified unless a
     * subclass overrides both.
     */
    public void setLocalNightMode(int mode) {
    }

    public int getLocalNightMode() {
        return AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    }

    /**
     * Calls the deprecated attachBaseContext hook and returns the context unchanged, so a subclass
     * that overrides either method is still invoked.
     */
    public Context attachBaseContext2(Context context) {
        this.attachBaseContext(context);
        return context;
    }

    @Deprecated
    public void attachBaseContext(Context context) {
    }

    public abstract void setContentViewResource(int resId);

    public abstract void ensureSubDecor();

    public abstract void setContentViewDirect(View view);

    public abstract void setContentViewWithParams(View view, ViewGroup.LayoutParams params);

    public abstract void addContentView(View view, ViewGroup.LayoutParams params);

    public abstract void setTitle(CharSequence title);

    public abstract ActionBar getSupportActionBar();

    public abstract void invalidateOptionsMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract <T extends View> T findViewById(int id);

    public abstract void setToolbar(Toolbar toolbar);

    public abstract boolean requestFeature(int featureId);

    public abstract ActionBarDrawerToggle.Delegate getDrawerToggleDelegate();
}

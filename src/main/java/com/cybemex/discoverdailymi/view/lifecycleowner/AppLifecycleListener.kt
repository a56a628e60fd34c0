/*
 * Observes a lifecycle and hands each ON_STOP event to the single assigned BackgroundListener,
 * while ON_START is observed but ignored.
 */
package com.cybemex.discoverdailymi.view.lifecycleowner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleListener: LifecycleObserver {
    interface BackgroundListener {
        fun onBackground()
    }

    /**
     * Must be assigned before the first ON_STOP arrives, because reading an unset lateinit
     * property throws.
     */
    lateinit var backgroundListener: BackgroundListener

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Nothing to do when the app returns to the foreground
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        backgroundListener.onBackground()
    }

}

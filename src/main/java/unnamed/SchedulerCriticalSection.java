package unnamed;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Captures the scheduler, context and event so the guarded work can run later inside the guard.
 */
public final class SchedulerCriticalSection implements SynchronizationGuard.CriticalSection {

    public final DefaultScheduler scheduler;
    public final TransportContext transportContext;
    public final EventInternal event;

    public SchedulerCriticalSection(
            DefaultScheduler scheduler, TransportContext transportContext, EventInternal event) {
        this.scheduler = scheduler;
        this.transportContext = transportContext;
        this.event = event;
    }

    public static SynchronizationGuard.CriticalSection create(
            DefaultScheduler scheduler, TransportContext transportContext, EventInternal event) {
        return new SchedulerCriticalSection(scheduler, transportContext, event);
    }

    @Override
    public Object execute() {
        // The work itself lives in DefaultScheduler.a; this object only carries its arguments.
        return DefaultScheduler.a(scheduler, transportContext, event);
    }
}

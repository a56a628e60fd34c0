package unnamed;

import androidx.core.app.JobIntentService;

/**
 * The base of the SDK's job services: androidx JobIntentService (enqueueWork, onHandleWork).
 */
public abstract class BaseJobIntentService extends JobIntentService {
}

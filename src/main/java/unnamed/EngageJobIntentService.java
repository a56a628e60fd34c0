package unnamed;

/**
 * BaseJobIntentService under the name the install and smart-link services extend.
 */
public abstract class EngageJobIntentService extends BaseJobIntentService {
}

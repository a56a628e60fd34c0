package unnamed;

import android.content.Context;

/**
 * 组件生命周期
 */
public interface ComponentLifecycle {
    /**
     * 重新发送队列中的事件
     * @param applicationContext Context
     */
    void retry(Context applicationContext);

    /**
     * @param context Context
     * @param registry DeliveryEvent
     */
    void attach(Context context, DeliveryEvent registry);

    /**
     * Takes the same kinds of arguments as attach: a context and a registry.
     */
    void deliver(Context context, DeliveryEvent registry);
}

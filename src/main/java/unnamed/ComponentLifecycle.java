package unnamed;

import android.content.Context;

/**
 * 组件生命周期
 */
public interface ComponentLifecycle {
    /**
     * 初始化组件
     * @param applicationContext Context
     */
    void initialize(Context applicationContext);

    /**
     * @param context Context
     * @param registry ComponentRegistry
     */
    void attach(Context context, ComponentRegistry registry);

    /**
     * Takes the same kinds of arguments as attach: a context and a registry.
     */
    void detach(Context context, ComponentRegistry registry);
}

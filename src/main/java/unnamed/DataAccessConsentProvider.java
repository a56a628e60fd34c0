/*
 * Reports consent by combining two ConsentStorage records: one for the given application and one
 * global. Both are checked against the current time. The class also registers as a Firebase
 * component that requires a Context; create builds an instance from the container's Context.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

/**
 * 根据存储的记录返回当前状态
 * 实现ConsentProvider
 */
public class DataAccessConsentProvider implements ConsentProvider {
    public ConsentStorage storage;

    /**
     * 从Android上下文获取ConsentStorage
     * @param context Context
     */
    public DataAccessConsentProvider(Context context) {
        this.storage = ConsentStorage.getInstance(context);
    }

    /**
     * 根据指定标识与全局记录返回状态
     * @param applicationId 标识
     * @describe 两者均满足时返回COMBINED
     * @see ConsentState
     * @return ConsentState
     */
    @Override
    public ConsentState getConsentState(String applicationId) {
        // The same timestamp is used for both checks, so they judge the same instant.
        long millis = System.currentTimeMillis();
        boolean consent = this.storage.hasConsent(applicationId, millis);
        boolean globallyConsent = this.storage.hasGlobalConsent(millis);
        // Example: application consent true and global false gives SDK; both false gives NONE.
        if (consent && globallyConsent) {
            return ConsentState.COMBINED;
        } else if (globallyConsent) {
            return ConsentState.GLOBAL;
        } else if (consent) {
            return ConsentState.SDK;
        } else {
            return ConsentState.NONE;
        }
    }

    // 创建组件
    public static Component<ConsentProvider> createComponent() {
        Component.Builder<ConsentProvider> builder = Component.builder(ConsentProvider.class);
        // Context is declared here because create asks the container for it.
        builder.add(Dependency.required(Context.class));
        builder.factory(DependencyFactory.getInstance());
        return builder.build();
    }

    public static ConsentProvider create(ComponentContainer callback) {
        return new DataAccessConsentProvider(callback.get(Context.class));
    }
}

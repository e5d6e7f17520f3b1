/*
 * Holds one shared flag object that is created lazily; createInstance must run before instance is
 * read, because instance stays null until then.
 */
package app.ble.common;

/**
 * 保活包是否发送模式命令的全局开关
 */
public class FeatureFlags {
    public static FeatureFlags instance;
    private boolean enabled = true;

    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}

package unnamed;

/**
 *
 * 定义启动原因的枚举
 *
 */
public enum LaunchReason {

    INSTALL("Install"),
    UPDATE("Update"),
    INITIAL_LAUNCH("Initial_Launch"),
    PRELOAD("Preload"),;

    public String label;

    /**
     * 构造函数
     * @param label 标签
     */
    LaunchReason(String label) {
        this.label = label;
    }

    /**
     * 根据标签搜索启动原因
     * @param value 标签
     * @return 启动原因，默认INSTALL
     */
    public static LaunchReason fromLabel(String value) {
        // Matching is case-sensitive; a null or unknown label falls back to INSTALL,
        // indistinguishable from a real install.
        for (LaunchReason reason : values()) {
            // 若该标签与给定的标签相同，则返回该启动原因
            if (reason.label.equals(value)) {
                return reason;
            }
        }
        // 默认返回INSTALL
        return INSTALL;
    }

    /**
     * 获取启动原因的标签
     * @return 标签
     */
    @Override
    public final String toString() {
        // Returns the label, so fromLabel(reason.toString()) gives back the same constant.
        return label;
    }

}

/*
 * Whether a task entry is late (taskentry.isdelay).
 */
package kd.fi.fcc.common.enums;

/**
 * 任务延迟状态
 */
public enum DelayStatusEnum {
    NORMAL("0");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

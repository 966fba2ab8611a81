/*
 * The status of a task entry (taskentry.taskstatus); a response shows FAILED as d and WARN as e.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务状态
 */
public enum TaskStatusEnum {
    NOT_START("a"),
    DOING("b"),
    DONE("c"),
    FAILED("d"),
    WARN("e");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

/*
 * The outcome of an integration service and of a task run (fcc_execute_task_log.taskstatus).
 */
package kd.fi.fcc.common.enums;

/**
 * 程序任务执行结果
 */
public enum FccExecuteStatusEnum {
    PASS("S"),
    WARN("W"),
    ERROR("E");

    private final String type;

    FccExecuteStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

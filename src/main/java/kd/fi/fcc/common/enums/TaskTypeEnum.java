/*
 * The type of a checkout task (fcc_checkout_task.tasktype).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账任务类型
 */
public enum TaskTypeEnum {
    /**
     * The first argument is the stored tasktype code and the second a display label.
     */
    TASK_SET("1", "任务集"),
    PROGRAM_TASK("2", "程序任务");

    private final String type;
    private final String name;

    TaskTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * 按类型值取枚举，未知值返回 null
     */
    public static TaskTypeEnum getTypeByVal(String type) {
        // Scans the constants in declaration order. equals is called on the constant's own code,
        // so a null or unknown argument matches nothing and gives null instead of throwing.
        for (TaskTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

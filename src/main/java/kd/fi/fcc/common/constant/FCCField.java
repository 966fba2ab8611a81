/*
 * Field names shared by the fcc entities.
 */
package kd.fi.fcc.common.constant;

/**
 * 结账字段常量
 */
public class FCCField {

    /**
     * 基础资料字段的id属性名，例如 org 的 org_id
     */
    public static String id_(String prop) {
        return prop + "_id";
    }
}

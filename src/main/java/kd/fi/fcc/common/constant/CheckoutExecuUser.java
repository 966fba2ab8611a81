/*
 * Field names of the checkout executor entity (fcc_checkout_execu_user).
 */
package kd.fi.fcc.common.constant;

/**
 * 结账任务执行人字段常量
 */
public class CheckoutExecuUser {

    /**
     * 分录字段的查询路径，例如 account_org_entity.accountorg
     */
    public static String join(String entry, String field) {
        return entry + "." + field;
    }
}

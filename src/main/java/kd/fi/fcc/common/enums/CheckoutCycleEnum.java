/*
 * The cycle of a checkout plan (fcc_checkout_plan.method).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期
 */
public enum CheckoutCycleEnum {
    DAY_END("D"),
    MONTH_END("M");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

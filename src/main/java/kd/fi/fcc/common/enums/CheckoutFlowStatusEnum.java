/*
 * The status of a checkout flow (fcc_checkout_flow_detail.flowstatus).
 */
package kd.fi.fcc.common.enums;

/**
 * 结账流程状态
 */
public enum CheckoutFlowStatusEnum {
    unconfirm("1"),
    release("3");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

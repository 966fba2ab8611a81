/*
 * The call context an integration service receives under "fccServiceContext": a nonce that is
 * also the trace id of the log row, the service and the task being run.
 */
package kd.fi.fcc.business.dto;

import java.io.Serializable;

/**
 * 集成服务调用上下文
 */
public class FccServiceContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nonce;
    private Long servicesId;
    private Long planExecuteTaskId;

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setServicesId(Long servicesId) {
        this.servicesId = servicesId;
    }

    public void setPlanExecuteTaskId(Long planExecuteTaskId) {
        this.planExecuteTaskId = planExecuteTaskId;
    }
}

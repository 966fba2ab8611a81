/*
 * What an integration service answers: its status (FccExecuteStatusEnum) and message, and
 * optionally the form and ids it produced, when it ran and who ran it.
 */
package kd.fi.fcc.business.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 集成服务执行结果
 */
public class FccServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    private String message;
    private String formId;
    private List<Long> ids;
    private Date executeStartTime;
    private Date executeEndTime;
    private Long executor;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormId() {
        return formId;
    }

    public List<Long> getIds() {
        return ids;
    }

    public Date getExecuteStartTime() {
        return executeStartTime;
    }

    public Date getExecuteEndTime() {
        return executeEndTime;
    }

    public Long getExecutor() {
        return executor;
    }
}

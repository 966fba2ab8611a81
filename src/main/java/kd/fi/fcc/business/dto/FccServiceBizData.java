/*
 * The business data an integration service receives under "bizData": the orgs, book type, app and
 * period window of the task entry being run.
 */
package kd.fi.fcc.business.dto;

import java.io.Serializable;

/**
 * 集成服务业务参数
 */
public class FccServiceBizData implements Serializable {

    /**
     * A fixed serial version id; Java serialization checks it when an instance is read back,
     * instead of one computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    private String bizOrg;
    private String appId;
    /**
     * The period window is held as plain text, not Date; nothing here parses it, checks its format
     * or checks that startDate comes before endDate.
     */
    private String startDate;
    private String endDate;
    private String finOrg;
    /**
     * type, appId, bizBookType and subAppId have only setters in this class; they are filled for
     * the receiving service and are not read back here.
     */
    private String type;
    private String bizBookType;
    private String periodName;
    private String subAppId;

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getFinOrg() {
        return finOrg;
    }

    public void setFinOrg(String finOrg) {
        this.finOrg = finOrg;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBizBookType(String bizBookType) {
        this.bizBookType = bizBookType;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }
}

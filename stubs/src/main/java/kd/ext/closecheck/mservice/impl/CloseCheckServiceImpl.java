/*
 * Stand-in for another application's close check, called as an fcc integration service through
 * the host's dispatch (cloud "ext", app "closecheck", service "CloseCheckService", method "check").
 * It answers from what it is given: the parameter "status" (a service parameter's default) decides
 * PASS ("S", also when absent), WARN ("W") or ERROR ("E"), and the message names the orgs and the
 * period window that the call carried.
 */
package kd.ext.closecheck.mservice.impl;

import java.util.Map;

import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.business.dto.FccServiceResult;

public class CloseCheckServiceImpl {

    public FccServiceResult check(Map<String, Object> params) {
        FccServiceBizData bizData = (FccServiceBizData) params.get("bizData");
        Object status = params.get("status");
        FccServiceResult result = new FccServiceResult();
        result.setStatus(status == null ? "S" : String.valueOf(status));
        result.setMessage(String.format("org %s/%s, period %s (%s ~ %s): %s", bizData.getFinOrg(), bizData.getBizOrg(),
                bizData.getPeriodName(), bizData.getStartDate(), bizData.getEndDate(), result.getStatus()));
        return result;
    }
}

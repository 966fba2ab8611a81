/*
 * Sums up the failed runs of a plan's program tasks from fcc_execute_task_log: per task entry and
 * task, how many runs ended in ERROR and the message of the latest one.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.mservice.api.FccGetExecLogService;

/**
 * 程序任务执行日志服务实现类
 */
public class FccGetExecLogServiceImpl implements FccGetExecLogService, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Map<String, String>> getExecErrorMsg(Long planId) {
        QFilter qFilter = new QFilter("checkoutplan", "=", planId);
        qFilter.and("taskstatus", "=", FccExecuteStatusEnum.ERROR.getType());
        Map<String, Map<String, String>> errorMsgMap = new HashMap<>(16);
        // Read in end-date order, so the message of the latest failed run is the one kept.
        try (DataSet ds = QueryServiceHelper.queryDataSet(FccGetExecLogServiceImpl.class.getName(), "fcc_execute_task_log",
                "checkflowdetail,checkouttask,taskmessage", qFilter.toArray(), "enddate asc", -1)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 分录ID_任务ID
                String key = row.getLong("checkflowdetail") + "_" + row.getLong("checkouttask");
                Map<String, String> errorMsg = errorMsgMap.computeIfAbsent(key, k -> new HashMap<>(2));
                int failCount = errorMsg.containsKey("failCount") ? Integer.parseInt(errorMsg.get("failCount")) : 0;
                errorMsg.put("failCount", String.valueOf(failCount + 1));
                errorMsg.put("taskMessage", row.getString("taskmessage"));
            }
        }
        return errorMsgMap;
    }
}

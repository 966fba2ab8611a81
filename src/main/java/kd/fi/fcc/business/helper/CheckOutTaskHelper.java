/*
 * Writes the run state of a checkout flow's task entry straight to its table,
 * t_fcc_checkflow_det_entry, as FccUpdateTaskStatusServiceImpl does.
 */
package kd.fi.fcc.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 结账任务帮助类
 */
public class CheckOutTaskHelper {

    /**
     * 回写结账流程分录的任务状态，以及给出的真实开始、结束时间
     */
    public static void writeTaskFlowStatus(Long entryId, String status, Date trueStartTime, Date trueEndTime) {
        writeTaskFlowStatus(entryId, status, trueStartTime, trueEndTime, null);
    }

    /**
     * 回写结账流程分录的任务状态，以及给出的真实开始、结束时间和执行人
     */
    public static void writeTaskFlowStatus(Long entryId, String status, Date trueStartTime, Date trueEndTime, Long executor) {
        StringBuilder sql = new StringBuilder("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?");
        List<Object> params = new ArrayList<>(5);
        params.add(status);
        // Only the values given are written; a null leaves the column as it is.
        if (trueStartTime != null) {
            sql.append(",ftruestarttime=?");
            params.add(trueStartTime);
        }
        if (trueEndTime != null) {
            sql.append(",ftrueendtime=?");
            params.add(trueEndTime);
        }
        if (executor != null) {
            sql.append(",fexecutorid=?");
            params.add(executor);
        }
        sql.append(" WHERE fentryid=?");
        params.add(entryId);
        DB.executeBatch(DBRoute.of("fi"), sql.toString(), Collections.singletonList(params.toArray()));
    }
}

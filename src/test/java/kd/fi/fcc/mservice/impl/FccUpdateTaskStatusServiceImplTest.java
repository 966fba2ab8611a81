/*
 * Tests FccUpdateTaskStatusService.updateStatus, which marks task entries done when given the
 * field "entryIds" with their ids in "values". The result reports success and failure counts, plus
 * a reason for each rejected id. The service writes the end time and the executor, and a task set
 * turns done once all its children are done.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FccUpdateTaskStatusServiceImplTest extends FccTestBase {

    private static Map<String, Object> mark(long userId, Long... entryIds) {
        // This helper only unwraps "data", so 400 results are checked by calling the service
        // directly.
        return data(call(userId, "FccUpdateTaskStatusService", "updateStatus", params("field", "entryIds", "values", ids(entryIds))));
    }

    @Test
    void marksEntriesDoneAndClosesTheirTaskSet() {
        assertEquals(ids(10010L), mark(ALICE, 10010L).get("successEntryIds"));
        // 10010 had started: only its end time and executor are written
        assertEquals("c 2026-11-03 09:00:00 1001", value("SELECT ftaskstatus || ' ' || ftruestarttime || ' ' || fexecutorid "
                + "FROM t_fcc_checkflow_det_entry WHERE fentryid = 10010"));
        // Task set 10009 stays "a" while its other child 10011 is not yet done.
        assertEquals("a", value("SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid = 10009"));

        Map<String, Object> data = mark(BOB, 10011L);
        assertEquals(1, data.get("successCount"));
        // 10011 had not started, so its start time must equal its end time, and the executor is
        // BOB, the caller.
        assertEquals("c TRUE 1002", value("SELECT ftaskstatus || ' ' || (ftruestarttime = ftrueendtime) || ' ' || fexecutorid "
                + "FROM t_fcc_checkflow_det_entry WHERE fentryid = 10011"));
        // both children of task set 10009 are done now
        assertEquals("c", value("SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid = 10009"));
        // The flow row 4001 must read 3 successes after these marks.
        assertEquals("3", value("SELECT fsuccessnum FROM t_fcc_checkout_flow_detail WHERE fid = 4001"));
    }

    @Test
    void eachRejectionHasItsReason() {
        // Eight ids go in one call and only 10010 passes. Each other id gets its own reason, and
        // the reasons are listed in input order.
        Map<String, Object> data = mark(ALICE, 99999L, 10041L, 10011L, 10001L, 10003L, 10022L, 10002L, 10010L);
        assertEquals(1, data.get("successCount"));
        assertEquals(7, data.get("failCount"));
        List<Map<String, Object>> fails = (List<Map<String, Object>>) data.get("failDetails");
        assertEquals("[[99999] 未找到对应的结算流程分录。, [10041] 结算流程未发布，不允许标注状态。, [10011] 前置任务未完成，不允许标记已完成。, "
                + "[10001] 任务集不允许标注状态。, [10003] 暂不支持通过当前接口标记程序任务的状态。, [10022] 当前用户不是该任务的计划执行人，不允许标注状态。, "
                + "[10002] 任务状态已为“已完成”，无需重复标注。]",
                fails.stream().map(f -> f.get("ids") + " " + f.get("message")).collect(Collectors.toList()).toString());
        // The field "ids" is rejected, and so is a request without "values".
        assertEquals(400, code(call(ALICE, "FccUpdateTaskStatusService", "updateStatus", params("field", "ids", "values", ids(10010L)))));
        assertEquals(400, code(call(ALICE, "FccUpdateTaskStatusService", "updateStatus", params("field", "entryIds"))));
    }
}

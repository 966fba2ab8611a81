/*
 * Runs batchSave of checkout flows against the database and checks the rows it writes: entries in
 * tree order with parent links, filled-in defaults, planned executors and predecessor documents.
 * It also covers per-row rejections collected in errorTasks while the org still saves, the failure
 * of a whole org when a row lacks planned executors, merging on a repeated save, and permission
 * and request checks answered with 403 and 400.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FccCheckoutFlowBatchSaveServiceImplTest extends FccTestBase {

    /**
     * Shows each entry of flow %d as "seq taskId parentTaskId". The left join on fpid gives 0 for
     * a top-level entry, so one string shows both the order and the tree.
     */
    private static final String ROWS = "SELECT e.fseq || ' ' || e.ftaskid || ' ' || COALESCE(p.ftaskid, 0) FROM t_fcc_checkflow_det_entry e "
            + "LEFT JOIN t_fcc_checkflow_det_entry p ON p.fentryid = e.fpid WHERE e.fid = %d ORDER BY e.fseq";

    /**
     * Each row defaults to book type 13001; putIfAbsent keeps an explicit value, including 0.
     */
    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = params(keysAndValues);
        row.putIfAbsent("bizbooktypeId", 13001);
        return row;
    }

    private static Map<String, Object> org(long orgId, Map<?, ?>... rows) {
        return params("orgId", orgId, "planId", 3001, "taskEntry", Arrays.asList(rows));
    }

    /**
     * Posts the orgs as the request's list, acting as the given user.
     */
    private static Map<String, Object> save(long userId, Map<?, ?>... orgs) {
        return call(userId, "FccCheckoutFlowBatchSaveService", "batchSave", params("list", Arrays.asList(orgs)));
    }

    @Test
    void buildsTheRowsOfAnUnconfirmedFlowAndItsPredecessors() {
        // 5002 names 5003 as its predecessor although 5003 comes later in the request, so a
        // predecessor may be listed after the row that names it.
        Map<String, Object> result = save(ALICE, org(2003L, row("taskId", 5001, "level", 1), row("taskId", 5010, "level", 1),
                row("taskId", 5002, "parentTaskId", 5001, "level", 2, "planexecutiontorId", ids(1001L), "preTasks",
                        Collections.singletonList(params("taskId", 5003))),
                row("taskId", 5003, "parentTaskId", 5010, "level", 2, "planexecutiontorId", ids(1002L, 1001L), "eorgId", 2003,
                        "starttime", "2026-11-01", "endtime", "2026-11-30 18:00:00")));
        assertEquals("success", result.get("message"));
        assertEquals(ids(2003L), ((Map<?, ?>) data(result)).get("successOrgIds"));
        // seq follows the tree, not the request order
        assertEquals("[1 5001 0, 2 5002 5001, 3 5010 0, 4 5003 5010]", column(String.format(ROWS, 4003)).toString());
        // Type FI, execution group 8001 and status a (not started) are not in the request; the
        // service fills them in. The end time keeps the time of day it was given.
        assertEquals("FI 8001 a 2003 2026-11-30 18:00:00", value("SELECT ftype || ' ' || fexecutiongroupid || ' ' || ftaskstatus || ' ' || feorgid || ' ' || "
                + "fendtime FROM t_fcc_checkflow_det_entry WHERE fid = 4003 AND ftaskid = 5003"));
        assertEquals("[1001, 1002]", column("SELECT x.fbasedataid FROM t_fcc_checkflow_det_entry_planexecutiontor x JOIN t_fcc_checkflow_det_entry e "
                + "ON e.fentryid = x.fentryid WHERE e.ftaskid = 5003 AND e.fid = 4003 ORDER BY 1").toString());
        // The flow has one predecessor document. It links row 5002 to the row of 5003 and carries
        // 5003's start time, a date-only value that is stored as midnight.
        assertEquals("5002 5003 5003 2026-11-01 00:00:00", value("SELECT r.ftaskid || ' ' || pe.ftasknumberid || ' ' || o.ftaskid || ' ' || pe.fstarttime "
                + "FROM t_fcc_checkout_pretasks p JOIN t_fcc_checkout_pretasks_entryentity pe ON pe.fid = p.fid "
                + "JOIN t_fcc_checkflow_det_entry r ON r.fentryid = p.ftaskrowid JOIN t_fcc_checkflow_det_entry o ON o.fentryid = pe.fothertaskid "
                + "WHERE p.fflowid = 4003"));
    }

    @Test
    void rejectedRowsGoToErrorTasks() {
        // The request holds 5002 twice with the same book type, 5003 under a parent that is never
        // sent, 5011 at the top level but not a task set, and 5004 and 5006 under rejected
        // parents.
        Map<String, Object> data = data(save(ALICE, org(2003L, row("taskId", 5001, "level", 1),
                row("taskId", 5002, "parentTaskId", 5001, "planexecutiontorId", ids(1001L)),
                row("taskId", 5002, "parentTaskId", 5001, "planexecutiontorId", ids(1002L)),
                row("taskId", 5003, "parentTaskId", 5010, "planexecutiontorId", ids(1001L)),
                // children of rejected rows, one listed before its parent
                row("taskId", 5004, "parentTaskId", 5011, "planexecutiontorId", ids(1001L)),
                row("taskId", 5011, "planexecutiontorId", ids(1001L)),
                row("taskId", 5006, "parentTaskId", 5002, "planexecutiontorId", ids(1001L)))));
        List<Map<String, Object>> errors = (List<Map<String, Object>>) data.get("errorTasks");
        // Both duplicates are rejected, not just the second. A child of a rejected parent fails as
        // if its parent were missing, whatever its position in the request.
        assertEquals("[5002 同一结账流程下任务与账簿类型不允许重复。, 5002 同一结账流程下任务与账簿类型不允许重复。, 5003 未找到父任务对应的分录。, "
                + "5004 未找到父任务对应的分录。, 5006 未找到父任务对应的分录。, 5011 顶级任务不是任务集。]",
                errors.stream().map(e -> e.get("taskId") + " " + e.get("reason")).sorted().collect(Collectors.toList()).toString());
        // Row rejections do not fail the org: 2003 still counts as saved, with only 5001 written.
        assertEquals(ids(2003L), data.get("successOrgIds"));
        assertEquals("[1 5001 0]", column(String.format(ROWS, 4003)).toString());
    }

    @Test
    void aTaskWithoutPlannedExecutorsFailsOnlyItsOrg() {
        // Org 2003's child 5002 has no planned executors, while org 2004 sends a valid row with
        // book type 0.
        Map<String, Object> result = save(ALICE, org(2003L, row("taskId", 5001, "level", 1), row("taskId", 5002, "parentTaskId", 5001)),
                org(2004L, row("taskId", 5002, "bizbooktypeId", 0, "planexecutiontorId", ids(1001L))));
        assertEquals("Partial success", result.get("message"));
        Map<String, Object> data = data(result);
        assertEquals(ids(2004L), data.get("successOrgIds"));
        assertTrue(((Map<?, ?>) data.get("failMsg")).get(2003L).toString().contains("计提折旧"));
        // The org fails as a whole: no row of its flow 4003 is written, not even the valid 5001.
        assertEquals("0", value("SELECT COUNT(*) FROM t_fcc_checkflow_det_entry WHERE fid = 4003"));
    }

    @Test
    void reSavingMergesIntoTheExistingRows() {
        // 5001 is not sent, yet both rows hang under it, so it must already exist in flow 4004.
        // 5003 lists 5002 as its predecessor before 5002 appears in the request.
        Map<String, Object> flow = org(2004L,
                row("taskId", 5003, "parentTaskId", 5001, "bizbooktypeId", 0, "level", 2, "planexecutiontorId", ids(1001L),
                        "preTasks", Collections.singletonList(params("taskId", 5002))),
                row("taskId", 5002, "parentTaskId", 5001, "bizbooktypeId", 0, "level", 2, "planexecutiontorId", ids(1002L)));
        assertEquals("success", save(ALICE, flow).get("message"));
        // saving again replaces the row's predecessor document instead of adding a second one
        assertEquals("success", save(ALICE, flow).get("message"));
        assertEquals("1", value("SELECT COUNT(*) FROM t_fcc_checkout_pretasks WHERE fflowid = 4004"));
        // After two saves, each task still has exactly one row, and seq runs 5001, 5002, 5003.
        assertEquals("[1 5001 0, 2 5002 5001, 3 5003 5001]", column(String.format(ROWS, 4004)).toString());
        // the existing row keeps its id, and its planned executors are replaced
        assertEquals("[10042 1002]", column("SELECT e.fentryid || ' ' || x.fbasedataid FROM t_fcc_checkflow_det_entry e "
                + "JOIN t_fcc_checkflow_det_entry_planexecutiontor x ON x.fentryid = e.fentryid WHERE e.ftaskid = 5002 AND e.fid = 4004").toString());
    }

    @Test
    void refusesWithoutPermissionListOrFlow() {
        // Bob may act for 2003 only; a mixed request saves the permitted org and reports the other
        // under noPermissionOrgIds.
        Map<String, Object> bob = data(save(BOB, org(2003L, row("taskId", 5001)), org(2004L, row("taskId", 5001))));
        assertEquals(ids(2003L), bob.get("successOrgIds"));
        assertEquals(ids(2004L), bob.get("noPermissionOrgIds"));
        // When no org in the request is permitted, the whole call answers 403; Carol has no
        // permitted org at all.
        assertEquals(403, code(save(BOB, org(2004L, row("taskId", 5001)))));
        assertEquals(403, code(save(CAROL, org(2003L, row("taskId", 5001)))));
        // A request with no list answers 400.
        assertEquals(400, code(call(ALICE, "FccCheckoutFlowBatchSaveService", "batchSave", params())));
        // 2001 has only a released flow
        assertEquals(400, code(save(ALICE, org(2001L, row("taskId", 5001)), org(2003L, row("taskId", 5001)))));
    }
}

/*
 * Runs the program-task service against the database and checks what it changes. It covers the
 * success, fail, warn and running counts of a run, the entry statuses and executor written back,
 * the flow's recounted header and model numbers, one execution log per finished run, service order
 * by prerequisite, a task held back by an unfinished predecessor, and the 400 answers.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FccExcuteProgramTasksServiceImplTest extends FccTestBase {

    @Test
    void runsThePendingProgramTasksOfTheUser() {
        Map<String, Object> data = data(call(ALICE, "FccExcuteProgramTasksService", "execute", params("date", "2026-11-01")));
        // P01 passes; P05 is asynchronous and stays running until a final log comes
        assertEquals("1 2 1 1", data.get("success") + " " + data.get("fail") + " " + data.get("warn") + " " + data.get("running"));
        assertEquals("[P01]", data.get("successTaskNumbers").toString());
        List<Map<String, Object>> unfinished = (List<Map<String, Object>>) data.get("unfinishedTasks");
        // Unfinished tasks are reported with their entry status: e for the warned P02, and d for
        // the failed P03 and P04.
        assertEquals("[P02 e, P03 d, P04 d]", unfinished.stream().map(t -> t.get("number") + " " + t.get("status")).sorted()
                .collect(Collectors.toList()).toString());
        // A warned run's log names the org and period window it ran with, ending in the service
        // status W.
        assertTrue(unfinished.stream().anyMatch(t -> "org E01/E01, period 2026-11 (2026-11-01 ~ 2026-11-30): W".equals(t.get("log"))));
        // A task whose service is disabled fails, and its log says so.
        assertTrue(unfinished.stream().anyMatch(t -> String.valueOf(t.get("log")).contains("停用服务")));

        // an asynchronous run stays "doing" in the flow; task set 10001 closes as 10002 and 10003 are done
        assertEquals("[10001 c, 10003 c, 10004 a, 10005 e, 10006 d, 10007 d, 10008 b]", column(
                "SELECT fentryid || ' ' || ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN (10001, 10003, 10004, 10005, 10006, 10007, 10008) ORDER BY fentryid").toString());
        // The run writes the executor onto the entry it completed.
        assertEquals("1001", value("SELECT fexecutorid FROM t_fcc_checkflow_det_entry WHERE fentryid = 10003"));
        // Header counts leave out task set entries, so closing set 10001 does not add to the done
        // count. Model row 4101 holding the same three numbers means every counted task shares its
        // business system.
        assertEquals("2 2 1", value("SELECT fsuccessnum || ' ' || ffailednum || ' ' || fwarnnum FROM t_fcc_checkout_flow_detail WHERE fid = 4001"));
        assertEquals("2 2 1", value("SELECT fbizsuccessnum || ' ' || fbizfailednum || ' ' || fbizwarnnum FROM t_fcc_checkout_flow_detail_modelentry WHERE fentryid = 4101"));
        // one log per finished run (10006 had three before); a warned run is logged as an error, as is a failed one
        assertEquals("[10003 S, 10005 E, 10006 E, 10006 E, 10006 E, 10006 S, 10007 E]", column(
                "SELECT fcheckflowdetail || ' ' || ftaskstatus FROM t_fcc_execute_task_log ORDER BY fcheckflowdetail, ftaskstatus").toString());
    }

    @Test
    void servicesRunInPrerequisiteOrder() {
        // Calls executeV1 with a null date and check type M for org 2001 and plan 3001, limited to
        // entry 10003.
        Map<String, Object> data = data(call(ALICE, "FccExcuteProgramTasksService", "executeV1", 2001L, 3001L, null, "M", ids(10003L)));
        assertEquals(1, data.get("success"));
        // P01 lists SVC2 first, but SVC2 needs SVC1; the period window comes from the plan's month
        assertEquals("[9001 c, 9002 c]", column("SELECT e.fserviceid || ' ' || e.fservicestatus FROM t_fcc_execute_task_log_entryentity e "
                + "JOIN t_fcc_execute_task_log l ON l.fid = e.fid WHERE l.fcheckflowdetail = 10003 ORDER BY e.fentryid").toString());
        // The log row records the plan, the entry's task 5004 and its book type.
        assertEquals("3001 5004 13001", value("SELECT fcheckoutplanid || ' ' || fcheckouttaskid || ' ' || fbizbooktypeid FROM t_fcc_execute_task_log WHERE fcheckflowdetail = 10003"));
    }

    @Test
    void anUnfinishedPredecessorOfTheUserHoldsATaskBack() {
        // Puts the predecessor 10002 back to not started, so 10003 must wait.
        execute("UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = 'a' WHERE fentryid = 10002");
        Map<String, Object> data = data(call(ALICE, "FccExcuteProgramTasksService", "execute", params("date", "2026-11-01")));
        // Nothing succeeds, and 10003 is left not started rather than failed.
        assertEquals("[] 1", data.get("successTaskNumbers") + " " + data.get("running"));
        assertEquals("a", value("SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid = 10003"));
    }

    @Test
    void refusesWithoutUserPlanOrTasks() {
        // User 0, a date with no plan, a user without tasks, and plan 3001 after its status is set
        // to D each answer 400.
        assertEquals(400, code(call(0L, "FccExcuteProgramTasksService", "execute", params("date", "2026-11-01"))));
        assertEquals(400, code(call(ALICE, "FccExcuteProgramTasksService", "execute", params("date", "2025-01-01"))));
        assertEquals(400, code(call(CAROL, "FccExcuteProgramTasksService", "execute", params("date", "2026-11-01"))));
        execute("UPDATE t_fcc_checkout_plan SET fplanstatus = 'D' WHERE fid = 3001");
        assertEquals(400, code(call(ALICE, "FccExcuteProgramTasksService", "execute", params("date", "2026-11-01"))));
    }
}

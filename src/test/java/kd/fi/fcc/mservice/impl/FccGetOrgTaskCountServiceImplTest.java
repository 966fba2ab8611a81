/*
 * Tests the per-org task counts from FccGetOrgTaskCountService.getData. For each published leaf
 * org below the given orgs, the plan is found from the date, and each org gets its counts and a
 * status letter. Unless detail is false, each org also gets its task rows, which carry executor,
 * dates, predecessors, follower counts and failures. Results over the limit are handed out in
 * pages of whole orgs through the "fcc" cache region. Orgs the user has no permission for are left
 * out.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;

class FccGetOrgTaskCountServiceImplTest extends FccTestBase {

    @Test
    void countsTheTasksOfEachPublishedLeafOrg() {
        // a time of day on the 1st still finds the month's plan
        Map<String, Object> result = call(ALICE, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L), "date", "2026-11-01 09:30:00"));
        List<Map<String, Object>> orgs = data(result);
        // Only 2001 and 2002 are listed, because 2003 has no released flow.
        assertEquals(2, orgs.size());
        Map<String, Object> east = orgs.get(0);
        assertEquals(2001L, east.get("orgId"));
        // eight tasks besides the three task sets: one done, one doing, six not started
        assertEquals("8 1 1 6 C", east.get("sum") + " " + east.get("finishCnt") + " " + east.get("runningCnt") + " "
                + east.get("readyCnt") + " " + east.get("status"));
        Map<String, Map<String, Object>> tasks = ((List<Map<String, Object>>) east.get("tasks")).stream()
                .collect(Collectors.toMap(t -> String.valueOf(t.get("entryId")), t -> t));
        // The task rows include the three task sets, so there are 11 rows against a sum of 8.
        assertEquals(11, tasks.size());
        assertEquals("任务集", tasks.get("10001").get("taskType"));
        Map<String, Object> depreciation = tasks.get("10002");
        assertEquals("Alice", depreciation.get("planExecutiontor"));
        // Dates come back as "yyyy-MM-dd HH:mm:ss" text.
        assertEquals("2026-11-02 13:30:00", depreciation.get("trueEndTime"));
        assertEquals(1, depreciation.get("followTaskCnt"));
        assertEquals("/attachment/fcc/2026/11/dep.xlsx", depreciation.get("attachmentUrl"));
        assertEquals("T01", ((List<Map<String, Object>>) tasks.get("10003").get("preTasks")).get(0).get("number"));
        assertEquals("折旧差异", tasks.get("10006").get("errorInfo"));
        // Here failCount is an Integer, while getExecErrorMsg gives it as text.
        assertEquals(2, tasks.get("10006").get("failCount"));

        // 10023 is still running after its planned end
        Map<String, Object> west = orgs.get(1);
        assertEquals("2 1 E", west.get("sum") + " " + west.get("delayCnt") + " " + west.get("status"));
        // Without a limit both orgs come in one page, and hasmore is false.
        assertEquals(false, ((Map<?, ?>) result.get("pagination")).get("hasmore"));
    }

    @Test
    void aLargeResultIsServedInOrgPagesThroughTheCache() {
        Map<String, Object> first = call(ALICE, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L), "date", "2026-11-01", "limit", 5));
        List<Map<String, Object>> page = data(first);
        // org 2001 alone holds more than 5 tasks, and a page is never empty
        assertEquals(1, page.size());
        Map<?, ?> pagination = (Map<?, ?>) first.get("pagination");
        // endIndex 1 is the offset the next request passes, and orgCount 2 is the number of orgs
        // in the whole result.
        assertEquals("true 1 2", pagination.get("hasmore") + " " + pagination.get("endIndex") + " " + pagination.get("orgCount"));
        // another request of the same user is not served from that cache: without task rows both orgs fit
        assertEquals(2, ((List<?>) data(call(ALICE, "FccGetOrgTaskCountService", "getData",
                params("orgIds", ids(2000L), "date", "2026-11-01", "limit", 5, "detail", false)))).size());

        // The rename comes after the first page was cached, so the second page must still show the
        // old name, which proves it was served from the cache.
        execute("UPDATE t_bos_org SET fname = '西部' WHERE fid = 2002");
        Map<String, Object> second = call(ALICE, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L), "date", "2026-11-01", "limit", 5, "offset", 1));
        page = data(second);
        assertEquals("华西公司", page.get(0).get("orgName"));
        assertEquals(false, ((Map<?, ?>) second.get("pagination")).get("hasmore"));
        // Serving the last page removes the cache entry; its key holds the org list, the user 1001
        // and the month 202611.
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc").get("fcc_taskCount_[2000]_M_true_false_1001_202611"));
        // an offset past the end of the list, rebuilt now that the cache is gone, gives an empty last page
        assertEquals(0, ((List<?>) data(call(ALICE, "FccGetOrgTaskCountService", "getData",
                params("orgIds", ids(2000L), "date", "2026-11-01", "limit", 5, "offset", 5)))).size());
    }

    @Test
    void theDayCycleJudgesDelayByTheEndOfTheDay() {
        // Type "D" selects the plan of the single day 2026-11-15.
        List<Map<String, Object>> orgs = data(call(ALICE, "FccGetOrgTaskCountService", "getData",
                params("orgIds", ids(2001L), "date", "2026-11-15", "type", "D")));
        Map<String, Object> delays = ((List<Map<String, Object>>) orgs.get(0).get("tasks")).stream()
                .collect(Collectors.toMap(t -> String.valueOf(t.get("entryId")), t -> t.get("isDelay")));
        // both end on 2026-11-15 at 18:00: 10062 was done at 17:00, 10063 is still running
        assertEquals("{10061=false, 10062=false, 10063=true}", new java.util.TreeMap<>(delays).toString());
    }

    @Test
    void onlyPermittedOrgsAreCounted() {
        // BOB is permitted only on 2002 here. CAROL is permitted on none, which gives 403 rather
        // than an empty list.
        List<Map<String, Object>> orgs = data(call(BOB, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L), "date", "2026-11-01")));
        assertEquals(1, orgs.size());
        assertEquals(2002L, orgs.get(0).get("orgId"));
        assertEquals(403, code(call(CAROL, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L)))));
        assertEquals(400, code(call(ALICE, "FccGetOrgTaskCountService", "getData", params())));
        // Unlike getOrgTreeMap, a date with no plan gives 400 here instead of an exception.
        assertEquals(400, code(call(ALICE, "FccGetOrgTaskCountService", "getData", params("orgIds", ids(2000L), "date", "2025-01-01"))));
    }

    @Test
    void orgStatusFollowsProgressAndPlannedEnd() {
        // calcOrgStatus takes three counts, a planned end and a second date. The cases trace as
        // follows: all counts zero, or the first and third equal with the second zero, give A. The
        // first equal to the second gives B before the planned end and D after it. Partial
        // progress gives C before the planned end and E after it.
        FccGetOrgTaskCountServiceImpl service = new FccGetOrgTaskCountServiceImpl();
        // Date(0) lies far in the past and the calendar one year ahead, so both sides of now hold
        // whenever the test runs.
        Date past = new Date(0L);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 1);
        assertEquals("A", service.calcOrgStatus(0, 0, 0, null, null));
        assertEquals("A", service.calcOrgStatus(3, 0, 3, future.getTime(), null));
        assertEquals("B", service.calcOrgStatus(3, 3, 0, future.getTime(), new Date()));
        assertEquals("C", service.calcOrgStatus(3, 1, 1, future.getTime(), null));
        assertEquals("D", service.calcOrgStatus(3, 3, 0, past, new Date()));
        assertEquals("E", service.calcOrgStatus(3, 1, 0, past, null));
    }
}

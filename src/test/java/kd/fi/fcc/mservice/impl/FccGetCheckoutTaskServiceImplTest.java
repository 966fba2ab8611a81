/*
 * Checks the two lookups FccGetCheckoutTaskService gives for plan 3001 when called as ALICE:
 * follower counts keyed by entry id, and predecessor rows (id, number, name) keyed by entry id.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class FccGetCheckoutTaskServiceImplTest extends FccTestBase {

    @Test
    void countsFollowersAndListsPredecessorsOfReleasedFlows() {
        Map<Long, Integer> followers = call(ALICE, "FccGetCheckoutTaskService", "getFollowTaskCntMap", 3001L);
        // Copying into a TreeMap sorts the keys, so the expected text does not depend on map
        // order.
        assertEquals("{10002=1, 10010=1}", new TreeMap<>(followers).toString());

        Map<Long, List<Map<String, Object>>> predecessors = call(ALICE, "FccGetCheckoutTaskService", "getPreTaskInfoMap", 3001L);
        assertEquals(2, predecessors.size());
        Map<String, Object> pre = predecessors.get(10011L).get(0);
        assertEquals(5003L, pre.get("id"));
        assertEquals("T02", pre.get("number"));
        assertEquals("结转损益", pre.get("name"));

        // Once flow 4001's status is set to '1', the follower counts must be empty.
        execute("UPDATE t_fcc_checkout_flow_detail SET fflowstatus = '1' WHERE fid = 4001");
        assertTrue(((Map<?, ?>) call(ALICE, "FccGetCheckoutTaskService", "getFollowTaskCntMap", 3001L)).isEmpty());
    }
}

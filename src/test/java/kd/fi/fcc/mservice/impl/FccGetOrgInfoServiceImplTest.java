/*
 * Tests FccGetOrgInfoService through the dispatcher as ALICE: the org tree of a plan and its leaf
 * ids, the keyword search, and the view tree of enabled leaves below given orgs. Missing or bad
 * parameters come back as a result map with code 400. A date that has no plan instead throws
 * KDBizException.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class FccGetOrgInfoServiceImplTest extends FccTestBase {

    @Test
    void treeOfAPlanKeepsOnlyPublishedLeavesAndGivesItsLeaves() {
        // The params form takes orgId as an Integer and a date text, and the plan is found from
        // that date.
        Map<String, Object> tree = call(ALICE, "FccGetOrgInfoService", "getOrgTreeMap", params("orgId", 2000, "date", "2026-11-01"));
        assertEquals(2000L, tree.get("id"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) tree.get("children");
        // 2003 has no released flow and is pruned; the inner org 2004 keeps its two leaves
        assertEquals(1, children.size());
        assertEquals(2004L, children.get(0).get("id"));
        List<Long> leaves = call(ALICE, "FccGetOrgInfoService", "getLeafOrgIdsFromMap", tree);
        assertEquals(ids(2001L, 2002L), leaves);

        // The three-argument form with false keeps orgs without a released flow, so 2003 is among
        // the leaves again. The leaves are sorted because their order is not asserted.
        Map<String, Object> whole = call(ALICE, "FccGetOrgInfoService", "getOrgTreeMap", 2000L, 3001L, false);
        assertEquals(ids(2001L, 2002L, 2003L), new FccGetOrgInfoServiceImpl().getLeafOrgIdsFromMap(whole).stream()
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void treeOfAnOrgOutsideThePlanOrWithoutAPlan() {
        // An org outside plan 3001 gives null, and getLeafOrgIdsFromMap must accept that null and
        // return an empty list.
        Map<String, Object> outside = call(ALICE, "FccGetOrgInfoService", "getOrgTreeMap", 2005L, 3001L);
        assertNull(outside);
        assertEquals(0, new FccGetOrgInfoServiceImpl().getLeafOrgIdsFromMap(outside).size());
        assertThrows(KDBizException.class, () -> call(ALICE, "FccGetOrgInfoService", "getOrgTreeMap",
                params("orgId", 2000, "date", "2025-01-01")));
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getOrgTreeMap", params())));
    }

    @Test
    void searchIsExactBeforeFuzzy() {
        // "华东" is the name of 2004 exactly, and part of the names of 2001 and the disabled 2005
        assertEquals("[2004]", found("华东"));
        assertEquals("[2001, 2004]", found("东"));
        assertEquals("[2000]", found("*"));
        // Several keywords may be given, and one that matches nothing does not empty the result.
        assertEquals("[2002]", found("W01", "nothing"));
        // For getData only the field "keywords" is accepted; "name" gives 400.
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getData", params("field", "name", "keywords", Arrays.asList("G")))));
    }

    private String found(String... keywords) {
        List<Map<String, Object>> orgs = data(call(ALICE, "FccGetOrgInfoService", "getData",
                params("field", "keywords", "keywords", Arrays.asList(keywords))));
        // The ids are sorted and printed as one string, so a single comparison checks the whole
        // set.
        return orgs.stream().map(o -> o.get("id")).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    void viewTreeGivesTheEnabledLeavesBelowTheOrgs() {
        Map<String, Object> view = data(call(ALICE, "FccGetOrgInfoService", "getOrgViewTree", params("orgIds", ids(2004L, 2003L))));
        assertEquals(11001L, view.get("viewId"));
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) view.get("orgs");
        // 2005 is a leaf below 2004 but disabled
        assertEquals("[2001, 2002, 2003]", orgs.stream().map(o -> o.get("orgId")).sorted().collect(Collectors.toList()).toString());
        // An org list whose only leaf is disabled gives 400, not an empty list.
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getOrgViewTreeByOrgIds", ids(2005L))));
    }

    @Test
    void viewTreeNeedsExactlyOneEnabledView() {
        // These updates touch every view row: all enabled and all disabled must both give 400,
        // because exactly one enabled view is needed.
        execute("UPDATE t_fcc_checkout_view SET fenable = '1'");
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getOrgViewTreeByOrgIds", ids(2001L))));
        execute("UPDATE t_fcc_checkout_view SET fenable = '0'");
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getOrgViewTreeByOrgIds", ids(2001L))));
        assertEquals(400, code(call(ALICE, "FccGetOrgInfoService", "getOrgViewTree", params())));
    }
}

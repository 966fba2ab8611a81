/*
 * Checks the executor service's getData. It lists the users of an executor group per accounting
 * org with their main-duty flag, covers every org when orgIds is absent, and answers 400 when no
 * group is given.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FccCheckoutExecutorServiceImplTest extends FccTestBase {

    @Test
    void listsTheUsersOfAGroupPerOrg() {
        Map<String, Object> result = call(ALICE, "FccCheckoutExecutorService", "getData",
                params("executeGroupId", 8001, "orgIds", ids(2001L)));
        List<Map<String, Object>> users = data(result);
        assertEquals("[2001/alice/Alice/true, 2001/bob/Bob/false]", users.stream()
                .map(u -> u.get("accountOrgId") + "/" + u.get("userNumber") + "/" + u.get("userName") + "/" + u.get("isMainDuty"))
                .sorted().collect(Collectors.toList()).toString());

        // An executeGroupId sent as a string still matches group 8001; without orgIds, all three
        // memberships come back.
        List<Map<String, Object>> all = data(call(ALICE, "FccCheckoutExecutorService", "getData", params("executeGroupId", "8001")));
        assertEquals(3, all.size());
        assertEquals(400, code(call(ALICE, "FccCheckoutExecutorService", "getData", params())));
    }
}

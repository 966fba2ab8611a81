/*
 * Calls FccGetExecLogServiceImpl directly, without signing in. It expects one failure for plan
 * 3001, keyed by two ids joined by "_", with its fail count as text and the latest message.
 */
package kd.fi.fcc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FccGetExecLogServiceImplTest extends FccTestBase {

    @Test
    void countsFailedRunsAndKeepsTheLatestMessage() {
        Map<String, Map<String, String>> errors = new FccGetExecLogServiceImpl().getExecErrorMsg(3001L);
        assertEquals(1, errors.size());
        assertEquals("2", errors.get("10006_5006").get("failCount"));
        assertEquals("折旧差异", errors.get("10006_5006").get("taskMessage"));
    }
}

/*
 * Shared base for the service tests. It holds fixed user ids, reloads the database before each
 * test, and offers helpers that call a service as a user, build parameter maps, unpack result maps
 * and run raw SQL on the "fi" route.
 */
package kd.fi.fcc.mservice.impl;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Database;
import kd.bos.stub.ServiceDispatcher;
import kd.bos.stub.Session;

/**
 * Each test starts on an empty database filled by fcc-test.sql and calls the services as the host
 * does: the user signed in, then the service dispatched by cloud, app, service and method.
 */
abstract class FccTestBase {

    /**
     * These are the fixture's user ids; 1001 also appears as the executor written by the status
     * update and in the task count cache key.
     */
    static final long ALICE = 1001L;
    static final long BOB = 1002L;
    static final long CAROL = 1003L;

    @BeforeEach
    void loadData() {
        // Resetting before the script runs keeps rows changed by one test's UPDATE statements out
        // of the next test.
        Database.reset();
        Database.runScript(new InputStreamReader(FccTestBase.class.getResourceAsStream("/fcc-test.sql"), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    static <T> T call(long userId, String service, String method, Object... args) {
        Session.signIn(userId);
        try {
            return (T) ServiceDispatcher.invoke("fi", "fcc", service, method, args);
        } finally {
            // Signing in as 0 inside finally ends the session even when the call throws, as it
            // does under assertThrows.
            Session.signIn(0L);
        }
    }

    static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        // Keys and values alternate. An odd count runs past the end of the array, a non-String key
        // fails the cast, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    static <T> T data(Map<String, Object> result) {
        return (T) result.get("data");
    }

    static Object code(Map<String, Object> result) {
        return result.get("code");
    }

    static List<Long> ids(Long... ids) {
        // Arrays.asList alone gives a fixed-size list; this copy is resizable.
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** The first column of each row, as text. */
    static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fi"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                values.add(row.getString(0));
            }
        }
        return values;
    }

    static String value(String sql) {
        List<String> values = column(sql);
        // Gives null, not an exception, when the query returns no row.
        return values.isEmpty() ? null : values.get(0);
    }

    static void execute(String sql) {
        // A single empty parameter array runs the statement once with no bind values.
        DB.executeBatch(DBRoute.of("fi"), sql, Collections.singletonList(new Object[0]));
    }
}

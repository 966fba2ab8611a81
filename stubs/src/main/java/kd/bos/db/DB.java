/*
 * Stand-in for the host platform (kd.bos), not the platform itself: SQL on the stand-in's H2
 * database. Ids come from one sequence for all tables.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Database;

public class DB {

    public static long[] genLongIds(String table, int count) {
        List<Object[]> rows = Database.rows("SELECT NEXT VALUE FOR kd_id_seq FROM SYSTEM_RANGE(1, ?)",
                Collections.singletonList(count), null);
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Number) rows.get(i)[0]).longValue();
        }
        return ids;
    }

    /**
     * The route is ignored here and in executeBatch; the platform runs the SQL on the database the
     * route picks.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Database.rows(sql, new ArrayList<>(), names);
        return new DataSet(names, rows);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Database.run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, Database.toSql(row[i]));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }
}

/*
 * Stand-in for the host platform (kd.bos), not the platform itself: SQL on the stand-in's H2
 * database. Ids come from one sequence for all tables.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Database;

public class DB {

    public static long[] genLongIds(String table, int count) {
        return Database.run(c -> {
            long[] ids = new long[count];
            try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR kd_id_seq FROM SYSTEM_RANGE(1, ?)")) {
                ps.setInt(1, count);
                try (ResultSet rs = ps.executeQuery()) {
                    for (int i = 0; rs.next(); i++) {
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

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

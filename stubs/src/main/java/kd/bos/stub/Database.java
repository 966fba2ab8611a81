/*
 * Stand-in for the host platform (kd.bos), not the platform itself: its one database, an H2
 * database in memory. The tables of every entity in the metadata are created at start; a
 * transaction belongs to the thread that began it.
 */
package kd.bos.stub;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.exception.KDBizException;

public final class Database {

    private static final String URL = "jdbc:h2:mem:fcc;DB_CLOSE_DELAY=-1";
    private static final Map<String, String> SQL_TYPES = new HashMap<>();
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();
    private static volatile boolean started;

    static {
        SQL_TYPES.put("text", "VARCHAR");
        SQL_TYPES.put("locale", "VARCHAR");
        SQL_TYPES.put("int", "INT DEFAULT 0");
        SQL_TYPES.put("long", "BIGINT DEFAULT 0");
        SQL_TYPES.put("ref", "BIGINT DEFAULT 0");
        SQL_TYPES.put("bool", "CHAR(1) DEFAULT '0'");
        SQL_TYPES.put("date", "TIMESTAMP");
    }

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private Database() {
    }

    /** Creates the tables of every declared entity, once. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            for (DynamicObjectType type : Metadata.entities()) {
                createTables(s, type);
            }
            s.execute("CREATE SEQUENCE kd_id_seq START WITH 100000000");
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        started = true;
    }

    /** Drops all data and starts again on an empty database. */
    public static synchronized void reset() {
        run(c -> {
            try (Statement s = c.createStatement()) {
                return s.execute("DROP ALL OBJECTS");
            }
        });
        started = false;
        start();
    }

    public static void runScript(Reader script) {
        run(c -> RunScript.execute(c, script));
    }

    private static void createTables(Statement s, DynamicObjectType type) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getTable()).append(" (")
                .append(type.getPkColumn()).append(" BIGINT PRIMARY KEY");
        if (type.getParentColumn() != null) {
            sql.append(", ").append(type.getParentColumn()).append(" BIGINT DEFAULT 0 NOT NULL");
        }
        for (Property p : type.getProperties()) {
            if (p.isCollection()) {
                createTables(s, p.items);
            } else if (SQL_TYPES.containsKey(p.kind)) {
                sql.append(", ").append(p.column).append(' ').append(SQL_TYPES.get(p.kind));
            } else {
                throw new KDBizException("unknown type " + p.kind + " of " + type.getName() + "." + p.name);
            }
        }
        s.execute(sql.append(")").toString());
    }

    /** Runs the work on this thread's transaction, or on a connection of its own. */
    public static <T> T run(Work<T> work) {
        try {
            Connection current = CURRENT.get();
            if (current != null) {
                return work.run(current);
            }
            if (!started) {
                start();
            }
            try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Begins a transaction unless this thread is in one; true when this call began it. */
    public static boolean begin() {
        if (CURRENT.get() != null) {
            return false;
        }
        start();
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(false);
            CURRENT.set(c);
            return true;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static void end(boolean owner, boolean commit) {
        if (!owner) {
            return;
        }
        Connection c = CURRENT.get();
        CURRENT.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
            c.close();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Runs the work in a transaction that is rolled back when the work fails. */
    public static <T> T inTransaction(Work<T> work) {
        boolean owner = begin();
        boolean done = false;
        try {
            T result = run(work);
            done = true;
            return result;
        } finally {
            end(owner, done);
        }
    }

    /** The rows of the query; its column labels are added to names unless names is null. */
    public static List<Object[]> rows(String sql, List<Object> params, List<String> names) {
        List<Object[]> rows = new ArrayList<>();
        run(c -> {
            query(c, sql, params, names, rows);
            return null;
        });
        return rows;
    }

    /** Adds the rows of the query to rows, and its column labels to names unless names is null. */
    public static void query(Connection c, String sql, List<Object> params, List<String> names, List<Object[]> rows)
            throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; names != null && i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
                }
                rows.add(row);
            }
        }
    }

    public static int update(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toSql(params.get(i)));
        }
        return ps;
    }

    public static Object toSql(Object value) {
        return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
    }
}

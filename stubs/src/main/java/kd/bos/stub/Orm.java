/*
 * Stand-in for the host platform (kd.bos), not the platform itself: turns the platform's queries,
 * loads and saves into SQL on the stand-in's database, following the entity metadata.
 *
 * A query gives flat rows, one per element of the deepest collection in its select list. A filter
 * on a collection that the select list does not name keeps a row when some element matches. A
 * load gives whole objects: every value, every collection, references loaded when first read. A
 * save writes an object and all its rows again, in one transaction.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    /** The rows of a select list ("path alias,path,..."); names receives each field's alias or path. */
    public static List<Object[]> select(String entity, String fields, QFilter[] filters, String orderBy, int top,
            List<String> names) {
        DynamicObjectType type = Metadata.type(entity);
        Sql q = new Sql();
        List<String> columns = new ArrayList<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            names.add(parts[parts.length - 1]);
            columns.add(q.column(type, parts[0]));
        }
        String where = q.where(type, filters);
        StringBuilder order = new StringBuilder(" ORDER BY ");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                int index = -1;
                for (int i = 0; i < names.size() && index < 0; i++) {
                    index = names.get(i).equalsIgnoreCase(parts[0]) ? i : -1;
                }
                order.append(index >= 0 ? columns.get(index) : q.column(type, parts[0]))
                        .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC, " : ", ");
            }
        }
        order.append(String.join(", ", q.keys));
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + q.from + where + order
                + (top >= 0 ? " LIMIT " + top : "");
        return Database.rows(sql, q.params, null);
    }

    /** The ids of the objects that the filters keep, in id order. */
    public static List<Object> ids(DynamicObjectType type, QFilter[] filters) {
        Sql q = new Sql();
        String where = q.where(type, filters);
        String sql = "SELECT t0." + type.getPkColumn() + " FROM " + q.from + where + " ORDER BY t0." + type.getPkColumn();
        List<Object> ids = new ArrayList<>();
        for (Object[] row : Database.rows(sql, q.params, null)) {
            ids.add(row[0]);
        }
        return ids;
    }

    /** Whole objects by id, in the order of the ids; missing ones are left out. */
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> ids) {
        List<DynamicObject> objects = new ArrayList<>(ids.size());
        if (ids.isEmpty()) {
            return objects;
        }
        Map<Long, DynamicObject> byId = Database.run(c -> read(c, type, type.getPkColumn(), ids, null, null));
        for (Object id : ids) {
            DynamicObject object = byId.get(DynamicObject.toLong(id));
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    public static DynamicObject loadById(String entity, long id) {
        List<DynamicObject> objects = load(Metadata.type(entity), Collections.singletonList(id));
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** Reads the rows whose column is one of keys, adds them to their parents, then reads their rows. */
    private static Map<Long, DynamicObject> read(Connection c, DynamicObjectType type, String column, Collection<?> keys,
            Map<Long, DynamicObject> parents, String collection) throws SQLException {
        List<Property> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(type.getPkColumn()).append(", ")
                .append(parents == null ? "0" : type.getParentColumn());
        for (Property p : type.getProperties()) {
            if (!p.isCollection()) {
                values.add(p);
                sql.append(", ").append(p.column);
            }
        }
        List<Object> params = new ArrayList<>(keys);
        StringJoiner marks = new StringJoiner(", ", " IN (", ")");
        keys.forEach(k -> marks.add("?"));
        Property seq = type.getProperty("seq");
        sql.append(" FROM ").append(type.getTable()).append(" WHERE ").append(column).append(marks)
                .append(" ORDER BY ").append(seq != null ? seq.column + ", " : "").append(type.getPkColumn());
        List<Object[]> rows = new ArrayList<>();
        Database.query(c, sql.toString(), params, null, rows);
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (Object[] row : rows) {
            DynamicObject object = new DynamicObject(type);
            object.set("id", row[0]);
            for (int i = 0; i < values.size(); i++) {
                object.set(values.get(i).name, row[i + 2]);
            }
            byId.put(DynamicObject.toLong(row[0]), object);
            if (parents != null) {
                parents.get(DynamicObject.toLong(row[1])).getDynamicObjectCollection(collection).add(object);
            }
        }
        for (Property p : type.getProperties()) {
            if (p.isCollection() && !byId.isEmpty()) {
                read(c, p.items, p.items.getParentColumn(), byId.keySet(), byId, p.name);
            }
        }
        return byId;
    }

    /** Writes the object and all its rows again; new objects and rows get ids first. */
    public static void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        Database.inTransaction(c -> {
            delete(c, type, type.getPkColumn() + " = ?", object.getPkValue());
            insert(c, type, object, null);
            return null;
        });
    }

    /** Deletes the objects that the filters keep, with all their rows, in one transaction. */
    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType type = Metadata.type(entity);
        List<Object> ids = ids(type, filters);
        Database.inTransaction(c -> {
            for (Object id : ids) {
                delete(c, type, type.getPkColumn() + " = ?", id);
            }
            return null;
        });
        return ids.size();
    }

    private static void delete(Connection c, DynamicObjectType type, String where, Object key) throws SQLException {
        for (Property p : type.getProperties()) {
            if (p.isCollection()) {
                delete(c, p.items, p.items.getParentColumn() + " IN (SELECT " + type.getPkColumn() + " FROM "
                        + type.getTable() + " WHERE " + where + ")", key);
            }
        }
        Database.update(c, "DELETE FROM " + type.getTable() + " WHERE " + where, Collections.singletonList(key));
    }

    private static void insert(Connection c, DynamicObjectType type, DynamicObject object, Object parentId)
            throws SQLException {
        if (DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.set("id", DB.genLongIds(type.getTable(), 1)[0]);
        }
        StringJoiner columns = new StringJoiner(", ").add(type.getPkColumn());
        List<Object> values = new ArrayList<>(Collections.singletonList(object.getPkValue()));
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        for (Property p : type.getProperties()) {
            if (!p.isCollection()) {
                columns.add(p.column);
                values.add(toColumn(p, object.getRaw(p)));
            }
        }
        StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
        values.forEach(v -> marks.add("?"));
        Database.update(c, "INSERT INTO " + type.getTable() + " (" + columns + ")" + marks, values);
        for (Property p : type.getProperties()) {
            if (p.isCollection()) {
                for (DynamicObject row : object.getDynamicObjectCollection(p.name)) {
                    insert(c, p.items, row, object.getPkValue());
                }
            }
        }
    }

    private static Object toColumn(Property p, Object value) {
        switch (p.kind) {
            case "int":
            case "long":
            case "ref":
                return value instanceof Number ? value : DynamicObject.toLong(value);
            case "bool":
                return DynamicObject.toBoolean(value) ? "1" : "0";
            case "text":
            case "locale":
                return value == null || value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    /** One SQL statement in the making: its joins, keyed by property path, and its parameters. */
    private static final class Sql {
        final StringBuilder from = new StringBuilder();
        final Map<String, String> joins = new LinkedHashMap<>();
        /** the key of the root and of each joined collection, for a stable row order */
        final List<String> keys = new ArrayList<>();
        final List<Object> params;
        final int[] aliases;

        Sql() {
            this(new ArrayList<>(), new int[1]);
        }

        Sql(List<Object> params, int[] aliases) {
            this.params = params;
            this.aliases = aliases;
        }

        String table(DynamicObjectType type) {
            String alias = "t" + aliases[0]++;
            from.append(type.getTable()).append(' ').append(alias);
            keys.add(alias + "." + type.getPkColumn());
            return alias;
        }

        String join(String path, DynamicObjectType type, String on, boolean rows) {
            String alias = joins.get(path);
            if (alias == null) {
                alias = "t" + aliases[0]++;
                joins.put(path, alias);
                from.append(" LEFT JOIN ").append(type.getTable()).append(' ').append(alias).append(" ON ")
                        .append(String.format(on, alias));
                if (rows) {
                    keys.add(alias + "." + type.getPkColumn());
                }
            }
            return alias;
        }

        /** The SQL column of a select path; collections on the way are joined. */
        String column(DynamicObjectType type, String path) {
            if (from.length() == 0) {
                table(type);
            }
            String[] segs = path.toLowerCase(Locale.ROOT).split("\\.");
            String alias = "t0";
            for (int i = 0; ; i++) {
                String column = valueColumn(type, alias, segs, i);
                if (column != null) {
                    return column;
                }
                Property p = type.getProperty(segs[i]);
                String joinPath = String.join(".", Arrays.copyOf(segs, i + 1));
                alias = p.isRef() ? joinRef(joinPath, p, alias) : join(joinPath, p.items,
                        "%s." + p.items.getParentColumn() + " = " + alias + "." + type.getPkColumn(), true);
                type = p.isRef() ? Metadata.type(p.target) : p.items;
            }
        }

        String joinRef(String path, Property p, String alias) {
            DynamicObjectType target = Metadata.type(p.target);
            return join(path, target, "%s." + target.getPkColumn() + " = " + alias + "." + p.column, false);
        }

        /** The column when segs[i] ends the path (an id, a value or a bare reference), else null. */
        static String valueColumn(DynamicObjectType type, String alias, String[] segs, int i) {
            boolean last = i == segs.length - 1;
            if (last && "id".equals(segs[i])) {
                return alias + "." + type.getPkColumn();
            }
            Property p = type.getProperty(segs[i]);
            if (p == null || p.isCollection() && last) {
                throw new KDBizException("no field " + String.join(".", segs) + " in " + type.getName());
            }
            boolean refGoesOn = p.isRef() && !last && !(i == segs.length - 2 && "id".equals(segs[i + 1]));
            return p.isCollection() || refGoesOn ? null : alias + "." + p.column;
        }

        String where(DynamicObjectType type, QFilter[] filters) {
            if (from.length() == 0) {
                table(type);
            }
            StringJoiner all = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    all.add(filter.toSql(leaf -> leaf.getProperty() == null ? expression(leaf)
                            : predicate(type, "t0", "", leaf.getProperty().toLowerCase(Locale.ROOT).split("\\."), 0,
                                    leaf.getCP(), leaf.getValue())));
                }
            }
            return all.toString();
        }

        String expression(QFilter filter) {
            params.addAll(Arrays.asList(filter.getParams()));
            return "(" + filter.getExpression() + ")";
        }

        String predicate(DynamicObjectType type, String alias, String prefix, String[] segs, int i, String cp, Object value) {
            for (; ; i++) {
                String column = valueColumn(type, alias, segs, i);
                if (column != null) {
                    return compare(column, type.getProperty(segs[i]), cp, value);
                }
                Property p = type.getProperty(segs[i]);
                String path = prefix + segs[i];
                if (p.isRef()) {
                    alias = joinRef(path, p, alias);
                    type = Metadata.type(p.target);
                } else if (joins.containsKey(path)) {
                    alias = joins.get(path);
                    type = p.items;
                } else {
                    Sql sub = new Sql(params, aliases);
                    String inner = sub.table(p.items);
                    String link = inner + "." + p.items.getParentColumn() + " = " + alias + "." + type.getPkColumn();
                    String condition = sub.predicate(p.items, inner, path + ".", segs, i + 1, cp, value);
                    return "EXISTS (SELECT 1 FROM " + sub.from + " WHERE " + link + " AND " + condition + ")";
                }
                prefix = path + ".";
            }
        }

        String compare(String column, Property p, String cp, Object value) {
            String op = cp.trim().toLowerCase(Locale.ROOT);
            if ("in".equals(op)) {
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                if (items.isEmpty()) {
                    return "1 = 0";
                }
                StringJoiner marks = new StringJoiner(", ", column + " IN (", ")");
                for (Object item : items) {
                    params.add(param(p, item));
                    marks.add("?");
                }
                return marks.toString();
            }
            params.add(param(p, value));
            // Only =, <=, >=, !=, like and in are handled in this stub, and any other operator,
            // such as > or <, throws "unknown operator", while the platform's filters also accept
            // those.
            switch (op) {
                case "=":
                case "<=":
                case ">=":
                    return column + " " + op + " ?";
                case "!=":
                    return "(" + column + " <> ? OR " + column + " IS NULL)";
                case "like":
                    return column + " LIKE ?";
                default:
                    throw new KDBizException("unknown operator " + cp);
            }
        }

        /** true and false compare as "1" and "0" on flag columns. */
        static Object param(Property p, Object value) {
            if (value instanceof OrmLocaleValue) {
                return value.toString();
            }
            return p != null && "bool".equals(p.kind) && value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value;
        }
    }
}

/*
 * Stand-in for the host platform (kd.bos), not the platform itself: the type of a data object,
 * read from the entity metadata files by kd.bos.stub.Metadata. An entity, an entry, a sub-entry
 * and the rows of a multi-reference each have one; query rows use an empty one.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column that points at the parent row; null for an entity. */
    public String getParentColumn() {
        return parentColumn;
    }

    public Property getProperty(String propName) {
        return properties.get(propName.toLowerCase(Locale.ROOT));
    }

    public List<Property> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public void addProperty(Property property) {
        properties.put(property.name.toLowerCase(Locale.ROOT), property);
    }

    /** One property: a value column, a reference column, or a collection of child rows. */
    public static class Property {
        public final String name;
        /** text, locale, int, long, bool, date, ref, entry or multi */
        public final String kind;
        public final String column;
        /** the referenced entity of a ref */
        public final String target;
        /** the row type of an entry or multi */
        public final DynamicObjectType items;

        public Property(String name, String kind, String column, String target, DynamicObjectType items) {
            this.name = name;
            this.kind = kind;
            this.column = column;
            this.target = target;
            this.items = items;
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }

        public boolean isCollection() {
            return items != null;
        }
    }
}

/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a data object whose
 * properties are read and written by name, without regard to letter case. "x_id" reads or writes
 * the id of reference x, a dotted path walks references, a reference is loaded whole from the
 * database when first read, and empty values read as 0, false or null.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.stub.Orm;

/**
 * Keeps every value in one map keyed by lower-cased name, so a reference holds either its id or,
 * after its first read through get, the loaded object; getLong and getRaw on a reference give the
 * id without loading it, and getPkValue gives 0 when no id is set.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Property prop = type.getProperty(key);
        if (prop != null) {
            return read(prop);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Property ref = idOf(key);
        if (ref != null) {
            return refId(ref);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Property head = type.getProperty(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head != null && head.isRef() && "id".equals(rest)) {
                return refId(head);
            }
            Object value = get(key.substring(0, dot));
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        Property prop = idOf(key);
        if (prop == null) {
            prop = type.getProperty(key);
        } else if (value == null) {
            value = 0L;
        }
        if (prop != null && prop.isRef() && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(prop != null ? prop.name.toLowerCase(Locale.ROOT) : key, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Property prop = type.getProperty(name);
        return prop != null && prop.isRef() ? refId(prop) : toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored value as it is, without loading a reference; used when saving. */
    public Object getRaw(Property prop) {
        return prop.isRef() ? Long.valueOf(refId(prop)) : values.get(prop.name.toLowerCase(Locale.ROOT));
    }

    private Object read(Property prop) {
        String key = prop.name.toLowerCase(Locale.ROOT);
        Object value = values.get(key);
        if (prop.isCollection()) {
            if (value == null) {
                value = "multi".equals(prop.kind) ? new MulBasedataDynamicObjectCollection(prop.items)
                        : new DynamicObjectCollection(prop.items);
                values.put(key, value);
            }
        } else if (prop.isRef() && value instanceof Number) {
            long id = ((Number) value).longValue();
            value = id == 0L ? null : Orm.loadById(prop.target, id);
            // a reference to a missing row keeps its id
            values.put(key, value == null ? Long.valueOf(id) : value);
        } else if ("locale".equals(prop.kind) && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        }
        return value;
    }

    private Property idOf(String key) {
        if (!key.endsWith("_id")) {
            return null;
        }
        Property prop = type.getProperty(key.substring(0, key.length() - 3));
        return prop != null && prop.isRef() ? prop : null;
    }

    private long refId(Property prop) {
        Object value = values.get(prop.name.toLowerCase(Locale.ROOT));
        return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
    }
}

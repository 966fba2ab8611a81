/*
 * Stand-in for the host platform (kd.bos), not the platform itself: one row of a DataSet, read by
 * field name (without regard to letter case) or by index. Empty numbers read as 0.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final List<String> names;
    private final Object[] values;

    Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    private Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public Long getLong(String name) {
        return DynamicObject.toLong(get(name));
    }

    public Long getLong(int index) {
        return DynamicObject.toLong(values[index]);
    }

    public Integer getInteger(String name) {
        return (int) DynamicObject.toLong(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(int index) {
        return values[index] == null ? null : String.valueOf(values[index]);
    }

    public Boolean getBoolean(String name) {
        return DynamicObject.toBoolean(get(name));
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }
}

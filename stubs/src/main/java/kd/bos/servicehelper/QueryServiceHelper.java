/*
 * Stand-in for the host platform (kd.bos), not the platform itself: flat query rows, read back by
 * alias or by path; a reference selected without a sub-property gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class QueryServiceHelper {

    private static final DynamicObjectType ROW = new DynamicObjectType("row", null, null, null);

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        DynamicObjectCollection rows = new DynamicObjectCollection(ROW);
        for (Object[] values : Orm.select(entity, fields, filters, null, -1, names)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(names.get(i), values[i]);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Orm.select(entity, fields, filters, orderBy, top, names);
        return new DataSet(names, rows);
    }
}

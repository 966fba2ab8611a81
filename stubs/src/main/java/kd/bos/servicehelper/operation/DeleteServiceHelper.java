/*
 * Stand-in for the host platform (kd.bos), not the platform itself: deletes the objects that the
 * filters keep, with their entry rows; returns how many were deleted.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}

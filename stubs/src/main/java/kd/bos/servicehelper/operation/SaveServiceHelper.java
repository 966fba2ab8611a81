/*
 * Stand-in for the host platform (kd.bos), not the platform itself: saves, each object in its own
 * transaction; new objects and rows get ids from DB.genLongIds.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Orm;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Orm.save(object);
        }
    }

    /** Reports per object: its pk as a success, or an error with its pk and the database's message. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            try {
                Orm.save(object);
                result.getSuccessPkIds().add(object.getPkValue());
            } catch (RuntimeException e) {
                result.addError(object.getPkValue(), e.getMessage());
            }
        }
        return result;
    }
}

/*
 * Stand-in for the host platform (kd.bos), not the platform itself: entity metadata.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Metadata;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}

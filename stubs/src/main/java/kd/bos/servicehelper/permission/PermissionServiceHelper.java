/*
 * Stand-in for the host platform (kd.bos), not the platform itself: permissions, answered from the
 * grants in entity bos_perm_grant (user, entity, permission item, and an org or all orgs).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entitynum", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        boolean allOrgs = false;
        for (DynamicObject grant : QueryServiceHelper.query("bos_perm_grant", "org,allorg", filter.toArray())) {
            allOrgs |= grant.getBoolean("allorg");
            long orgId = grant.getLong("org");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(orgIds, allOrgs);
    }
}

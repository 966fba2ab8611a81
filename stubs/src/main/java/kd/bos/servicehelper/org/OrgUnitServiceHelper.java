/*
 * Stand-in for the host platform (kd.bos), not the platform itself: organizations. The root org is
 * the bos_org row with the lowest id.
 */
package kd.bos.servicehelper.org;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        try (DataSet ds = QueryServiceHelper.queryDataSet("rootOrg", "bos_org", "id", null, "id asc", 1)) {
            return ds.hasNext() ? ds.next().getLong("id") : 0L;
        }
    }
}

/*
 * Lists the users assigned to a checkout execution group as one entry per accounting organization
 * and user. getData reads executeGroupId and an optional orgIds list from the request map, refuses
 * the call when executeGroupId is absent, and passes both to getExecutorByGroup. That method loads
 * the group's fcc_checkout_execu_user records with their nested organization and user entries,
 * filters organizations by orgIds when a list is given, and returns the flat list through the
 * inherited success wrapper.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.common.constant.CheckoutExecuUser;
import kd.fi.fcc.mservice.api.FccCheckoutExecutorService;

/**
 * <p>
 * 结账任务执行人实现类
 * </p>
 * 
 */
public class FccCheckoutExecutorServiceImpl extends FccWorkBenchServiceImpl implements FccCheckoutExecutorService, Serializable {
    /**
     * Request entry point: executeGroupId is required, while a missing orgIds leaves the
     * organization filter off.
     */
    public Map<String, Object> getData(Map<String, Object> params) {
        Long executeGroupId = FccApiParamHandler.getLongOrDefault(params, "executeGroupId", null);
        if (executeGroupId == null) {
            return failNotFoundParams("executeGroupId");
        }
        List<Long> orgIds = FccApiParamHandler.getLongListOrDefault(params, "orgIds", null);
        return getExecutorByGroup(executeGroupId, orgIds);
    }

    /**
     * <p>
     * 根据执行组别获取负责该执行组别的结账任务执行人
     * </p>
     * 
     * @param executeGroupId 执行组别ID
     * @param orgIds         组织ID列表，若为空，则返回全部
     * @return 结账任务执行人结果Map
     */
    public Map<String, Object> getExecutorByGroup(Long executeGroupId, List<Long> orgIds) {
        QFilter filter = new QFilter("checkoutexecugroup", "=", executeGroupId);
        // Only the accounting organization, the user and the mainduty flag are selected, each
        // addressed through its entry collection, and the loop below reads only these three
        // fields.
        String selectFields = String.join(",", CheckoutExecuUser.join("account_org_entity", "accountorg"),
                CheckoutExecuUser.join("execu_user_entity", "user"), CheckoutExecuUser.join("execu_user_entity", "mainduty"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("fcc_checkout_execu_user", selectFields, filter.toArray());
        // A null set means no filtering, so a null or empty orgIds returns executors of every
        // organization rather than none.
        Set<Long> orgIdSet = null;
        if (orgIds != null && !orgIds.isEmpty()) {
            orgIdSet = new HashSet<>(orgIds);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection orgEntries = bill.getDynamicObjectCollection("account_org_entity");
            for (DynamicObject orgEntry : orgEntries) {
                DynamicObject accountOrg = orgEntry.getDynamicObject("accountorg");
                // Organization entries without an accounting organization are skipped, as are user
                // entries without a user below, so incomplete rows never reach the output.
                if (accountOrg == null) {
                    continue;
                }
                Long accountOrgId = accountOrg.getLong("id");
                if (orgIdSet != null && !orgIdSet.contains(accountOrgId)) {
                    continue;
                }
                DynamicObjectCollection userEntries = orgEntry.getDynamicObjectCollection("execu_user_entity");
                for (DynamicObject userEntry : userEntries) {
                    DynamicObject user = userEntry.getDynamicObject("user");
                    if (user == null) {
                        continue;
                    }
                    // Each item pairs one organization with one user, so a user listed under two
                    // organizations yields two items; isMainDuty comes from the user entry, not
                    // from the user record.
                    Map<String, Object> item = new HashMap<>(5);
                    item.put("accountOrgId", accountOrgId);
                    item.put("userId", user.getLong("id"));
                    item.put("userNumber", user.getString("number"));
                    item.put("userName", user.getString("name"));
                    item.put("isMainDuty", userEntry.getBoolean("mainduty"));
                    data.add(item);
                }
            }
        }
        return success(data);
    }
}

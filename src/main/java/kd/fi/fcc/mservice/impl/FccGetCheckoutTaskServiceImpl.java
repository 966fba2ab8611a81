/*
 * Answers two questions about the task dependencies of one checkout plan, both limited to flows in
 * fcc_checkout_flow_detail whose flowstatus is "3". Each method first collects those flow IDs and
 * returns an empty map when there are none. Otherwise it reads the fcc_checkout_pretasks rows of
 * those flows. getFollowTaskCntMap counts, for each predecessor entry, how many rows point at it,
 * while getPreTaskInfoMap groups each predecessor task's id, number and name under the entry that
 * depends on it.
 */
package kd.fi.fcc.mservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.mservice.api.FccGetCheckoutTaskService;

/**
 * <p>
 * 结账任务获取服务实现
 * </p>
 * 
 */
public class FccGetCheckoutTaskServiceImpl implements FccGetCheckoutTaskService {

    @Override
    public Map<Long, Integer> getFollowTaskCntMap(Long planId) {
        QFilter qFilter = new QFilter("plan", "=", planId);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail",
                "id,taskentry.id entryid,taskentry.tasknumber.id taskid", qFilter.toArray());
        Set<Long> flowIds = new HashSet<>(10);
        for (DynamicObject flow : flows) {
            flowIds.add(flow.getLong("id"));
        }
        // Returning early avoids an "in" filter over an empty set; Collections.emptyMap is
        // immutable, so callers must not add to the result.
        if (flowIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter preFilter = new QFilter("flowid", "in", flowIds);
        DynamicObjectCollection preTasks = QueryServiceHelper.query("fcc_checkout_pretasks",
                "flowid,taskrowid entryid,entryentity.tasknumber.id pretaskid,entryentity.othertaskid preentryid", preFilter.toArray());
        Map<Long, Integer> followTaskCntMap = new HashMap<>(preTasks.size());
        // Each pre-task row is one dependency edge, so counting rows per preentryid gives how many
        // entries follow that predecessor; rows with preentryid 7, 7 and 9 produce {7=2, 9=1}.
        for (DynamicObject preTask : preTasks) {
            if (!followTaskCntMap.containsKey(preTask.getLong("preentryid"))) {
                followTaskCntMap.put(preTask.getLong("preentryid"), 1);
            } else {
                followTaskCntMap.put(preTask.getLong("preentryid"), followTaskCntMap.get(preTask.getLong("preentryid")) + 1);
            }
        }
        return followTaskCntMap;
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getPreTaskInfoMap(Long planId) {
        QFilter qFilter = new QFilter("plan", "=", planId);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "id", qFilter.toArray());
        Set<Long> flowIds = new HashSet<Long>(10);
        for (DynamicObject flow : flows) {
            flowIds.add(flow.getLong("id"));
        }
        if (flowIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter preFilter = new QFilter("flowid", "in", flowIds);
        DynamicObjectCollection preTasks = QueryServiceHelper.query("fcc_checkout_pretasks",
                "taskrowid entryid,entryentity.tasknumber.id pretaskid,entryentity.tasknumber.number pretasknumber,entryentity.tasknumber.name pretaskname",
                preFilter.toArray());
        Map<Long, List<Map<String, Object>>> preTaskInfoMap = new HashMap<>(preTasks.size());
        for (DynamicObject preTask : preTasks) {
            // Rows whose pretaskid is 0 have no linked task and are dropped, so an entry can be
            // absent from the map even though it has pre-task rows.
            long entryId = preTask.getLong("entryid");
            long preTaskId = preTask.getLong("pretaskid");
            if (preTaskId == 0) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", preTaskId);
            info.put("number", preTask.getString("pretasknumber"));
            info.put("name", preTask.getString("pretaskname"));
            // computeIfAbsent creates the list on an entry's first predecessor; later predecessors
            // are appended in query order.
            preTaskInfoMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(info);
        }
        return preTaskInfoMap;
    }


}
